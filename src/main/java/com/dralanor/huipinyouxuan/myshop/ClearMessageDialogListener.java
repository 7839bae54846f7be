/*
 * Dialog button handler used after a message is sent successfully; whichever button is pressed, it
 * empties the message input and closes the message screen.
 */
package com.dralanor.huipinyouxuan.myshop;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;

class ClearMessageDialogListener implements DialogClickListener {
	private final UserMessageController controller;

	ClearMessageDialogListener(UserMessageController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onDialogButton(ConfirmDialog dialog, int which) {
		controller.messageInput.setText(null);
		controller.closeSelf();
	}
}
