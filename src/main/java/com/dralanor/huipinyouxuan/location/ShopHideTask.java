/*
 * Timer task that closes the shop screen through closeSelf and then cancels the controller's
 * shared hideTimer, so that timer runs no further tasks.
 */
package com.dralanor.huipinyouxuan.location;

import java.util.TimerTask;

class ShopHideTask extends TimerTask {
	final LocationShopController controller;
	
	ShopHideTask(LocationShopController controller) {
		super();
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.closeSelf();
		controller.hideTimer.cancel();
	}
}
