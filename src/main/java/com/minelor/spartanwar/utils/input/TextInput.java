/*
 * Connects a native game engine's text-entry requests to one Android EditText that every instance
 * of this class shares. The constructor schedules widget setup on the UI side and returns at once,
 * and show() waits for that setup before it makes the widget visible and attaches the instance as
 * its listener. From then on, each edit is sent to native code on the GL thread through
 * mGLView.queueEvent, and the calling thread blocks on a lock object until the native call
 * returns. If the native side rejects an edit, or it breaks the length limit, the edit is undone.
 * Closing through Done, Enter, the IME back key or hide() detaches the widget and ends native
 * editing.
 */
package com.minelor.spartanwar.utils.input;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

/**
 * While the input is showing, one instance acts as focus, key, editor-action and text watcher for
 * the shared EditText, and as the layout's IME back-key listener; releaseSelf and
 * stopEventListening remove those roles again.
 */
public class TextInput implements TextView.OnEditorActionListener,
		TextWatcher, View.OnFocusChangeListener, View.OnKeyListener, MyRelativeLayout.IMEBackKeyListener {
	private static final String TAG = "TextInput";
	private static final boolean DEBUG = true;
	private static final boolean DEBUG_INIT_INFO = DEBUG && true;
	private static final boolean DEBUG_KEYBOARD_ACTION = DEBUG && true;
	private static final boolean DEBUG_EDIT_ACTION = DEBUG && true;
	private static final boolean DEBUG_TEXT_INPUT = DEBUG && true;
	/**
	 * In compatible mode the widget's height comes from the screen height, not from the caller's
	 * h; on a 1920 px screen a one-line input is (int)(1920/7) = 274 px and a multi-line one is
	 * 480 px.
	 */
	private static final float FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 1f / 7;
	private static final float FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.25f;

	private static final int FIXED_FONT_SIZE = 22;
	/**
	 * Font sizes from the engine are scaled by 2/3 and by the device height scale, so size 30 at
	 * height scale 1.0 becomes 20.
	 */
	private static final float FONTSIZE_IOS_TO_ANDROID_SCALE = 2f / 3;
	private static final boolean USE_COMPATIBLE_MODE_NO_MOVE = true;
	private static final boolean USE_EXTRA_BOTTOM_PADDING = false;
	private static final int EXTRA_BOTTOM_PADDING = 15;

	/**
	 * Doubled to 1000 ms in the constructor when the shared EditText is still not INVISIBLE.
	 */
	private static final int ADD_LISTENER_DELAY = 500;
	private static final int COLOR_ALPHA = 0x77FFFFFF;
	private static final int COLOR_OPAQUE = 0xFFFFFFFF;

	private static final float SHOW_KEYBOARD_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 2f / 3;

	private static final boolean USE_SYS_DEFAULT_KEYBOARD_ADJUST = false;

	private static ClipboardManager clipManager;

	/**
	 * These statics are shared by every instance; mEditText is created once in initInput and
	 * removed only by purge(), and isShowing tells the watchers whether an edit session is open.
	 */
	public static InputMethodManager imeManager = null;
	public static Timer keyboardTimer = null;
	public static TimerTask keyboardTimerTask = null;
	public static EditText mEditText = null;
	public static boolean isShowing = false;

	/**
	 * Set by the init runnable under the instance monitor; show() waits on this until it is true.
	 */
	private volatile boolean isInitComplete = false;
	private String mInputName = null;
	private boolean isMultiLine = false;
	private int mCursorPosition = 0;
	/**
	 * Completion flag for the GL-thread handshakes in closeInputFromUIThread, nativeOnTextChanged
	 * and nativeAfterTextChanged; each resets it before queuing and waits until the GL runnable
	 * sets it.
	 */
	private volatile boolean isNativeComplete = false;
	/**
	 * Completion flag for the UI-side handshakes in show, hide and setPos, which share it, so each
	 * resets it before posting and then waits on its own lock.
	 */
	private volatile boolean isUIComplete = false;
	private volatile boolean isEndEditing = false;
	@SuppressWarnings("unused")
	private boolean isFromShowKeyboard = false;
	/**
	 * Set on the UI thread by setSize and cleared by the first isUnconcernedAction call after it.
	 */
	private boolean isFromSetSize = false;
	private boolean enabled = true;
	/**
	 * Limit checked after each accepted edit; 0 or a negative value turns the check off.
	 */
	private int maxLength = 0;

	/**
	 * Last text the native side accepted; revertText restores this value, and getText returns it.
	 */
	private volatile String currentTxt = "";
	/**
	 * True only inside revertText, so that the watcher callbacks fired by its own clear/append are
	 * ignored.
	 */
	private boolean isFromSelfReverse = false;
	private final Object textInputBlock = new Object();
	/**
	 * Result of the last jniChangeCharacter call; nativeAfterTextChanged keeps the edit only when
	 * this is true.
	 */
	private volatile boolean canTextChange = false;

	/**
	 * Separate monitors for each blocking handshake; hideBlock serves both hide() and
	 * closeInputFromUIThread.
	 */
	private final Object showBlock = new Object();
	private final Object hideBlock = new Object();
	private final Object setPosBlock = new Object();

	/**
	 * jniChangeCharacter, jniDidChange, releaseJNI and the close path's end calls are queued on
	 * the GL thread; initJNI, jniBeginEditing and the end calls in hide() run on the caller's
	 * thread.
	 */
	private static native void initJNI();
	public native void jniEndEditing();
	public native void jniBeginEditing();
	public native boolean jniChangeCharacter(String insertText, int nInsertLen, int nReplaceLen);
	public native void jniDidChange();
	public native void jniNotifyKeyboardHidden();
	public native void jniNotifyKeyboardShown(int keyboardWidth, int keyboardHeight);
	private static native void releaseJNI();

	public TextInput(final String m_instname, final String type, final String keyboardType,
                     final String content, final int x, final int y, final int w, final int h, final boolean enable,
                     final int alpha, final int fontSize, final int fontColor) throws InterruptedException {

		if (DEBUG_INIT_INFO) {
			DebugUtil.LogInfo(TAG, String.format("Init info:\n"
					+ "m_instname: %s, type: %s, keyboardType: %s, "
					+ "x: %d, y: %d, w: %d, h: %d, enable: %s, alpha: %d, "
					+ "fontSize: %d, fontColor: %d", m_instname, type,
					keyboardType, x, y, w, h, enable, alpha, fontSize,
					fontColor));
		}

		this.isInitComplete = false;
		// A shared widget that is not INVISIBLE is still in use by a previous input, so setup
		// waits 1000 ms on gameHandler; otherwise it runs on the UI thread. When gameActivity is
		// null nothing is scheduled, and isInitComplete stays false.
		if (mEditText != null && mEditText.getVisibility() != View.INVISIBLE) {
			GameActivity.gameHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Setting isInitComplete and calling notify under the instance monitor wakes
					// show(), which waits on the same monitor.
					synchronized (TextInput.this) {
						isShowing = false;
						initInput(m_instname, type, keyboardType, content, x,
								y, w, h, enable, alpha, fontSize, fontColor);
						isInitComplete = true;
						TextInput.this.notify();
					}
				}
			}, ADD_LISTENER_DELAY * 2);
		} else {

			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (TextInput.this) {
							isShowing = false;
							initInput(m_instname, type, keyboardType, content,
									x, y, w, h, enable, alpha, fontSize,
									fontColor);
							isInitComplete = true;
							TextInput.this.notify();
						}
					}
				});
			}
		}
	}

	/**
	 * Must run before any instance is used; it fetches the IME and clipboard services that show,
	 * hide and copyStr use, then registers with native code.
	 */
	public static void init() {
		if (GameActivity.gameActivity != null) {

			imeManager = (InputMethodManager) GameActivity.gameActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			clipManager = (ClipboardManager) GameActivity.gameActivity
					.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		TextInput.initJNI();
	}

	/**
	 * Runs on the UI thread. It applies the name, the enabled flag, the single- or multi-line
	 * mode, the height, the keyboard type and the content to the shared widget, and it leaves the
	 * widget disabled until show() enables it.
	 */
	private void initInput(final String m_instname, final String type,
			String keyboardType, final String content, int x, int y, int w,
			int h, final boolean enable, int alpha, int fontSize, int fontColor) {
		this.mInputName = m_instname;
		this.enabled = enable;

		if (type.equals("TextView")) {
			this.isMultiLine = true;
		}

		int height = 0;
		float parentHeight = DeviceInfo.getScreenHeight();
		if (USE_COMPATIBLE_MODE_NO_MOVE) {
			if (this.isMultiLine) {
				height = (int) (parentHeight * FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO);
			} else {
				height = (int) (parentHeight * FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO);
			}
		} else {
			height = h;
		}
		if(DEBUG_INIT_INFO){
			DebugUtil.LogInfo(TAG, "EditText Height: " + height);
		}

		// First use creates the widget invisible at the layout's top-left at full screen width;
		// later instances reuse it and change only its height.
		if (mEditText == null) {
			if (GameActivity.gameActivity != null) {
				mEditText = new EditText(GameActivity.gameActivity);
			}

			mEditText.setVisibility(View.INVISIBLE);
			mEditText.setPadding(2, 0, 2, 0);
			mEditText.setGravity(Gravity.LEFT | Gravity.TOP);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					DeviceInfo.getScreenWidth(), height);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.getGameLayout().addView(mEditText, lp);
			}

			mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
					| EditorInfo.IME_ACTION_DONE);
			mEditText.setBackgroundResource(R.drawable.edit_text_shape);
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FIXED_FONT_SIZE);
		} else {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText
					.getLayoutParams();
			lp.height = height;
			mEditText.setLayoutParams(lp);
		}

		mEditText.setEnabled(false);
		mEditText.setText(content);
		// Seeding currentTxt with the content gives revertText a base to restore if the very first
		// edit is rejected.
		currentTxt = content;
		setKeyboardType(keyboardType);
		if(DEBUG_INIT_INFO){
			DebugUtil.LogWarn(TAG, "init mEditText complete!");
		}
	}

	private void setAlpha(int alpha) {
		if (alpha >= 0) {
			// The alpha goes into the top byte over white, so alpha 128 gives 0x80FFFFFF; negative
			// alpha leaves the background unchanged.
			mEditText.setBackgroundColor((alpha << 24) | 0xFFFFFF);
		}
	}

	private void setFontSize(int size) {

		if (size >= 0) {

			// The float setTextSize overload uses SP units, so the scaled value is in SP.
			float changedSize = size * FONTSIZE_IOS_TO_ANDROID_SCALE * DeviceInfo.getHeightScale();
			if(DEBUG_INIT_INFO){
				DebugUtil.LogDebug(TAG, String.format("setFontSize : %d, resize to: %f",size,changedSize));
			}

			mEditText.setTextSize(changedSize);
		}
	}

	private void setFontColor(int color) {
		// Negative values leave the text color unchanged.
		if (color >= 0) {
			mEditText.setTextColor(color);
		}
	}

	private void setKeyboardType(String keyboardType) {
		int flag = InputType.TYPE_CLASS_TEXT;
		// Null, empty and unrecognised names all map to plain TYPE_CLASS_TEXT. For example,
		// "Password" gives TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD.
		if (keyboardType == null || keyboardType.length() < 1) {
			keyboardType = "Default";
		}

		if (keyboardType.equals("Default")) {
			flag = InputType.TYPE_CLASS_TEXT;
		} else if (keyboardType.equals("ASCIICapable")) {
			flag = InputType.TYPE_CLASS_TEXT;
		} else if (keyboardType.equals("NumbersAndPunctuation")) {
			flag = InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		} else if (keyboardType.equals("URL")) {
			flag = InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI;
		} else if (keyboardType.equals("NumberPad")) {
			flag = InputType.TYPE_CLASS_NUMBER;
		} else if (keyboardType.equals("PhonePad")) {
			flag = InputType.TYPE_CLASS_PHONE;
		} else if (keyboardType.equals("NamePhonePad")) {
			flag = InputType.TYPE_CLASS_TEXT;
		} else if (keyboardType.equals("EmailAddress")) {
			flag = InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		} else if (keyboardType.equals("Password")) {
			flag = InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD;
		} else {
			flag = InputType.TYPE_CLASS_TEXT;
		}

		// The multi-line flag is added on top of whatever the keyboard type chose, including
		// number and phone classes.
		if (this.isMultiLine) {
			flag |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		mEditText.setInputType(flag);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Runs on the UI thread, where runOnUiThread executes its runnable at once, so releaseSelf
		// completes before the blocking close. Returning false leaves the action to the default
		// handling as well.
		if (isShowing) {
			if (DEBUG_EDIT_ACTION) {
				DebugUtil.LogWarn(TAG, String.format("%s onEditorAction, actionId: %d",
						mInputName, actionId));
			}

			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						releaseSelf();
					}
				});
			}
			this.closeInputFromUIThread();
		}
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (isShowing) {
			if (DEBUG_KEYBOARD_ACTION) {
				DebugUtil.LogWarn(TAG, String.format("%s onKey, keyCode: %d",
						mInputName, keyCode));
			}

			// Only key-up of Enter counts, so one press does not close the input twice. In
			// multi-line mode Enter is not consumed here and reaches the widget.
			if ((keyCode == KeyEvent.KEYCODE_ENTER)
					&& (event.getAction() == KeyEvent.ACTION_UP)) {
				if (!isMultiLine) {
					onEditorAction(mEditText, EditorInfo.IME_ACTION_DONE, event);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (DEBUG_KEYBOARD_ACTION) {
			DebugUtil.LogWarn(TAG, String.format("%s onFocusChange, hasFocus: %s",
					mInputName, hasFocus));
		}
	}

	@Override
	public void onIMEBackKeyPressed() {

		// The keyboard is hidden first, then the widget is detached, then the UI thread blocks
		// until native editing has ended.
		imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					releaseSelf();
				}
			});
		}
		this.closeInputFromUIThread();
	}

	/**
	 * Blocks the calling thread until the GL thread has run both native calls. Calling it on the
	 * GL thread itself would never return, because the queued runnable could not run.
	 */
	private void closeInputFromUIThread() {
		this.stopEventListening();
		this.isEndEditing = true;
		this.isNativeComplete = false;

		// Native calls run on the GL thread; block until they have finished.
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (hideBlock) {
					TextInput.this.jniEndEditing();
					TextInput.this.jniNotifyKeyboardHidden();

					TextInput.this.isNativeComplete = true;
					TextInput.this.hideBlock.notify();
				}
			}
		});
		synchronized (hideBlock) {
			while (!isNativeComplete) {
				try {
					hideBlock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	/**
	 * Called last in show(), after the content is already in place, so setting up the widget does
	 * not produce watcher callbacks.
	 */
	private void setEditListener() {
		mEditText.setOnFocusChangeListener(this);
		mEditText.setOnKeyListener(this);
		mEditText.setOnEditorActionListener(this);
		mEditText.addTextChangedListener(this);
	}

	/**
	 * Returns true exactly once after each setSize, consuming the flag; later calls return false
	 * until setSize runs again.
	 */
	private boolean isUnconcernedAction() {
		boolean returnValue = false;
		if (isFromSetSize) {
			isFromSetSize = false;
			if(DEBUG_KEYBOARD_ACTION){
				DebugUtil.LogInfo(TAG, "onKeyboardStateChanged trim isFromSetSize");
			}

			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogWarn(
					TAG,
					String.format(
							"%s beforeTextChanged, length: %d, isShowing? %s, isFromSelfReverse? %s",
							mInputName, s.length(), isShowing, isFromSelfReverse));
		}

		// Skipping self-reverts keeps the snapshot equal to the last accepted text rather than to
		// the cleared buffer.
		if (isShowing && !isFromSelfReverse) {
			currentTxt = s.toString();
		}
	}

	@Override
	public void onTextChanged(final CharSequence s, int start, int before,
			final int count) {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogWarn(TAG, String
					.format("%s onTextChanged, length: %d, start: %d, before: %d, count: %d, isShowing? %s, isFromSelfReverse? %s",
							mInputName, s.length(), start, before, count, isShowing,
							isFromSelfReverse));
		}

		if (isShowing && !isFromSelfReverse) {
			// The change's start position is saved for getMCursorPosition.
			this.mCursorPosition = start;
			try {
				String str;
				// With count 0 nothing was inserted. Otherwise, str is all text from start to the
				// end, so inserting "x" at index 1 of "abc" sends "xbc" with start 1 and count 1.
				if (count == 0) {
					// A backspace tells the native side that characters were removed.
					str = "\b";
				} else {
					str = s.toString().substring(start);
				}
				nativeOnTextChanged(str, start, count);
			} catch (InterruptedException e) {
				DebugUtil.LogException(TAG, e);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogWarn(
					TAG,
					String.format(
							"%s afterTextChanged, length: %d, isShowing? %s, isFromSelfReverse? %s",
							mInputName, s.length(), isShowing, isFromSelfReverse));
		}

		if (isShowing && !isFromSelfReverse) {
			try {
				nativeAfterTextChanged(s);
			} catch (InterruptedException e) {
				DebugUtil.LogException(TAG, e);
			}
		}
	}

	private void stopEventListening() {
		GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(null);
	}

	/**
	 * Sends one change to native code and waits for its verdict. InterruptedException from the
	 * wait goes to the caller, and onTextChanged logs it.
	 */
	private void nativeOnTextChanged(final String str, final int position,
			final int range) throws InterruptedException {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogVerbose(
					TAG,
					String.format(
							"nativeOnTextChanged start, length: %d, position: %d, range: %d",
							str.length(), position, range));
		}
		// canTextChange is reset before queuing, so an interrupted wait leaves the edit marked as
		// rejected.
		this.canTextChange = false;
		this.isNativeComplete = false;
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (textInputBlock) {
					TextInput.this.canTextChange = TextInput.this
							.jniChangeCharacter(str, position, range);
					TextInput.this.isNativeComplete = true;
					TextInput.this.textInputBlock.notify();
				}
			}
		});
		synchronized (textInputBlock) {
			while (!isNativeComplete) {
				textInputBlock.wait();
			}
		}
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogVerbose(TAG, "finish nativeOnTextChanged, canTextChange? "
					+ canTextChange);
		}

	}

	private void nativeAfterTextChanged(final Editable s)
			throws InterruptedException {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogVerbose(TAG, "start nativeAfterTextChanged, canTextChange? "
					+ canTextChange);
		}

		// Rejected edits and edits over maxLength restore currentTxt. For example, with maxLength
		// 5, typing a sixth character into "abcde" puts back "abcde".
		if (!canTextChange) {
			revertText(s);
		} else {
			if ((maxLength > 0) && (getStringLengthInUTF8(s.toString()) > maxLength)) {
				revertText(s);
			} else {
				// Only accepted text becomes the new baseline, and jniDidChange then runs
				// synchronously on the GL thread.
				currentTxt = s.toString();
				this.isNativeComplete = false;
				GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
						synchronized (textInputBlock) {
							TextInput.this.jniDidChange();

							TextInput.this.isNativeComplete = true;
							TextInput.this.textInputBlock.notify();
						}
					}
				});
				synchronized (textInputBlock) {
					while (!isNativeComplete) {
						textInputBlock.wait();
					}
				}
			}
		}
	}

	/**
	 * Encodes the string to UTF-8, decodes it back, and returns the decoded char count. "é" gives
	 * 1 and a surrogate pair gives 2. An encoding error is logged and gives 0.
	 */
	private int getStringLengthInUTF8(String str) {
		int len = 0;
		try {
			CharBuffer cb = Charset.forName("UTF-8").decode(
					ByteBuffer.wrap(str.getBytes("UTF-8")));
			len = cb.length();
		} catch (UnsupportedEncodingException e) {
			DebugUtil.LogException(TAG, e);
		}
		return len;
	}

	private void revertText(final Editable s) {
		// The clear and append notify the watchers synchronously; the flag makes them skip their
		// work so the restore is neither sent to native code nor taken as a new snapshot.
		this.isFromSelfReverse = true;
		s.clear();
		s.append(currentTxt);
		this.isFromSelfReverse = false;
	}

	public String getInputName() {
		return mInputName;
	}

	/**
	 * Must not be called on the thread that runs gameHandler, since it waits for work posted
	 * there. It waits first for the constructor's setup, then for the widget to become visible,
	 * and only then opens the session.
	 */
	public void show() throws InterruptedException {
		if(DEBUG_TEXT_INPUT){
			DebugUtil.LogDebug(TAG, String.format("show, mEditText == null? %s",mEditText == null));
		}

		synchronized (this) {
			while (!isInitComplete) {
				this.wait();
			}
		}
		this.isEndEditing = false;
		this.isUIComplete = false;
		GameActivity.gameHandler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (showBlock) {
					mEditText.setEnabled(enabled);
					mEditText.requestFocus();
					mEditText.setVisibility(View.VISIBLE);
					// Putting the cursor at the end of the current text means typing appends.
					mEditText.setSelection(mEditText.getText().toString().length());
					isUIComplete = true;
					showBlock.notify();
				}
			}
		});
		synchronized (showBlock) {
			while (!isUIComplete) {
				showBlock.wait();
			}
		}

		// isShowing is set after the widget is visible, so the setup steps above are not passed to
		// the watchers.
		TextInput.isShowing = true;
		GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(
				this);

		imeManager.showSoftInput(mEditText, 0);
		// Listeners are attached only after native editing has begun, so any change they report
		// falls inside a native editing session.
		this.jniBeginEditing();
		setEditListener();
	}

	public void hide() throws InterruptedException {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogDebug(TAG, String.format("hide, mEditText == null? %s",mEditText == null));
		}

		// The back-key listener is removed first, so a back press during the hide does not start a
		// second close.
		this.stopEventListening();
		this.isEndEditing = true;
		this.isUIComplete = false;
		GameActivity.gameHandler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (hideBlock) {
					releaseSelf();
					imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					isUIComplete = true;
					hideBlock.notify();
				}
			}
		});
		synchronized (hideBlock) {
			while (!isUIComplete) {
				hideBlock.wait();
			}
			// The native end calls run on this thread while hideBlock is held, after the UI has
			// detached the widget and hidden the keyboard.
			this.jniEndEditing();
			this.jniNotifyKeyboardHidden();
		}
	}

	public void setSize(int w, int h) {
		if (mEditText != null) {
			// Engine sizes are scaled to device pixels: w 200 at width scale 1.5 gives 300. The
			// resize is posted and not waited for.
			final int newW = (int) (w * DeviceInfo.getWidthScale());
			final int newH = (int) (h * DeviceInfo.getHeightScale());
			if (DEBUG) {
				DebugUtil.LogDebug(TAG,
						String.format(
								"setSize, w %d, h %d, newW %d, newH %d", w, h,
								newW, newH));
			}

			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
						TextInput.this.isFromSetSize = true;

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText
							.getLayoutParams();
					lp.width = newW;
					lp.height = newH;
					mEditText.setLayoutParams(lp);
				}
			});
		}
	}

	public void setPos(int x, int y) {
		// Scaled like setSize, but this blocks until the margins are set; an interrupt is logged
		// and the wait goes on.
		final int newX = (int) (x * DeviceInfo.getWidthScale());
		final int newY = (int) (y * DeviceInfo.getHeightScale());
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogDebug(TAG, String.format("setPos, x %d, y %d, newX %d, newY %d", x, y, newX, newY));
		}

		this.isUIComplete = false;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (setPosBlock) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText
							.getLayoutParams();
					lp.leftMargin = newX;
					lp.topMargin = newY;
					mEditText.setLayoutParams(lp);
					isUIComplete = true;
					setPosBlock.notify();
				}
			}
		});
		synchronized (setPosBlock) {
			while (!isUIComplete) {
				try {
					setPosBlock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
	}

	public void setMaxLength(int len) {
		this.maxLength = len;
	}

	/**
	 * Returns the last accepted text, which may lag the widget while an edit is still being
	 * checked or a setText is still queued.
	 */
	public String getText() {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogDebug(TAG, "getText");
		}

		return currentTxt;
	}

	public void addText(final String text) {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogDebug(TAG, String.format("addText: %s", text));
		}

		// currentTxt changes at once, and the widget follows later on the UI thread.
		currentTxt += text;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEditText.setText(mEditText.getText().toString() + text);
			}
		});
	}

	public void setText(final String text) {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogDebug(TAG, String.format("setText: %s", text));
		}

		currentTxt = text;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEditText.setText(text);
			}
		});
	}

	public void setCursorPosition(final int pos) {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogDebug(TAG, String.format("setCursorPosition: %d", pos));
		}

		if (mEditText != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mEditText.setSelection(pos);
				}
			});
		}
	}

	/**
	 * Reads the live selection from the widget, unlike getMCursorPosition, which returns the start
	 * of the last change reported to native code.
	 */
	public int getCursorPosition() {
		return mEditText.getSelectionStart();
	}

	public int getMCursorPosition() {
		if(DEBUG_TEXT_INPUT){
			DebugUtil.LogVerbose(TAG, "getMCursorPosition: " + this.mCursorPosition);
		}

		return this.mCursorPosition;
	}

	public void setMCursorPosition(int pos) {
		this.mCursorPosition = pos;
	}

	/**
	 * Does not touch the shared widget; it only sends the activity a window-focus-gained call on
	 * the UI thread.
	 */
	public void release() {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogWarn(TAG, String.format("%s release", mInputName));
		}

		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					GameActivity.gameActivity.onWindowFocusChanged(true);
				}
			});
		}
	}

	/**
	 * Must run on the UI thread. isShowing is cleared first, so watcher callbacks fired during
	 * teardown are ignored; then every listener that setEditListener added is removed.
	 */
	private void releaseSelf() {
		if (DEBUG_TEXT_INPUT) {
			DebugUtil.LogWarn(TAG, String.format("%s releaseSelf", mInputName));
		}

		TextInput.isShowing = false;
		mEditText.clearFocus();
		mEditText.setEnabled(false);
		mEditText.setOnFocusChangeListener(null);
		mEditText.setOnKeyListener(null);
		mEditText.setOnEditorActionListener(null);
		mEditText.removeTextChangedListener(this);
		mEditText.setVisibility(View.INVISIBLE);
	}

	public static void copyStr(String text) {
		// Relies on init() having set clipManager; after purge() it is null.
		TextInput.clipManager.setText(text);
	}

	/**
	 * releaseJNI is queued on the GL thread and is not waited for. The shared widget and services
	 * are dropped, so init() and a new instance are needed before further use.
	 */
	public static void purge() {
		GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {

			@Override
			public void run() {
				TextInput.releaseJNI();
			}
		});
		if (keyboardTimerTask != null) {
			keyboardTimerTask.cancel();
			keyboardTimerTask = null;
		}
		if (keyboardTimer != null) {
			keyboardTimer.cancel();
			keyboardTimer.purge();
			keyboardTimer = null;
		}
		if (mEditText != null) {
			GameActivity.gameActivity.getGameLayout().removeView(mEditText);
			mEditText = null;
		}
		imeManager = null;
		clipManager = null;
	}
}
