package com.dralanor.huipinyouxuan.location;

import java.util.TimerTask;

class RefreshTask extends TimerTask {
	final LocationShopController controller;
	
	RefreshTask(LocationShopController controller) {
		super();
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.closeSelf();
		controller.refreshTimer.cancel();
	}
}
