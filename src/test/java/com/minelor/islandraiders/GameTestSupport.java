package com.minelor.islandraiders;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.minelor.spartanwar.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the device's part for the tests and the launcher: external storage mounted with free
 * space, then GameActivity created, started and resumed until the first-install data reset has
 * led to the game screen.
 */
public class GameTestSupport {

	/**
	 * Registers the external storage directory with 1 << 20 blocks in all, availableBlocks of them
	 * free and available.
	 */
	public static void mountStorage(int availableBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, availableBlocks,
				availableBlocks);
	}

	public static ActivityController<GameActivity> startGame() {
		// 1 << 19 free of 1 << 20, so half the storage is free.
		mountStorage(1 << 19);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class)
				.create().start().resume().visible();
		// Startup finishes through tasks posted to the main looper, so create/start/resume alone
		// does not set isGameRunning.
		waitFor(new Condition() {
			public boolean holds() {
				return controller.get().isGameRunning;
			}
		});
		return controller;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper until the condition holds, as background threads post to it.
	 */
	public static void waitFor(Condition condition) {
		// Deadline 10 s ahead, in nanoseconds.
		long end = System.nanoTime() + 10_000_000_000L;
		try {
			while (!condition.holds()) {
				if (System.nanoTime() > end) {
					throw new AssertionError("timed out");
				}
				// Runs what background threads have posted so far; the 5 ms sleep gives them time
				// to post more.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
		} catch (AssertionError e) {
			// Timeouts and failed asserts inside the condition keep their own message; any other
			// exception is wrapped.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
