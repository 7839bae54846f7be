package com.dralanor.huipinyouxuan.placeorder;

import android.view.View;

/**
 * Handler for the order screen's pay button; each click starts the checks and requests in
 * PlaceOrderController.submitOrder.
 */
class SubmitOrderListener implements View.OnClickListener {
	
	final PlaceOrderController controller;
	
	/** 内部类实例与外部类实例的绑定关系 */
	SubmitOrderListener(PlaceOrderController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onClick(View v) {
		controller.submitOrder();
	}
};
