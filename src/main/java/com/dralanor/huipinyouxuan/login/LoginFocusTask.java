/*
 * Timer task that posts an empty message to the login screen's focusHandler, moving the work onto
 * that handler's thread.
 */
package com.dralanor.huipinyouxuan.login;

import java.util.TimerTask;

class LoginFocusTask extends TimerTask {
	final LoginController controller;

	LoginFocusTask(LoginController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.focusHandler.sendEmptyMessage(0);
	}
}
