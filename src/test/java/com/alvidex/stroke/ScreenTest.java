/*
 * Robolectric tests that drive MarkersActivity through taps, key events and touches, then check
 * what the screen shows. They cover the action bar hiding and its remembered state, the overflow
 * menu items, the drawer closing the palette, and which left-edge touches draw. Most steps wait on
 * the main looper until a condition holds rather than asserting at once.
 */
package com.alvidex.stroke;

import static com.alvidex.stroke.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void hudHidesAndShowsByButtonAndMenuKeyAndIsRemembered() throws InterruptedException {
		MarkersActivity activity = launch();
		final View bar = activity.findViewById(R.id.actionbar);
		// While the full bar shows, the small persist bar stays hidden; Hide swaps the two.
		assertEquals(View.GONE, activity.findViewById(R.id.persistactionbar).getVisibility());
		tap(activity, "Hide");
		waitFor(activity, () -> bar.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.persistactionbar).getVisibility());

		// A second launch reads the remembered HUD state, so the bar starts hidden here.
		activity = launch();
		final View restored = activity.findViewById(R.id.actionbar);
		assertEquals(View.GONE, restored.getVisibility());
		tap(activity.findViewById(R.id.persistactionbar));
		assertEquals(View.VISIBLE, restored.getVisibility());
		// The menu key toggles the bar as the button does, and the stored preference then reads
		// false rather than its default of true.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		waitFor(activity, () -> restored.getVisibility() == View.GONE);
		assertFalse(activity.getPreferences(0).getBoolean(MarkersActivity.PREF_LAST_HUDSTATE, true));
	}

	@Test
	public void overflowItemsCloseTheMenuAndDoTheirJobs() throws InterruptedException {
		// Storage must be allowed first so that Save and Share can write the picture.
		allowStorage();
		final MarkersActivity activity = launch();
		started(activity);
		stroke(activity, 150, 200, 200, 250);
		final File saved = pictures("Stroke");
		// Order matters: Save and Share act on the drawn stroke, Load opens a picker and Clear
		// empties the slate last.
		for (String item : new String[] { "Save", "Share", "Load", "Clear" }) {
			tap(activity, "Menu");
			final Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu.isShowing());
			tap(menu.getWindow().getDecorView(), item);
			assertFalse(item, menu.isShowing());
			// A simulated second on the main looper lets each item's posted work run before the
			// menu is opened again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		waitFor(activity, () -> saved(saved, 2));
		assertTrue(slate(activity).isEmpty());
		final List<String> opened = new ArrayList<String>();
		// addAll returns false on a poll that started nothing, which skips the check. Gathering
		// across polls keeps an ACTION_PICK seen on an earlier poll.
		waitFor(activity, () -> opened.addAll(started(activity)) && opened.contains(Intent.ACTION_CHOOSER));
		assertTrue(opened.contains(Intent.ACTION_PICK));
	}

	@Test
	public void logoOpensDrawerAndTapBesideItClosesItHidingPaletteAndRearmingSquareOnFirst() throws InterruptedException {
		final MarkersActivity activity = launch();
		openDrawer(activity);
		tap(activity, "Colors");
		// Picking the first recent color turns square-on-first off.
		tap(((ViewGroup) activity.findViewById(R.id.recentcolors)).getChildAt(0));
		assertFalse(Functions.getSquareOnFirst(activity));
		closeDrawer(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.colors).getVisibility());
		assertTrue(Functions.getSquareOnFirst(activity));
	}

	/** A finger put down and held for a third of a second. */
	private static void hold(MarkersActivity activity, float x, float y) {
		// Fifteen 20 ms idles make the 300 ms hold, and no ACTION_UP is sent, so the finger stays
		// down.
		final long t = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Launch.window(activity);
		}
	}

	@Test
	public void leftEdgeTouchesDrawExceptInTheBandBelowTheStatusBar() throws InterruptedException {
		MarkersActivity activity = launch();
		DrawerLayouter drawer = activity.findViewById(R.id.drawer_layout);
		// The status bar height sets the band. A touch 50 px below it makes the drawer peek, while
		// one 300 px below it draws instead.
		final float top = drawer.getStatusBarHeight();
		hold(activity, 5, top + 300);
		assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
		// The touched point now holds an opaque black pixel.
		assertEquals(0xFF000000, pixel(activity, 5, (int) top + 300));

		activity = launch();
		final DrawerLayouter peeking = activity.findViewById(R.id.drawer_layout);
		hold(activity, 5, top + 50);
		assertTrue(peeking.isDrawerVisible(Gravity.LEFT));
	}
}
