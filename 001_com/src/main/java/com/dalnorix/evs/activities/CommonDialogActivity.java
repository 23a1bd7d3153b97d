/*
 * Dialog variant of the common activity; both overrides only call the parent, adding nothing.
 */
package com.dalnorix.evs.activities;

import android.os.Bundle;

public class CommonDialogActivity extends CommonActivity {

	@Override
	public void setTheme(int resid) {
		super.setTheme(resid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
