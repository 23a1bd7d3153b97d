/*
 * Shows a crash screen whose settings all come from FireCrash helpers reading the launching
 * intent, so that intent must carry them. The restart button either relaunches an activity class
 * named in the intent or closes the app, passing along an optional event listener. The details
 * button opens a dialog with the error text only when the intent enables it.
 */
package com.dalnorix.evs.crash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalnorix.evs.R;

public class DefaultErrorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_error_activity);

		Button restartButton = (Button) findViewById(R.id.error_activity_restart_button);

		// Both values are final so the anonymous click listeners below can capture them.
		final Class<? extends Activity> restartActivityClass = FireCrash.getRestartActivityClassFromIntent(getIntent());
		final FireCrash.EventListener eventListener = FireCrash.getEventListenerFromIntent(getIntent());

		// A null class means no restart target was passed, so the same button closes the app
		// instead.
		if (null != restartActivityClass) {
			restartButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(DefaultErrorActivity.this, restartActivityClass);
					FireCrash.restartApplicationWithIntent(DefaultErrorActivity.this, intent, eventListener);
				}
			});
		} else {
			restartButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FireCrash.closeApplication(DefaultErrorActivity.this, eventListener);
				}
			});
		}

		Button errorDetails = (Button) findViewById(R.id.error_activity_more_info_button);

		if (FireCrash.isShowErrorDetailsFromIntent(getIntent())) {
			errorDetails.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// We retrieve all the error data and show it
					new AlertDialog.Builder(DefaultErrorActivity.this)
							.setMessage(FireCrash.getAllErrorDetailsFromIntent(DefaultErrorActivity.this, getIntent())).show();
				}
			});
		} else {
			// With details off, the button is removed from the layout rather than left on screen
			// without a listener.
			errorDetails.setVisibility(View.GONE);
		}
	}
}
