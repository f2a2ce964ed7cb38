/*
 * Starts AppServer on the fixed port 18024 with stubs/server_files as its files and points the
 * app's server_url preference at it. Then it launches MainActivity, prints the texts and pads of
 * the visible view tree, and saves a PNG of the whole window to target/start-screen.png. NATIVE
 * graphics mode makes Robolectric draw real pixels, and the qualifiers fix a 411x731 dp xxhdpi
 * screen, which at 3 pixels per dp is 1233x2193 pixels.
 */
package com.renmeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmeza.server.AppServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a user meets it (see README): the server stand-in, the launcher, its texts and a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer server = new AppServer(new File("stubs/server_files"), 18024, EnterPromoCodeActivity.INNER_TOKEN);
		server.start();
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
					.putString("server_url", server.getBaseUrl()).commit();
			Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs the work queued on the main looper before the window is read and drawn.
			shadowOf(Looper.getMainLooper()).idle();
			View decor = activity.getWindow().getDecorView();
			print(decor);
			// The bitmap takes the laid-out size of the decor view, and createBitmap throws if
			// either side is 0.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + png.getAbsolutePath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
		} finally {
			server.stop();
		}
	}

	/**
	 * Prints the tree depth first, and a view that is not VISIBLE is skipped with all its
	 * children.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Pad is tested before TextView, so a pad prints its group and sound, and a TextView with
		// empty text prints nothing.
		if (v instanceof Pad)
			System.out.println("Pad: " + ((Pad) v).groupName + " / " + ((Pad) v).soundName);
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
