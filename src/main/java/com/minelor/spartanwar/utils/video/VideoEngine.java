/*
 * Static front end that owns one MoviePlayer and the native init and release hooks. Play and stop
 * are posted to the UI thread, while pause and resume call the player on the calling thread.
 * needPlayMovie is raised when a movie is requested and cleared only when an isMovieFinished poll
 * finds no video view.
 */
package com.minelor.spartanwar.utils.video;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.File;

public class VideoEngine {
	private static final boolean DEBUG = false;
	private static final String TAG = "VideoEngine";
	private static MoviePlayer moviePlayer = null;
	public static boolean needPlayMovie = false;

	public static void init() {
		if (GameActivity.gameActivity != null) {
			moviePlayer = new MoviePlayer(GameActivity.gameActivity);
		}
		initJNI();
	}
	
	public static void playMovie(final String path, final boolean hasSkip) {
		// Raised before the file check, so a missing file still leaves the flag set until a later
		// isMovieFinished poll clears it.
		needPlayMovie = true;
		File file = new File(path);
		if (file.exists()) {
			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					public void run() {
						moviePlayer.playMovie(path, hasSkip);
					}
				});
			}
		} else {
			DebugUtil.LogErr(TAG, path + " does not exists!");
		}
	}

	public static boolean isMovieFinished() {
		boolean isFinished = moviePlayer.isMovieFinished();
		if (isFinished) {
			needPlayMovie = false;
		}
		return isFinished;
	}

	public static void pause() {
		moviePlayer.pause();
	}

	public static void resume() {
		moviePlayer.resume();
	}

	public static void stop() {		
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				public void run() {
					moviePlayer.stop();
				}
			});
		}
	}

	public static void purge() {
		if (GameActivity.gameActivity != null) {
			// The native release runs later on the GL thread through queueEvent, while the player
			// is purged at once on the calling thread.
			GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
				public void run() {
					releaseJNI();
				}
			});
		}
		moviePlayer.purge();
		moviePlayer = null;
	}

	private static native void initJNI();
	private static native void releaseJNI();
}
