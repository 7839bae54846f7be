/*
 * Timer task that posts one empty message to the registration screen's countdownHandler on each
 * timer tick.
 */
package com.dralanor.huipinyouxuan.login;

import java.util.TimerTask;

class RegisterCountdownTask extends TimerTask {
	final RegisterController controller;
	
	RegisterCountdownTask(RegisterController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.countdownHandler.sendEmptyMessage(0);
	}
}
