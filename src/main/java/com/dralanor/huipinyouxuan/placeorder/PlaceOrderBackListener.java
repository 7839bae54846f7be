/*
 * Back-button handler for the order screen; a click closes the screen through its controller,
 * whether or not a request is pending.
 */
package com.dralanor.huipinyouxuan.placeorder;

import android.view.View;

class PlaceOrderBackListener implements View.OnClickListener {
	final PlaceOrderController controller;
	
	PlaceOrderBackListener(PlaceOrderController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onClick(View v) {
		controller.closeSelf();		
	}
};
