/*
 * Handles the back key: if the XUL layer does not consume it, the activity's behavior leaves the
 * page stack and the activity finishes.
 */
package com.dalnorix.plugins.app.base;

import com.dalnorix.plugins.app.interfaces.BaseUiManager;
import com.dalnorix.xulapp.XulBaseActivity;

public class PluginActivity extends XulBaseActivity {
    @Override
    public void onBackPressed() {
        if (!xulOnBackPressed()) {
            BaseUiManager.get().removeBehavior(_xulBehavior);
            finish();
        }
    }
}
