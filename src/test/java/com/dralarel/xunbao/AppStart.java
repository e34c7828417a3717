/*
 * Starts the backend first and stops it in the finally block, even if the activity fails to start
 * or the screenshot fails. The activity class comes from the package manager's launch intent, so
 * the test follows whatever the manifest marks as launcher. Drawing needs a laid-out window, so
 * the lifecycle setup and a main-looper idle come before the decor view is measured and painted.
 */
package com.dralarel.xunbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The app's start (README): the backend stand-in, then the manifest's launcher activity under
 * Robolectric, and a screenshot of what it shows in target/start-screen.png. Not part of the
 * test run: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Backend backend = Backend.start();
		try {
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(pkg);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(launch.getComponent().getClassName());
			// setup() runs create, start, post-create, resume and visible, so the window is
			// attached and laid out. The idle then runs work that was posted during startup before
			// anything is drawn.
			Activity screen = Robolectric.buildActivity(type, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			View decor = screen.getWindow().getDecorView();
			// The bitmap takes the decor's laid-out size. createBitmap throws if the width or
			// height is zero.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
					Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File out = new File("target/start-screen.png");
			try (FileOutputStream stream = new FileOutputStream(out)) {
				// PNG is lossless, so the quality 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("Started " + type.getSimpleName() + "; screenshot: " + out);
		} finally {
			backend.stop();
		}
	}
}
