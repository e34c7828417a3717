/*
 * Base class for the UI tests. Before each test it starts a Backend and grants location and audio
 * permissions, and after each test it stops the backend. Its helpers run screens under Robolectric
 * as a device would: launch and follow build activities through their full start-up, type and
 * click act like a user, and waitUntil and settle let replies from background threads reach the
 * main looper. post talks to the backend's HTTP API directly, and prefs opens the same
 * childLocation file the app uses.
 */
package com.dralarel.xunbao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Runs the app under Robolectric against a fresh backend stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected static final String DEMO_SERIAL = "86000000000001";
	protected static final String LISI_SERIAL = "86000000000002";
	protected Backend backend;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
		app = RuntimeEnvironment.getApplication();
		// Granted up front so that screens using location or the microphone pass their permission
		// checks.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds; replies arrive from other threads. */
	protected void waitUntil(BooleanSupplier condition) {
		// Allows 15 seconds in all. The condition is checked after each idle, so one that already
		// holds returns without any sleep.
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs everything queued on the main looper, such as broadcasts and callbacks posted
			// from network threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("condition not reached");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets background replies that may arrive be handled, for checks that nothing happened. */
	protected void settle() throws InterruptedException {
		// About 500 ms in all, as ten rounds of a 50 ms sleep followed by an idle, so a stray
		// reply has time to show before a test asserts that it did not come.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static boolean noDialogShowing() {
		// Also true when no dialog has ever been shown.
		return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("childLocation", Context.MODE_PRIVATE);
	}

	/** The prefs that a login as demo leaves. */
	protected void loggedInAsDemo() {
		prefs().edit()
				.putString("user_name", "demo").putString("user_password", "123456")
				.putString("user_product", DEMO_SERIAL).putString("isOut", "true").commit();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		// setup runs create, start and resume, so the screen is ready for input.
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Opens the screen that the activity started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Takes the intent out of the queue, so a second follow needs a new start; the new screen
		// receives that intent, extras included.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected Intent waitForStart(Activity from) {
		final Intent[] started = new Intent[1];
		// The array lets the lambda hand out the peeked intent; peeking leaves it queued for
		// follow.
		waitUntil(() -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null);
		return started[0];
	}

	/** Types into a field the way a user does: focus it, then enter the text. */
	protected void type(Activity activity, int id, String text) {
		EditText field = activity.findViewById(id);
		// Focus moves here first, so a screen that checks a field when it loses focus checks the
		// one just left.
		field.requestFocus();
		// Robolectric's activity keeps its own current focus, unlike a device's window.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		// Idles after the click so that work the click posted has run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		// Searching from the decor view reaches every view in the window.
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static BaiduMap map(Activity activity) {
		return ((MapView) activity.findViewById(R.id.bmapView)).getMap();
	}

	/** A finger's tap on the view at (x, y). */
	protected static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down at now and up 50 ms later at the same point: one short press at a single spot.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets up or reads the backend's state for demo's watch over its HTTP API, the way another
	 * phone of the family would: the fields after serialNumber come as name, value pairs.
	 */
	protected static String post(String action, String... fields) {
		try {
			StringBuilder body = new StringBuilder("serialNumber=" + DEMO_SERIAL);
			// Names go in as given and only values are URL-encoded, so fields must come in pairs.
			// For example, userName, lisi, password, abc123 gives
			// serialNumber=86000000000001&userName=lisi&password=abc123.
			for (int i = 0; i < fields.length; i += 2) {
				body.append('&').append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/SWAP/" + action)
					.openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Returns the reply body as text. An IOException, which includes an HTTP error status
			// when the body is read, fails the test as an AssertionError.
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
