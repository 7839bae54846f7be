/*
 * Wraps an AlertDialog with up to three buttons and reports each press to a DialogClickListener as
 * an index into the label array given to the constructor.
 */
package com.zentelin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog implements android.content.DialogInterface.OnClickListener {
	private AlertDialog dialog;
	private String title;
	private DialogClickListener listener;

	public ConfirmDialog(Context context, DialogClickListener listener, String title, String message, String[] buttons) {
		this.listener = listener;
		dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		this.title = title;
		// Labels map by index: 0 to negative, 1 to neutral, 2 to positive. Labels past the third
		// are ignored, and an empty array gives no buttons.
		for (int i = 0; i < buttons.length; ++i) {
			switch(i) {
			case 0:
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttons[0], this);
				break;
			case 1:
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttons[1], this);
				break;
			case 2:
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttons[2], this);
				break;
			}
		}
	}
	
	public void show() {
		dialog.show();
	}
	
	public void dismiss(int button) {
		dialog.dismiss();
	}
	
	public void updateMessage(String message) {
		dialog.setMessage(message);
	}
	
	public boolean isShowing() {
		return dialog.isShowing();
	}

	/**
	 * 将被点击的按钮转换为其在按钮数组中的序号并通知监听器。
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Reverses the constructor's mapping. With a null listener, a press only closes the
		// dialog.
		if(listener != null){
			switch(which){
			case DialogInterface.BUTTON_NEUTRAL:
				listener.onDialogButton(this, 1);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				listener.onDialogButton(this, 0);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				listener.onDialogButton(this, 2);
				break;
			}
		}
	}
}
