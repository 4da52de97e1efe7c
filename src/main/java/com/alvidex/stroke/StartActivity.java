package com.alvidex.stroke;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * The welcome screen, opened over the drawing screen on a first start. Its button stores its flag
 * as false, so that it does not show again, and closes it.
 */
public class StartActivity extends Activity {

	/**
	 * Subclasses set these in their constructors, before onCreate reads them. mFlag is the
	 * default-preferences key that the button writes.
	 */
	protected String mFlag = "firstBoot";
	protected int mLayout = R.layout.start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
	}

	public void clickDismiss(View v) {
		// The flag goes to the default preferences with apply(), which writes in the background;
		// finish() does not wait for the write.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean(mFlag, false).apply();
		finish();
	}
}
