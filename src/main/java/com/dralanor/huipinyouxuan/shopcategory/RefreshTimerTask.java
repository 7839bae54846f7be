package com.dralanor.huipinyouxuan.shopcategory;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {
	
	final ShopRecommendationAndCategoryController controller;
	
	RefreshTimerTask (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		// This runs on the timer thread, so the work is handed to timerHandler as message 0.
		controller.timerHandler.sendEmptyMessage(0);
	}
}
