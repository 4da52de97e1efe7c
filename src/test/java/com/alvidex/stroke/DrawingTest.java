/*
 * Drives the drawing screen through Host's helpers as a user would and checks the result pixel by
 * pixel in a copy of the Slate's bitmap. The tests cover strokes, undo and clear, the four pens, a
 * picture painted before layout, tool images and the remembered tool, palette colours, and the
 * recent-colour history. Each test launches its own screen, but preferences persist, so a choice
 * saved in one launch is read by a later launch in the same test.
 */
package com.alvidex.stroke;

import static com.alvidex.stroke.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

	/**
	 * Opaque ARGB values, compared directly with what getPixel and the stored preferences return.
	 */
	private static final int RED = 0xFFE53935, BLUE = 0xFF1E88E5, GREEN = 0xFF43A047;

	/**
	 * Collects the leaf views under viewId in the order MarkersActivity.descend visits them, so
	 * index counts leaves rather than direct children; reordering the layout changes which swatch
	 * a test taps.
	 */
	private static ToolButton swatch(MarkersActivity activity, int viewId, int index) {
		final List<View> leaves = new ArrayList<View>();
		MarkersActivity.descend((android.view.ViewGroup) activity.findViewById(viewId), leaves::add);
		return (ToolButton) leaves.get(index);
	}

	/**
	 * Reads, through Robolectric's shadow, the drawable resource the ImageView was created from,
	 * so tests compare resource ids instead of pixels.
	 */
	private static int image(MarkersActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void strokeDrawsInPenColourUndoTakesItBackClearEmptiesIt() {
		final MarkersActivity activity = launch();
		assertTrue(slate(activity).isEmpty());
		// The path runs 150,200 to 200,250 to 250,220. Point 175,225 lies on the first segment and
		// 225,235 on the second, while 175,250 is off the line and reads 0 because
		// copyBitmap(false) leaves out the white background.
		stroke(activity, 150, 200, 200, 250, 250, 220);
		assertEquals(Color.BLACK, pixel(activity, 175, 225));
		assertEquals(Color.BLACK, pixel(activity, 225, 235));
		assertEquals(0, pixel(activity, 175, 250));
		assertFalse(slate(activity).isEmpty());

		// Undo restores the copy taken on ACTION_DOWN, which was empty, so isEmpty turns true
		// again as well as the pixel clearing.
		tap(activity, "Undo");
		assertEquals(0, pixel(activity, 175, 225));
		assertTrue(slate(activity).isEmpty());

		stroke(activity, 150, 200, 200, 250);
		// Clear erases to transparent and drops the undo copy.
		tap(activity, "Clear");
		assertEquals(0, pixel(activity, 175, 225));
		assertTrue(slate(activity).isEmpty());
	}

	@Test
	public void eachPenDrawsDifferently() {
		final MarkersActivity activity = launch();
		final List<Bitmap> drawings = new ArrayList<Bitmap>();
		// Each pen is tapped in turn and draws the same three-point path, with a clear between
		// pens so each copy holds only that pen's mark.
		for (int id : new int[] { R.id.s_feltTip, R.id.s_airbrush, R.id.s_watercolor, R.id.s_whiteboard }) {
			tap(activity.findViewById(id));
			stroke(activity, 120, 150, 200, 150, 200, 300);
			drawings.add(slate(activity).copyBitmap(false));
			tap(activity, "Clear");
		}
		// Every pair is compared, six pairs for four pens, and the message names the two indices
		// that match.
		for (int i = 0; i < drawings.size(); i++)
			for (int j = i + 1; j < drawings.size(); j++)
				assertFalse(i + " draws like " + j, drawings.get(i).sameAs(drawings.get(j)));
	}

	@Test
	public void pictureGivenBeforeLayoutIsPaintedScaledAndCentredOnceSized() {
		// A Slate with no parent has no size, so paintBitmap queues the picture and copyBitmap
		// returns null.
		final Slate slate = new Slate(RuntimeEnvironment.getApplication());
		final Bitmap picture = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		slate.paintBitmap(picture);
		assertNull(slate.copyBitmap(true));

		// layout reports a 100×50 size, which paints the queued picture: scale = min(100/10,
		// 50/10) = 5, so it fills 50×50 from left = (100 − 50) / 2 = 25 to 75, with top 0.
		slate.layout(0, 0, 100, 50);
		final Bitmap drawn = slate.copyBitmap(false);
		assertEquals(Color.RED, drawn.getPixel(50, 25));
		// 26,1 is just inside the square's left edge. 20,25 is just outside it: transparent
		// without the background, white with it.
		assertEquals(Color.RED, drawn.getPixel(26, 1));
		assertEquals(0, drawn.getPixel(20, 25));
		assertEquals(Color.WHITE, slate.copyBitmap(true).getPixel(20, 25));
		assertFalse(slate.isEmpty());
	}

	@Test
	public void pickedToolSwitchesImagesIsRememberedAndSecondTapGoesBack() {
		MarkersActivity activity = launch();
		// The whiteboard starts out active; tapping the felt tip switches both tools' images.
		assertEquals(R.drawable.d_whitemarker1, image(activity, R.id.iv_whiteboard));
		tap(activity.findViewById(R.id.s_feltTip));
		assertEquals(R.drawable.d_marker1, image(activity, R.id.iv_feltTip));
		assertEquals(R.drawable.d_whitemarker2, image(activity, R.id.iv_whiteboard));

		// A new launch reads the same preferences, so the felt tip is still active. A second tap
		// on the active airbrush restores the previous tool, and the felt tip stays the stored
		// last tool.
		activity = launch();
		assertEquals(R.drawable.d_marker1, image(activity, R.id.iv_feltTip));
		tap(activity.findViewById(R.id.s_airbrush));
		tap(activity.findViewById(R.id.s_airbrush));
		assertEquals(R.drawable.d_marker1, image(activity, R.id.iv_feltTip));
		assertEquals(R.drawable.d_air2, image(activity, R.id.iv_airbrush));
		assertEquals("s_feltTip", activity.getPreferences(0).getString(MarkersActivity.PREF_LAST_TOOL, null));
	}

	@Test
	public void paletteColourSetsPenIsStoredGoesFirstInHistoryAndHidesPalette() throws InterruptedException {
		final MarkersActivity activity = launch();
		openDrawer(activity);
		tap(activity, "Colors");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.colors).getVisibility());
		// The fourth leaf of the palette is expected to be RED. Tapping it hides the palette,
		// stores RED as the last colour and puts it first in the history, moving BLACK to slot 2.
		tap(swatch(activity, R.id.colors, 3));

		assertEquals(View.GONE, activity.findViewById(R.id.colors).getVisibility());
		assertEquals(RED, activity.getPreferences(0).getInt(MarkersActivity.PREF_LAST_COLOR, 0));
		assertEquals(RED, Functions.getRecentColor(activity, 1));
		assertEquals(Color.BLACK, Functions.getRecentColor(activity, 2));

		// The second tap on the same, now active, swatch asks the callback to restore, so the
		// stored colour is back to RED.
		tap(swatch(activity, R.id.colors, 8));
		tap(swatch(activity, R.id.colors, 8));
		assertEquals(RED, activity.getPreferences(0).getInt(MarkersActivity.PREF_LAST_COLOR, 0));
		// closeDrawer sends a one-point stroke beside the drawer; the stroke after it proves the
		// pen really draws in RED.
		closeDrawer(activity);
		stroke(activity, 150, 220, 200, 220);
		assertEquals(RED, pixel(activity, 175, 220));
	}

	@Test
	public void recentSlotsBeyondTwoAnswerOnlyWhenAllColoursAreUnlocked() {
		final MarkersActivity activity = launch();
		// Two palette taps set up the history the recent rows then show.
		tap(swatch(activity, R.id.colors, 3));
		tap(swatch(activity, R.id.colors, 8));

		tap(swatch(activity, R.id.recentcolors, 1));
		assertEquals(RED, activity.getPreferences(0).getInt(MarkersActivity.PREF_LAST_COLOR, 0));
		// The first slot of the second recent row, tapped before any unlock, leaves the pen at
		// RED.
		tap(swatch(activity, R.id.recentcolors2, 0));
		assertEquals(RED, activity.getPreferences(0).getInt(MarkersActivity.PREF_LAST_COLOR, 0));
		stroke(activity, 150, 200, 200, 200);
		assertEquals(RED, pixel(activity, 175, 200));

		// Sets the unlock flag and marks the welcome screen as seen, then pushes GREEN into the
		// history, all before relaunching so the new screen reads them at start.
		prefs().edit().putBoolean("mHasAllColors", true).putBoolean("firstBoot", false).commit();
		Functions.setRecentColor(activity, GREEN);
		final MarkersActivity unlocked = launch();
		tap(swatch(unlocked, R.id.recentcolors2, 0));
		assertEquals(RED, unlocked.getPreferences(0).getInt(MarkersActivity.PREF_LAST_COLOR, 0));
		stroke(unlocked, 150, 200, 200, 200);
		assertEquals(RED, pixel(unlocked, 175, 200));
	}
}
