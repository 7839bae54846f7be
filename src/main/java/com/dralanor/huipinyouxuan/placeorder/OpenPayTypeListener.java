/*
 * Opens the pay-type screen from the row that shows the current choice, unless a server request is
 * still pending.
 */
package com.dralanor.huipinyouxuan.placeorder;

import android.view.View;

class OpenPayTypeListener implements View.OnClickListener {
	
	final PlaceOrderController controller;

	OpenPayTypeListener(PlaceOrderController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		if (controller.requestHelper.getPendingRequest() == -1) {
			controller.openActivity(ChoosePayTypeController.class);
		}
	}
};
