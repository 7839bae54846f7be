/*
 * Click handler that forwards a tap on the leave-message row to MyShopController.openLeaveMessage,
 * which opens UserMessageController.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.view.View;

class LeaveMessageClickListener implements View.OnClickListener {
	private final MyShopController controller;

	LeaveMessageClickListener(MyShopController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openLeaveMessage();
	}
}
