/*
 * Click handler that forwards a tap on the order-forms row to MyShopController.openOrderForms,
 * which opens the order list.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.view.View;

class OrderFormsClickListener implements View.OnClickListener {
	private final MyShopController controller;

	OrderFormsClickListener(MyShopController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openOrderForms();
	}
}
