package com.dalnorix.evs.activities;

import com.dalnorix.plugins.app.content.Properties;

/**
 * Launcher activity. Started without page extras (from the launcher or at boot) it shows the
 * welcome page that App.configPlugin() names in the plugin properties.
 */
public class WelcomeActivity extends CommonActivity {
	@Override
	public String getSplashPageId() {
		return Properties.queryProperties(Properties.KEY_WELCOME_PAGE_ID);
	}

	@Override
	public String getSplashPageBehavior() {
		return Properties.queryProperties(Properties.KEY_WELCOME_PAGE_BEHAVIOR);
	}

	@Override
	public String getSplashLayout() {
		return Properties.queryProperties(Properties.KEY_WELCOME_PAGE_FILE);
	}
}
