/*
 * Exercises the drawing screen's file work under Robolectric: saving a PNG to the public pictures
 * folder, asking for storage when it is denied, sharing through a chooser, loading a picked
 * picture, opening one sent from another app, and keeping unfinished work across a pause. Saves
 * finish later, so tests poll with Host.waitFor and Host.saved until the folder holds the expected
 * number of files and the AsyncTask pool is idle. Calling started() once before a tap drains
 * whatever the launch itself opened.
 */
package com.alvidex.stroke;

import static com.alvidex.stroke.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Opaque, so the lossless PNG decodes back to exactly this pixel value.
	 */
	private static final int BLUE = 0xFF1E88E5;

	/** A picture of the user's own: a blue square in a PNG file. */
	private static Uri picture() throws IOException {
		// Writes a 20×20 square to a temporary PNG at full quality and returns its file Uri, so
		// the loading paths decode a real file.
		final Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		square.eraseColor(BLUE);
		final File file = File.createTempFile("picture", ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			square.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	@Test
	public void saveWritesTheDrawingOverTheBackgroundAndSaysSo() throws InterruptedException {
		allowStorage();
		final MarkersActivity activity = launch();
		stroke(activity, 150, 200, 200, 200);
		tap(activity, "Save");
		// The toast is asserted before any waiting, so it must appear while the tap is handled;
		// the file shows up later.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Drawing saved: "));

		final File dir = pictures("Stroke");
		waitFor(activity, () -> saved(dir, 1));
		final File file = dir.listFiles()[0];
		// The file name must be digits followed by .png.
		assertTrue(file.getName().matches("\\d+\\.png"));
		final Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		// 175,200 is on the stroke. 175,300 is off it and reads white rather than transparent,
		// because the saved file includes the background.
		assertEquals(Color.BLACK, saved.getPixel(175, 200));
		assertEquals(Color.WHITE, saved.getPixel(175, 300));
	}

	@Test
	public void saveWithoutStorageAsksForItInstead() {
		allowStorage();
		final MarkersActivity activity = launch();
		// Storage is granted for the launch and denied only afterwards, so the refusal affects the
		// save itself.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		stroke(activity, 150, 200, 200, 200);
		// Drains the activities started so far, so the next call lists only what Save started.
		started(activity);
		tap(activity, "Save");
		assertTrue(started(activity).contains("android.content.pm.action.REQUEST_PERMISSIONS"));
		// Without the permission, no Stroke folder is created.
		assertFalse(pictures("Stroke").exists());
	}

	@Test
	public void shareSendsThePngByItsScannedUriThroughAChooser() throws InterruptedException {
		allowStorage();
		final MarkersActivity activity = launch();
		started(activity);
		stroke(activity, 150, 200, 200, 200);
		tap(activity, "Share");
		final Intent[] chooser = new Intent[1];
		// Sharing happens after a background save, so the test polls for the first activity
		// started after the drain.
		waitFor(activity, () -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);

		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		final Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The stream is the media content Uri of the scanned file, not its file path.
		assertEquals(Uri.parse("content://media/external/images/media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void pickedPictureIsPaintedOverTheDrawingAndACancelledPickChangesNothing() throws IOException {
		final MarkersActivity activity = launch();
		stroke(activity, 150, 200, 200, 200);
		started(activity);
		tap(activity, "Load");
		// Load picks from external images.
		final Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		final Bitmap before = slate(activity).copyBitmap(false);

		// A cancelled result with no data leaves every pixel unchanged.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(slate(activity).copyBitmap(false).sameAs(before));

		// The 20×20 picture is scaled to fit and centred. It covers the vertical middle at x 175
		// but leaves the rows near the top transparent, as this slate is taller than it is wide.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
		final int middle = slate(activity).getHeight() / 2;
		assertEquals(BLUE, pixel(activity, 175, middle));
		assertEquals(0, pixel(activity, 175, 10));
	}

	@Test
	public void pictureSentOrOpenedFromAnotherAppIsPaintedOnceAndDrawnOn() throws IOException {
		final Uri picture = picture();
		// ACTION_SEND carries the picture in EXTRA_STREAM; the ACTION_EDIT below carries it as the
		// intent data.
		MarkersActivity activity = start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
		assertEquals(BLUE, pixel(activity, 160, slate(activity).getHeight() / 2));

		final ActivityController<MarkersActivity> screen = screen(new Intent(Intent.ACTION_EDIT).setDataAndType(picture, "image/png"));
		activity = screen.get();
		assertEquals(BLUE, pixel(activity, 160, slate(activity).getHeight() / 2));
		stroke(activity, 150, 200, 200, 200);
		// A full stop and restart must not paint the picture again over the new stroke, so the
		// black pixel survives.
		screen.pause().stop().restart().start().resume();
		assertEquals(Color.BLACK, pixel(activity, 175, 200));
	}

	@Test
	public void drawingLeftOnPauseIsBackInTheNextScreen() throws InterruptedException {
		allowStorage();
		// Setting firstBoot to false keeps the welcome screen from opening over this screen.
		prefs().edit().putBoolean("firstBoot", false).commit();
		final ActivityController<MarkersActivity> screen = screen(new Intent(Intent.ACTION_MAIN));
		final MarkersActivity activity = screen.get();
		tap(activity.findViewById(R.id.s_feltTip));
		stroke(activity, 150, 200, 200, 250);
		final Bitmap before = slate(activity).copyBitmap(false);
		screen.pause();

		final File wip = pictures(MarkersActivity.IMAGE_TEMP_DIRNAME);
		// Pausing writes two files into the temporary folder: the work in progress and a .nomedia
		// marker, which keeps the media scanner out of that folder.
		waitFor(activity, () -> saved(wip, 2));
		assertTrue(new File(wip, MarkersActivity.WIP_FILENAME).exists());
		assertTrue(new File(wip, ".nomedia").exists());
		// A new launch loads the saved work back, identical pixel for pixel.
		assertTrue(slate(launch()).copyBitmap(false).sameAs(before));
	}
}
