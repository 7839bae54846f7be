package com.dralanor.huipinyouxuan.placeorder;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;

/**
 * Button handler for the order screen's items-changed warning; any button closes the order screen,
 * since buttonIndex is ignored.
 */
class PlaceOrderDialogCallback implements DialogClickListener {
	
	final PlaceOrderController controller;
	
	PlaceOrderDialogCallback(PlaceOrderController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onDialogButton(ConfirmDialog container, int buttonIndex) {
		controller.closeSelf();
	}
};
