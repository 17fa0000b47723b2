/*
 * Extends AlertDialog with an integer tag that stays zero until it is set. The setters for the
 * tag, the message and the positive button each return the dialog itself, so the calls can be
 * chained before show.
 */
package com.minelor.spartanwar.utils.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An AlertDialog that carries the engine's alert tag and offers chained setters.
 */
public class CustomAlertDialog extends AlertDialog {

	private int alertTag = 0;

	public CustomAlertDialog(Context context) {
		super(context);
	}

	public int getAlertTag() {
		return alertTag;
	}

	public CustomAlertDialog setAlertTag(int tag) {
		alertTag = tag;
		return this;
	}

	public CustomAlertDialog setMessageTxt(CharSequence message) {
		setMessage(message);
		return this;
	}

	public CustomAlertDialog setPositiveBtn(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
		return this;
	}
}
