/*
 * Timer job that, on each run on the timer's thread, sends empty message 0 to the controller's
 * timerHandler.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import java.util.TimerTask;

class BannerTimerTask extends TimerTask {
	
	final ShopRecommendationAndCategoryController controller;
	
	BannerTimerTask (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.timerHandler.sendEmptyMessage(0);
	}
}
