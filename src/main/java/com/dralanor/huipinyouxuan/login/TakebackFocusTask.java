/*
 * One-shot timer task that posts an empty message to the password-reset screen's focusHandler, so
 * the code field gets focus.
 */
package com.dralanor.huipinyouxuan.login;

import java.util.TimerTask;

class TakebackFocusTask extends TimerTask {
	final TakebackPasswordController controller;
	
	TakebackFocusTask(TakebackPasswordController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.focusHandler.sendEmptyMessage(0);
	}
}
