/*
 * Defines a dialog behavior that closes its presenter when an action arrives whose params are
 * "okClick", plus a static hook that registers a factory under NAME so the behavior can be built
 * for a given presenter. Every action, including the closing one, is then handed on to the base
 * dialog behavior.
 */
package com.dalnorix.plugin.disconnect;

import com.dalnorix.plugins.app.base.BaseDialogBehavior;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class DisconnectDialog extends BaseDialogBehavior{

	public static final String NAME = "com.dalnorix.plugin.disconnect.DisconnectDialog";
	
	public static final String XUL_LAYOUT_FILE="file:///.assets/plugin/disconnect/xul_disconnect_dialog.xml";
	
	public static final String PAGE_ID = "page_disconnect_dialog";

	public DisconnectDialog(XulPresenter presenter) {
		super(presenter);
	}
	
	
	public static final void register(){
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
					public Class<?> getBehaviorClass() {
						return DisconnectDialog.class;
					}

					// Builds a new dialog instance for each presenter passed in.
					public XulUiBehavior createBehavior(XulPresenter presenter) {
						return new DisconnectDialog(presenter);
					}
				});
		
	}
	
	@Override
	public void xulDoAction(XulView source, String type, String action,
			String params, Object reserve) {
		// Only params selects the close; type and action are not checked, and a null params would
		// throw here before the base handler runs.
		if(params.equals("okClick")){
			_presenter.xulDestroy();
		}
		// Runs after xulDestroy too, so base handling still sees the OK action.
		super.xulDoAction(source, type, action, params, reserve);
		
	}
}
