/*
 * One-shot timer task that posts an empty message to the registration screen's focusHandler to
 * focus the phone field.
 */
package com.dralanor.huipinyouxuan.login;

import java.util.TimerTask;

class RegisterFocusTask extends TimerTask {
	final RegisterController controller;
	
	RegisterFocusTask(RegisterController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.focusHandler.sendEmptyMessage(0);
	}
}
