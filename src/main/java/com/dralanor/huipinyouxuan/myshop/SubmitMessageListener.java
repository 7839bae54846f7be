/*
 * Click handler for the submit button on the message screen; it calls
 * UserMessageController.submitMessage to send the typed text.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.view.View;

class SubmitMessageListener implements View.OnClickListener {
	private final UserMessageController controller;

	SubmitMessageListener(UserMessageController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.submitMessage();
	}
}
