/*
 * Opens the pay-type screen from the hint row shown while no payment type is chosen, unless a
 * server request is pending.
 */
package com.dralanor.huipinyouxuan.placeorder;

import android.view.View;

class OpenPayTypeHintListener implements View.OnClickListener {
	
	final PlaceOrderController controller;

	OpenPayTypeHintListener(PlaceOrderController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		if (controller.requestHelper.getPendingRequest() == -1) {
			controller.openActivity(ChoosePayTypeController.class);
		}				
	}
};
