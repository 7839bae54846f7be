/*
 * Opens the address screen when the order screen's address row is tapped, but only while no server
 * request is pending (pending value -1).
 */
package com.dralanor.huipinyouxuan.placeorder;

import android.view.View;

import com.dralanor.huipinyouxuan.address.AddressController;

class OpenAddressListener implements View.OnClickListener {
	
	final PlaceOrderController controller;

	OpenAddressListener(PlaceOrderController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		if (controller.requestHelper.getPendingRequest() == -1) {
			controller.openActivity(AddressController.class);
		}				
	}
};
