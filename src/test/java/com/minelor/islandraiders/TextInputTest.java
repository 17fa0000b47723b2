/*
 * Checks the engine's text field. TextInput shows an EditText in the game layout and sends each
 * edit to the engine through jniChangeCharacter. An edit is kept only if the engine accepts it and
 * it fits the maximum length. The Engine shadow replaces the four native callbacks, records them
 * in calls, and answers changes with accept. Each test starts its own game and opens a field from
 * a separate thread, as the engine does, and the After method destroys the game.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.input.TextInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The engine's text field, typing into it, its limits, ending the edit, the clipboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextInputTest.Engine.class})
public class TextInputTest {

	// Replaces TextInput's native instance methods, which are called on the field object.
	@Implements(TextInput.class)
	public static class Engine {
		static final List<String> calls = new CopyOnWriteArrayList<>();
		/**
		 * volatile, because the test thread sets it and the callback may read it on another
		 * thread.
		 */
		static volatile boolean accept = true;

		@Implementation
		protected boolean jniChangeCharacter(String text, int position, int count) {
			// Records the inserted text, its position and its length. Appending "d" to "abc" gives
			// "change d 3 1".
			calls.add("change " + text + " " + position + " " + count);
			return accept;
		}

		@Implementation
		protected void jniDidChange() {
			calls.add("didChange");
		}

		@Implementation
		protected void jniEndEditing() {
			calls.add("end");
		}

		@Implementation
		protected void jniNotifyKeyboardHidden() {
			calls.add("hidden");
		}
	}

	private ActivityController<GameActivity> game;

	/** Destroying the game purges TextInput's static field, so each method builds its own. */
	@After
	public void endGame() {
		// game is set only in start, so every test must call start first.
		game.pause().stop().destroy();
	}

	private GameActivity start() {
		Engine.calls.clear();
		Engine.accept = true;
		game = GameTestSupport.startGame();
		return game.get();
	}

	/** Creates and shows a field from an engine thread while the main looper runs. */
	private static TextInput open(String keyboardType, String content) {
		// A one-element array lets the lambda hand the created field back.
		final TextInput[] field = new TextInput[1];
		Thread engine = new Thread(() -> {
			try {
				field[0] = new TextInput("name", "TextField", keyboardType, content, 10, 10, 200, 40, true, -1, -1, -1);
				field[0].show();
			} catch (InterruptedException e) {
				// show declares InterruptedException, and a Runnable cannot throw a checked
				// exception, so it is rewrapped.
				throw new RuntimeException(e);
			}
		});
		engine.start();
		// Polling until the thread ends ensures the field exists before it is returned.
		GameTestSupport.waitFor(() -> !engine.isAlive());
		return field[0];
	}

	@Test
	public void typingReachesTheEngineUntilDoneAndTextCanBeCopied() {
		GameActivity activity = start();
		TextInput field = open("Default", "abc");
		// mEditText is static, so all fields share one EditText.
		EditText edit = TextInput.mEditText;
		assertSame(activity.getGameLayout(), edit.getParent());
		assertEquals(View.VISIBLE, edit.getVisibility());

		edit.append("d");
		assertEquals(Arrays.asList("change d 3 1", "didChange"), Engine.calls);
		assertEquals("abcd", field.getText());

		// Done hides the field and sends "end" and then "hidden". After that, typing no longer
		// reaches the engine, as the count of 4 shows.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.INVISIBLE, edit.getVisibility());
		assertEquals(Arrays.asList("change d 3 1", "didChange", "end", "hidden"), Engine.calls);
		edit.append("e");
		assertEquals(4, Engine.calls.size());

		TextInput.copyStr("to share");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("to share", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void tooLongOrRefusedEditsAreRevertedAndImeBackEndsTheEdit() {
		GameActivity activity = start();
		TextInput field = open("Password", "abc");
		// With "abc" and a limit of 4, appending "de" would make 5 characters.
		field.setMaxLength(4);
		EditText edit = TextInput.mEditText;

		edit.append("de");
		// The too-long change is still offered to the engine ("change de 3 2") and then reverted.
		// The refused "d" is reverted too, and neither edit produces didChange.
		assertEquals("abc", edit.getText().toString());
		assertEquals("abc", field.getText());
		Engine.accept = false;
		edit.append("d");
		assertEquals("abc", edit.getText().toString());
		assertEquals(Arrays.asList("change de 3 2", "change d 3 1"), Engine.calls);
		Engine.accept = true;
		edit.append("d");
		assertEquals("abcd", field.getText());

		Engine.calls.clear();
		// Back key down alone changes nothing. Only key up ends the edit, and it does so
		// asynchronously.
		activity.getGameLayout().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, edit.getVisibility());
		activity.getGameLayout().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		GameTestSupport.waitFor(() -> edit.getVisibility() == View.INVISIBLE);
		assertEquals(Arrays.asList("end", "hidden"), Engine.calls);
		// What is typed into the password field stays out of the log.
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			assertFalse(log.msg, log.msg.contains("abcd"));
		}
	}
}
