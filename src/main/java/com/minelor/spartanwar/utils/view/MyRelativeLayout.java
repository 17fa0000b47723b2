package com.minelor.spartanwar.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * The game's root layout. While text is being edited, the back key that closes the soft keyboard
 * goes to the IMEBackKeyListener instead of the activity.
 */
public class MyRelativeLayout extends RelativeLayout {

	public interface IMEBackKeyListener {
		void onIMEBackKeyPressed();
	}

	private IMEBackKeyListener imeBackKeyListener = null;

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImeBackKeyListener(IMEBackKeyListener listener) {
		imeBackKeyListener = listener;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only the key release is consumed, and only while a listener is set; the key press and
		// all other keys go through the normal pre-IME dispatch.
		if (imeBackKeyListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			imeBackKeyListener.onIMEBackKeyPressed();
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
