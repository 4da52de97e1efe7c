/*
 * Robolectric tests for the intro screens that MarkersActivity starts on first use and for the
 * preference flags that stop them reappearing. They also check the seeded recent color, the
 * storage permission request and the locked orientation. dismiss finds the intro's started intent,
 * builds that activity from it and taps its button. Later assertions read the flags or check that
 * nothing new was started.
 */
package com.alvidex.stroke;

import static com.alvidex.stroke.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The intro screen that the activity started, its button tapped: the flag is cleared and it closes. */
	private static Activity dismiss(MarkersActivity activity, Class<? extends StartActivity> screen) {
		Intent intent = null;
		// Drains every pending started intent, keeping the last one that names the screen's class.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) intent = next;
		}
		assertNotNull(screen.getSimpleName() + " not started", intent);
		// Building from the started intent itself lets extras such as "immersive" reach the intro.
		final Activity intro = Robolectric.buildActivity(screen, intent).setup().get();
		intro.findViewById(R.id.dismiss).performClick();
		assertTrue(intro.isFinishing());
		return intro;
	}

	@Test
	public void firstStartSeedsBlackOpensWelcomeAndAsksForStorage() {
		final MarkersActivity activity = launch();
		// The first launch seeds recent color slot 1 with opaque black.
		assertEquals(0xFF000000, Functions.getRecentColor(activity, 1));
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertTrue(started(activity).contains(StartActivity.class.getName()));

		// With firstBoot set to false, a fresh launch skips the welcome screen.
		prefs().edit().putBoolean("firstBoot", false).commit();
		assertFalse(started(launch()).contains(StartActivity.class.getName()));
	}

	@Test
	public void welcomeButtonClearsItsFlag() {
		dismiss(launch(), StartActivity.class);
		assertFalse(prefs().getBoolean("firstBoot", true));
	}

	@Test
	public void drawerHelpShowsOnFirstOpeningForFreeUsersUntilDismissed() throws InterruptedException {
		MarkersActivity activity = launch();
		openDrawer(activity);
		dismiss(activity, StartActivityTransparent.class);
		assertFalse(prefs().getBoolean("firstBootTransparent", true));
		closeDrawer(activity);
		openDrawer(activity);
		// Once dismissed, reopening the drawer starts no help.
		assertFalse(started(activity).contains(StartActivityTransparent.class.getName()));

		// The flag is reset but the user is marked premium, so the help must still not appear.
		prefs().edit().putBoolean("firstBootTransparent", true).putBoolean("mIsPremium", true).commit();
		activity = launch();
		openDrawer(activity);
		assertFalse(started(activity).contains(StartActivityTransparent.class.getName()));
	}

	@Test
	public void paletteHelpShowsOnFirstOpeningImmersiveAsTheScreenUntilDismissed() throws InterruptedException {
		final MarkersActivity activity = launch();
		// Hiding the bar first makes the activity immersive, and the palette help must copy that.
		tap(activity, "Hide");
		openDrawer(activity);
		tap(activity, "Colors");
		final Activity help = dismiss(activity, StartActivityColors.class);
		assertTrue(help.getIntent().getBooleanExtra("immersive", false));
		assertNotEquals(0, help.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		assertFalse(prefs().getBoolean("firstBootColors", true));

		// The flag is now cleared, so a second tap on Colors starts no help.
		tap(activity, "Colors");
		assertFalse(started(activity).contains(StartActivityColors.class.getName()));
	}

	@Test
	public void screenIsPortraitAsTheOrientationStringSays() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch().getRequestedOrientation());
	}
}
