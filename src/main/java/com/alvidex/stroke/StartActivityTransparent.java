package com.alvidex.stroke;

/**
 * Help about the drawer, shown over it on its first opening; its theme lets the drawer show through.
 */
public class StartActivityTransparent extends StartActivity {

	public StartActivityTransparent() {
		// Dismissing this screen stores only this key; the other welcome screens still show.
		mFlag = "firstBootTransparent";
		mLayout = R.layout.start_transparent;
	}
}
