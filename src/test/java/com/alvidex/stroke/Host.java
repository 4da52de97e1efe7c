package com.alvidex.stroke;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvidex.stroke.stubs.MediaProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Runs the app as its host does, and taps, draws and waits as a user would. */
final class Host {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void allowStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts the drawing screen with the given intent through resume, window shown. */
	static ActivityController<MarkersActivity> screen(Intent intent) {
		// Registered before every screen, so that saves and shares get media URIs.
		MediaProviderStub.register();
		// setup() runs the activity through create, start, resume and visible.
		final ActivityController<MarkersActivity> screen = Robolectric.buildActivity(MarkersActivity.class, intent).setup();
		// Drawing the window once lays it out, so the Slate has a size before any stroke.
		Launch.window(screen.get());
		return screen;
	}

	static MarkersActivity start(Intent intent) {
		return screen(intent).get();
	}

	static MarkersActivity launch() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	/** Runs the main looper and draws the window until done holds, for at most about five seconds. */
	static void waitFor(Activity activity, BooleanSupplier done) throws InterruptedException {
		boolean finished = done.getAsBoolean();
		// 250 rounds of 20 ms looper time, 5 s in all. The short real sleep gives background
		// threads time to run.
		for (int i = 0; i < 250 && !finished; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Launch.window(activity);
			Thread.sleep(5);
			finished = done.getAsBoolean();
		}
		// The test fails if done never held.
		assertTrue(finished);
	}

	static File pictures(String dir) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dir);
	}

	/** Whether no save runs in the background any more and dir holds count files. */
	static boolean saved(File dir, int count) {
		// The file count alone is not enough: a save may have created its file and still be
		// writing it. list() is null while dir does not exist.
		return dir.list() != null && dir.list().length == count && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
	}

	static void openDrawer(MarkersActivity activity) throws InterruptedException {
		tap(activity, "Tools");
		final DrawerLayouter drawer = activity.findViewById(R.id.drawer_layout);
		waitFor(activity, () -> drawer.isDrawerOpen(Gravity.LEFT));
	}

	/** A tap on the drawing beside the open drawer. */
	static void closeDrawer(MarkersActivity activity) throws InterruptedException {
		// A single point is a down and an up in the same place, which is a tap.
		stroke(activity, 300, 300);
		final DrawerLayouter drawer = activity.findViewById(R.id.drawer_layout);
		waitFor(activity, () -> !drawer.isDrawerOpen(Gravity.LEFT));
	}

	static Slate slate(MarkersActivity activity) {
		// The Slate is the first child of R.id.root.
		return (Slate) ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0);
	}

	/** A finger down at the first point, moved through the others and lifted, sent to the window. */
	static void stroke(Activity activity, float... xy) {
		final View window = activity.getWindow().getDecorView();
		final long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			final int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// Event times rise with i, and metaState is 0.
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		// Runs work the touches posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the view, and the next frame of its window. */
	static void tap(View view) {
		view.performClick();
		// The view's context must be the Activity.
		Launch.window((Activity) view.getContext());
	}

	/** The visible view under root that shows text, tapped. */
	static void tap(View root, String text) {
		final ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// get(0) throws when no visible view shows the text.
		tap(found.get(0));
	}

	static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	/** The activities started since the last call: class names, or actions where there is no class. */
	static List<String> started(Activity activity) {
		final List<String> names = new ArrayList<String>();
		// Each call drains the started-activity queue.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			names.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
		}
		return names;
	}

	static int pixel(MarkersActivity activity, int x, int y) {
		return slate(activity).copyBitmap(false).getPixel(x, y);
	}
}
