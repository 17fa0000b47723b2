/*
 * Runs the activity with the calls from CommonUtils and GL2JNILib to Lua shadowed per test, so
 * they record into one shared list. The alert test checks that an alert raised on the GL thread
 * waits for the UI thread without deadlocking a back press, that it returns its tag when OK is
 * clicked, and that it does not wait once the activity is gone. The other tests check that the
 * back key either goes to Lua or opens the exit dialog, and that pause, resume and the idle timer
 * reach the engine and the window.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.WindowManager;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.alert.CustomAlertDialog;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.gl.GL2JNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Alert with OK, back key and exit dialog, pause/resume and the idle timer. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {

	/**
	 * All the shadow classes share this list, and the tests that read it clear it first. Its
	 * thread-safe type matters because the GL thread and the test threads both add to it.
	 */
	static final List<Object> calls = new CopyOnWriteArrayList<>();

	@Implements(CommonUtils.class)
	public static class Rec {
		@Implementation
		protected static void callLuaOnAlertViewCanceled(int tag) {
			calls.add("alert " + tag);
		}

		@Implementation
		protected static void callLuaOnPause() {
			calls.add("pause");
		}

		@Implementation
		protected static void callLuaOnResume() {
			calls.add("resume");
		}
	}

	@Implements(GL2JNILib.class)
	public static class GLRec {
		@Implementation
		protected static void stateChanged(boolean pause) {
			calls.add("paused " + pause);
		}
	}

	/**
	 * Only the test that applies this shadow sees Lua report the back key as taken.
	 */
	@Implements(CommonUtils.class)
	public static class BackHandled {
		@Implementation
		protected static boolean callLuaOnBackPressed() {
			return true;
		}
	}

	@Test
	@Config(shadows = {Rec.class})
	public void alertFromTheGlThreadSendsItsTagBackOnOk() throws Exception {
		calls.clear();
		ActivityController<GameActivity> controller = GameTestSupport.startGame();
		GameActivity activity = controller.get();
		activity.mGLView.queueEvent(() -> {
			CommonUtils.showAlertView("Your fleet is back", 42);
			calls.add("returned");
		});
		// A back press now, on a UI thread that has not run the alert yet, must not wait for the
		// GL thread, which waits for it: it counts as handled and Lua gets it afterwards.
		boolean[] handled = new boolean[1];
		Thread ui = new Thread(() -> handled[0] = CommonUtils.onBackPressed());
		ui.start();
		// The UI thread is given 2 s; if it is still alive after that, it was stuck waiting on the
		// GL thread.
		ui.join(2000);
		boolean waited = ui.isAlive();
		GameTestSupport.waitFor(() -> calls.contains("returned") && !ui.isAlive());
		assertFalse("the UI thread waited for the GL thread, which waited for it", waited);
		assertTrue(handled[0]);

		CustomAlertDialog alert = (CustomAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Your fleet is back", shadowOf(alert).getMessage());
		// Lua has had no alert call yet, because only the OK click sends the tag.
		assertEquals(Arrays.asList("returned"), calls);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameTestSupport.waitFor(() -> calls.contains("alert 42"));

		// Once the game is gone, no alert is shown and the engine does not wait for one.
		controller.pause().stop().destroy();
		Thread late = new Thread(() -> CommonUtils.showAlertView("late", 1));
		late.start();
		late.join(2000);
		// The thread ending within 2 s shows that showAlertView returned without waiting for a
		// dialog.
		assertFalse(late.isAlive());
	}

	@Test
	public void backKeyNotTakenByTheEngineAsksToExit() {
		GameActivity activity = GameTestSupport.startGame().get();
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(com.minelor.engine.R.string.dialog_msg_exit_game), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity is polled because it may finish on a later looper pass after the click.
		GameTestSupport.waitFor(() -> activity.isFinishing());
	}

	@Test
	@Config(shadows = {BackHandled.class})
	public void backKeyTakenByTheEngineShowsNoDialog() {
		GameActivity activity = GameTestSupport.startGame().get();
		int shown = ShadowDialog.getShownDialogs().size();
		activity.onBackPressed();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertFalse(activity.isFinishing());
	}

	@Test
	@Config(shadows = {Rec.class, GLRec.class})
	public void pauseAndResumeReachTheEngineAndIdleTimerKeepsTheScreenOn() {
		ActivityController<GameActivity> controller = GameTestSupport.startGame();
		GameActivity activity = controller.get();
		// The list is cleared after startup, so the resume calls from the start are not counted.
		calls.clear();
		controller.pause();
		assertTrue(activity.isEnterBackground);
		controller.resume();
		assertFalse(activity.isEnterBackground);
		// The renderer's pause flag arrives asynchronously, hence the wait. The expected order
		// shows that Lua hears each change before GL2JNILib does.
		GameTestSupport.waitFor(() -> calls.size() >= 4);
		assertEquals(Arrays.asList("pause", "paused true", "resume", "paused false"), calls);

		// disableIdleTimer is called from the GL thread as the engine calls it, and the window
		// flag changes later, so the flag is polled.
		activity.mGLView.queueEvent(() -> CommonUtils.disableIdleTimer(true));
		GameTestSupport.waitFor(() -> keepsScreenOn(activity));
		activity.mGLView.queueEvent(() -> CommonUtils.disableIdleTimer(false));
		GameTestSupport.waitFor(() -> !keepsScreenOn(activity));
	}

	private static boolean keepsScreenOn(GameActivity activity) {
		// Reads FLAG_KEEP_SCREEN_ON from the window's current layout flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}
}
