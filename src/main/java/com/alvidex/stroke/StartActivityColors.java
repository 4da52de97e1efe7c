package com.alvidex.stroke;

import android.os.Bundle;
import android.view.View;

/**
 * Help about the palette, shown the first time it opens. With the extra "immersive" set it hides
 * the system bars as the drawing screen does in its immersive mode.
 */
public class StartActivityColors extends StartActivity {

	public StartActivityColors() {
		// Each help screen has its own key, so dismissing one leaves the others to show.
		mFlag = "firstBootColors";
		mLayout = R.layout.start_colors;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The system bars are hidden only after the layout is set. IMMERSIVE_STICKY lets a swipe
		// show them briefly without clearing these flags.
		if (getIntent().getBooleanExtra("immersive", false)) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}
}
