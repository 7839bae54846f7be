/*
 * Back-button handler for the message screen that closes UserMessageController through closeSelf
 * without sending anything.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.view.View;

class UserMessageBackListener implements View.OnClickListener {
	private final UserMessageController controller;

	UserMessageBackListener(UserMessageController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.closeSelf();
	}
}
