/*
 * Timer task that posts one empty message to the password-reset screen's countdownHandler on every
 * tick of its timer.
 */
package com.dralanor.huipinyouxuan.login;

import java.util.TimerTask;

class TakebackCountdownTask extends TimerTask {
	final TakebackPasswordController controller;
	
	TakebackCountdownTask(TakebackPasswordController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.countdownHandler.sendEmptyMessage(0);
	}
}
