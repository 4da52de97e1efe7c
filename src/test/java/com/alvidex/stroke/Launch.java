package com.alvidex.stroke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alvidex.stroke.stubs.MediaProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start, with Robolectric as the device: what the launcher does. MarkersActivity starts from
 * ACTION_MAIN, storage is allowed when it asks, and what its window shows goes to target/stroke.png;
 * on a first start the welcome screen it opens goes to target/intro.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws IOException {
		MediaProviderStub.register();
		final ActivityController<MarkersActivity> app = Robolectric.buildActivity(MarkersActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
		// Granted between create and start, so storage is already allowed when the activity asks.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// visible() attaches the window, so it has a size to draw at.
		app.start().postCreate(null).resume().visible();
		write(app.get(), "target/stroke.png");

		for (Intent next; (next = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
			// Only StartActivity itself is written, not its subclasses.
			if (next.getComponent() != null && next.getComponent().getClassName().equals(StartActivity.class.getName())) {
				write(Robolectric.buildActivity(StartActivity.class, next).setup().get(), "target/intro.png");
			}
		}
	}

	static void write(Activity activity, String path) throws IOException {
		try (OutputStream out = new FileOutputStream(path)) {
			window(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** What the activity's window shows; drawing it also moves the drawer along. */
	static Bitmap window(Activity activity) {
		// Idling first runs posted layout and drawer steps, so each call also moves the drawer
		// along.
		shadowOf(Looper.getMainLooper()).idle();
		final View window = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		return bitmap;
	}
}
