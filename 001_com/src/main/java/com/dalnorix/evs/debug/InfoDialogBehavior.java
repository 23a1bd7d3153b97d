/*
 * Dialog behavior that shows a single text taken from its launch parameters. When rendered, it
 * reads a XulDataNode parcel stored under "xul_dialog_params" and takes its "content" child. It
 * writes that text into the "id_content" view and re-renders the view.
 */
package com.dalnorix.evs.debug;

import android.os.Bundle;

import com.dalnorix.evs.utils.StringUtils;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class InfoDialogBehavior extends BaseDialogBehavior {
    public static final String NAME = InfoDialogBehavior.class.getName();
    public static final String PAGE_ID = "page_info_dialog";
    public static final String XUL_LAYOUT_FILE = "debug/xul_debug_page.xml";

    private XulDataNode xulDataNode;

    public InfoDialogBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new InfoDialogBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return InfoDialogBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();

        // With no params, or no parcel under the key, xulDataNode stays null and parse returns an
        // empty string.
        Bundle params = xulGetBehaviorParams();
        if (params != null) {
            xulDataNode = (XulDataNode) params.getParcelable("xul_dialog_params");
        }

        String content = parse("content");

        XulView content_item = findViewById("id_content");

        fillData(content_item, content);
    }

    private void fillData(XulView contentItem, String text) {
        // A layout without "id_content" leaves the dialog unchanged.
        if (contentItem == null) {
            return;
        }

        // The text is set as an attribute, and resetRender then makes the view render again with
        // it.
        contentItem.setAttr(XulPropNameCache.TagId.TEXT, text);
        contentItem.resetRender();
    }

    /**
     * Returns "" when there is no node. Otherwise it returns the child's value after
     * StringUtils.formatNullString, which decides how a missing child is shown.
     */
    private String parse(String key) {
        String info;
        if (xulDataNode == null) {
            info = "";
        } else {
            String value = xulDataNode.getChildNodeValue(key);
            info = StringUtils.formatNullString(value);
        }
        return info;
    }
}
