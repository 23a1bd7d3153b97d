/*
 * Registers a debug-center page behavior with the behavior manager and hooks a remote-key sequence
 * that opens that page. When the page renders, it loads an item list from a bundled XML asset,
 * binds it under "debug", and moves focus to the list shortly after. Clicking an item reads its
 * "pageId" child. The boot-start entry is handled in place by toggling a switch and showing a
 * toast, and any other id is opened as a UI page. The page reports itself with a fixed page type,
 * and uses its page id as both page id and event source.
 */
package com.dalnorix.evs.debug;

import android.text.TextUtils;

import com.dalnorix.evs.App;
import com.dalnorix.evs.BootStartHelper;
import com.dalnorix.evs.UiManager;
import com.dalnorix.evs.widget.XulToast;
import com.dalnorix.plugins.app.utils.KeyEventListener;
import com.dalnorix.plugins.sdk.LanguageHelper;
import com.dalnorix.statistics.BaseReporterBehavior;
import com.dalnorix.statistics.StcBigDataPageReportObj;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

import java.io.InputStream;

public class DebugCenterBehavior extends BaseReporterBehavior implements StcBigDataPageReportObj {
    public static final String NAME = DebugCenterBehavior.class.getName();
    public static final String PAGE_ID = "page_debug_center";
    public static final String XUL_LAYOUT_FILE = "debug/xul_debug_center.xml";

    /**
     * Sequence handed to KeyEventListener.register: four presses each of '2', '3', '1', '4' and
     * 'F', twenty keys in all. How presses are matched against it is up to KeyEventListener.
     */
    private static char[] keys = new char[]{
            '2', '2', '2', '2',
            '3', '3', '3', '3',
            '1', '1', '1', '1',
            '4', '4', '4', '4',
            'F', 'F', 'F', 'F'
    };

    public DebugCenterBehavior(XulPresenter presenter) {
        super(presenter);
    }

    /**
     * Must run before the page can be created by name, because the factory is stored under NAME,
     * the same behavior name DebugHelper maps PAGE_ID to.
     */
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new DebugCenterBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return DebugCenterBehavior.class;
            }
        });

        // Runs when KeyEventListener reports the sequence above, and opens this page through
        // UiManager by PAGE_ID.
        KeyEventListener.register(keys, new Runnable() {
            @Override
            public void run() {
                UiManager.openUiPage(PAGE_ID);
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // Looked up before the data is loaded, and kept final so the delayed runnable below can
        // focus it.
        final XulView debugList = _xulRenderContext.findItemById("id_debug_list");
        // The finally block closes this stream whether parsing succeeds or fails, and skips the
        // close when the stream is null.
        InputStream xmlCfgStream = App.getAppInstance().xulGetAssets("debug/debug_item_data.xml");
        try {
            XulDataNode itemListNode = XulDataNode.build(xmlCfgStream);
            _xulRenderContext.refreshBinding("debug", itemListNode);

            // Posted only after the build and binding succeed, and run 150 ms later on the main
            // looper. If an exception is thrown earlier, no focus request is made.
            App.getAppInstance().postDelayToMainLooper(new Runnable() {
                @Override
                public void run() {
                    _xulRenderContext.getLayout().requestFocus(debugList);
                }
            }, 150);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (xmlCfgStream != null) {
                try {
                    xmlCfgStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        super.xulDoAction(source, action, type, command, userdata);


        // The clicked view's first binding node supplies the target. Items with no binding data,
        // or with an empty pageId, do nothing.
        if ("on_item_clicked".equals(command)) {
            XulDataNode itemData = source.getBindingData(0);
            if (itemData != null) {
                final String pageId = itemData.getChildNodeValue("pageId");
                if (!TextUtils.isEmpty(pageId)) {
                    // A true result means the id was a pseudo-page handled in place, so it must
                    // not also be passed to openUiPage.
                    if (interceptAction(pageId)) {
                        return;
                    }

                    UiManager.openUiPage(pageId);
                }
            }
        }
    }

    /**
     * Only "action_boot_start" is intercepted. The result of BootStartHelper.changeSwitch is read
     * as whether boot start is now on, and it picks the enable or disable message for the toast.
     * Every other id returns false.
     */
    private boolean interceptAction(String pageId) {
        boolean intercepted = false;
        if ("action_boot_start".equals(pageId)) {
            boolean enabled = BootStartHelper.changeSwitch();
            String msg = LanguageHelper.getText("debug_page_enable_boot_start");
            if (!enabled) {
                msg = LanguageHelper.getText("debug_page_disable_boot_start");
            }
            XulToast.showToast(_presenter.xulGetContext(), msg);
            intercepted = true;
        }
        return intercepted;
    }

    @Override
    public String getPageType() {
        return "p_schedule_debug";
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public String getEventSource() {
        return PAGE_ID;
    }
}
