/*
 * Plays movies through VideoEngine over the running game and tracks how the game view, the
 * VideoView and its skip ImageButton come and go. While a movie plays, the GL view is invisible.
 * Skipping, completion or a missing file brings it back and marks the movie finished. The skip
 * button starts at zero width and is widened by a touch on the video.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.video.VideoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A movie played over the game, with its skip button. */
@RunWith(RobolectricTestRunner.class)
public class VideoSkipTest {

	@SuppressWarnings("unchecked")
	private static <T extends View> T child(GameActivity activity, Class<T> type) {
		ViewGroup layout = activity.getGameLayout();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (type.isInstance(layout.getChildAt(i))) {
				return (T) layout.getChildAt(i);
			}
		}
		return null;
	}

	private static void play(String path, boolean hasSkip) {
		VideoEngine.playMovie(path, hasSkip);
		// Idling the main looper runs the work playMovie queued there, so the views exist before
		// the test looks for them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void movieHidesTheGameUntilSkippedOrCompleted() throws Exception {
		GameActivity activity = GameTestSupport.startGame().get();
		File movie = File.createTempFile("intro", ".mp4");

		play(movie.getPath(), true);
		VideoView video = child(activity, VideoView.class);
		ImageButton skip = child(activity, ImageButton.class);
		assertEquals(movie.getPath(), shadowOf(video).getVideoPath());
		assertEquals(View.INVISIBLE, activity.mGLView.getVisibility());
		assertFalse(VideoEngine.isMovieFinished());
		// A width of zero keeps the button hidden until the video is touched.
		assertEquals(0, skip.getLayoutParams().width);

		// The touch is handled and widens the button to WRAP_CONTENT.
		assertTrue(video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, skip.getLayoutParams().width);
		assertTrue(skip.isEnabled());
		assertTrue(skip.performClick());
		assertEquals(View.VISIBLE, activity.mGLView.getVisibility());
		assertTrue(VideoEngine.isMovieFinished());
		assertFalse(VideoEngine.needPlayMovie);
		// Skipping removes both views from the layout and clears needPlayMovie.
		assertNull(video.getParent());
		assertNull(skip.getParent());

		// Without skip there is no button; the end of the movie restores the game.
		play(movie.getPath(), false);
		video = child(activity, VideoView.class);
		assertNull(child(activity, ImageButton.class));
		// With no skip button, the video does not handle the touch.
		assertFalse(video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertFalse(VideoEngine.isMovieFinished());
		// Calls the completion listener directly, with a null player, as if the movie had ended.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, activity.mGLView.getVisibility());
		assertTrue(VideoEngine.isMovieFinished());
		assertNull(video.getParent());

		// A missing file plays nothing and counts as finished.
		play(new File(movie.getParent(), "missing.mp4").getPath(), true);
		assertNull(child(activity, VideoView.class));
		assertEquals(View.VISIBLE, activity.mGLView.getVisibility());
		assertTrue(VideoEngine.isMovieFinished());
	}
}
