/*
 * A debug page that lists images by id. start() puts a JSON array of ids, as text, into an
 * "ext_info" node and opens PAGE_ID with it. register() gives the behavior manager a factory under
 * NAME. When rendering is ready, the text is read back and parsed into "image" nodes bound to
 * "images". Focus then moves to that list.
 */
package com.dalnorix.evs.debug;

import com.dalnorix.evs.App;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.schedulingcontrol.content.helper.ImageCacheHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

import org.json.JSONArray;
import org.json.JSONException;

public class ImagePreviewBehavior extends XulUiBehavior {
    public static final String NAME = "com.dalnorix.evs.debug.ImagePreviewBehavior";
    public static final String PAGE_ID = "page_image_preview";

    public static final String XUL_LAYOUT_FILE = "debug/xul_paipian_debug.xml";

    public ImagePreviewBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    /**
     * The array travels as its JSON text, and refreshImages parses it again. A null array opens no
     * page.
     */
    public static void start(JSONArray contents) {
        if (contents != null) {
            XulDataNode dateNode = XulDataNode.obtainDataNode("ext_info");
            dateNode.appendChild("contents", contents.toString());
            UiManager.openUiPage(PAGE_ID, dateNode);
        }
    }

    /**
     * Each call to the factory builds a new behavior for the given presenter, and NAME is the key
     * it is filed under.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new ImagePreviewBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ImagePreviewBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // This is the same "contents" string that start() appended, still in JSON text form.
        String contents = xulGetBehaviorParams().getString("contents");
        refreshImages(contents);
    }

    /**
     * Each id is used for both "id" and "title", and its "url" comes from ImageCacheHelper. For
     * ["a","b"] the result node gets two "image" children. A malformed string only prints a stack
     * trace, so nothing is bound and focus is not moved.
     */
    private void refreshImages(String contents) {
        try {
            JSONArray images = new JSONArray(contents);
            int size = images.length();
            XulDataNode imagesNode = XulDataNode.obtainDataNode("result");
            for (int i = 0; i < size; i++) {
                XulDataNode dataNode = imagesNode.appendChild("image");
                String id = images.getString(i);
                dataNode.appendChild("id", id);
                dataNode.appendChild("title", id);
                dataNode.appendChild("url", ImageCacheHelper.loadUrl(id));
            }
            _xulRenderContext.refreshBinding("images", imagesNode);
            // Focus is requested on the main looper 150 ms later, not inline, so it runs after
            // this method and the binding refresh have returned.
            App.getAppInstance().postDelayToMainLooper(new Runnable() {
                @Override
                public void run() {
                    XulView view = _xulRenderContext.findItemById("images");
                    XulLayout xulLayout = _xulRenderContext.getLayout();
                    xulLayout.requestFocus(view);

                }
            },150);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
