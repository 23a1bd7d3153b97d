/*
 * Registers a dialog behavior that lets the user pick one enterprise from a list. Once rendering
 * is ready, it binds the list to the "enterprise_items" environment node and focuses the select
 * view. Picking an item or pressing back is reported through the inherited dialog event callback,
 * using one of two codes so the listener can tell selection from cancel. A selection also destroys
 * the dialog.
 */
package com.dalnorix.evs.behavior;

import com.dalnorix.evs.utils.EnvironmentsLoader;
import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class EnterpriseSelectionDialogBehavior extends BaseDialogBehavior {
    public static final String NAME = "com.dalnorix.evs.behavior.EnterpriseSelectionDialogBehavior";
    public static final String XUL_LAYOUT_FILE = "file:///.assets/xul_layouts/xul_global_toast.xml";
    public static final String PAGE_ID = "page_dialog_select";

    /**
     * First argument passed to the dialog event when back is pressed; a selection passes
     * ITEM_CLICK plus the chosen id instead.
     */
    private static final int CANCEL_KEY_CLICK = 1000;
    private static final int ITEM_CLICK = 1001;

    public EnterpriseSelectionDialogBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new EnterpriseSelectionDialogBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return EnterpriseSelectionDialogBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();

        // The environment value must be a XulDataNode, or this cast throws; a missing value stays
        // null and is bound as is.
        XulDataNode enterpriseItems = (XulDataNode) EnvironmentsLoader.getEnvironment("enterprise_items");

        _xulRenderContext.refreshBinding("enterprises", enterpriseItems);

        // Focus is requested after the binding refresh, so it lands on the freshly bound list
        // view.
        XulView selectView = findViewById("enterprise_select_view");
        requestFocus(selectView);
    }

    @Override
    public void xulDoAction(XulView source, String attrName, String attrValue, String extInfo, Object userData) {
        super.xulDoAction(source, attrName, attrValue, extInfo, userData);
        if ("on_enterprise_clicked".equals(extInfo)) {
            // The id comes from the "id" child of the clicked item's first binding node.
            String idVal = source.getBindingData(0).getChildNodeValue("id");
            // The listener is told before the presenter is destroyed, so it still runs while the
            // dialog exists.
            if (mDialogCustomEvent != null) {
                mDialogCustomEvent.call(ITEM_CLICK, idVal);
            }
            _presenter.xulDestroy();
        }
    }

    @Override
    public boolean xulOnBackPressed() {
        if (mDialogCustomEvent != null) {
            mDialogCustomEvent.call(CANCEL_KEY_CLICK);
        }
        return super.xulOnBackPressed();
    }
}
