/*
 * Click handler for the logout button that calls MyShopController.logout, which may ask for
 * confirmation first.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {
	private final MyShopController controller;

	LogoutClickListener(MyShopController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.logout();
	}
}
