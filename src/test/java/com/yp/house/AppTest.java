/*
 * Static helpers for the screen tests. The backend starts once per test class, activities are
 * built and driven with Robolectric, and results that arrive from worker threads are awaited by
 * idling the main looper in a polling loop.
 */
package com.yp.house;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.yp.house.main.MyApplication;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the screen tests share: the backend stand-in on the port strings.xml names, and waiting for
 * replies that arrive on other threads.
 */
public abstract class AppTest {
	public static final int PORT = 18765;

	@BeforeClass
	public static void startBackend() {
		// Runs once per test class, before any of its tests.
		BackendServer.start(PORT);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs anything worker threads posted to the main thread, such as reply
			// handlers, before the check; the 10 ms sleep gives those threads time to make
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails once ten seconds have passed without the condition holding.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	public static String toast() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	/** The next activity the app started, or null. */
	public static Intent started() {
		// This consumes the intent, so a second call returns the one after it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity the intent names, as the system would. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// the test.
		assertTrue(activity.findViewById(id).performClick());
	}

	public static boolean shown(View view) {
		// INVISIBLE and GONE both count as not shown.
		return view.getVisibility() == View.VISIBLE;
	}
}
