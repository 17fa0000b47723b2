/*
 * Starts the game in landscape with native graphics, prints the view tree it shows, with each
 * view's size and a hidden mark, and writes a PNG of the decor view. start() relies on
 * GameTestSupport for the first-install startup and on print() for the depth-first dump.
 */
package com.minelor.islandraiders;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.minelor.spartanwar.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the game under Robolectric as a device would on a first install, prints what the game
 * screen holds and saves it as target/game-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class GameLauncher {

	@Test
	public void start() throws Exception {
		GameActivity activity = GameTestSupport.startGame().get();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Game screen of " + activity.getString(com.minelor.engine.R.string.app_name) + ":");
		print(screen, "  ");

		// The bitmap takes the decor view's laid-out size; the NATIVE graphics mode is what lets
		// the draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/game-screen.png");
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/**
	 * Each level of nesting adds two spaces of indent, and views that are INVISIBLE or GONE get
	 * the "(hidden)" mark.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
