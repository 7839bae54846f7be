/*
 * Back-button handler for the my-shop screen that closes MyShopController through closeSelf.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.view.View;

class MyShopBackListener implements View.OnClickListener {
	private final MyShopController controller;

	MyShopBackListener(MyShopController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.closeSelf();
	}
}
