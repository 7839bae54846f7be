/*
 * Timer task that closes the pay-type screen, then cancels the controller's timer so it runs only
 * once.
 */
package com.dralanor.huipinyouxuan.placeorder;

import java.util.TimerTask;

class PayTypeHideTask extends TimerTask {
	
	final ChoosePayTypeController controller;
	
	PayTypeHideTask(ChoosePayTypeController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.closeSelf();
		controller.payTypeTimer.cancel();
	}
}
