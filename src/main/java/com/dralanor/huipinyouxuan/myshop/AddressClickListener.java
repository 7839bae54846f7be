/*
 * Click handler that forwards a tap to MyShopController.openAddresses, which opens the address
 * screen.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.view.View;

class AddressClickListener implements View.OnClickListener {
	private final MyShopController controller;

	AddressClickListener(MyShopController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openAddresses();
	}
}
