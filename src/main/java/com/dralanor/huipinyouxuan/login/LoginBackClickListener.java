/*
 * Click listener that closes the given login screen through its closeSelf whenever the bound view
 * is clicked.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

class LoginBackClickListener implements View.OnClickListener {
	final LoginController controller;

	LoginBackClickListener(LoginController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.closeSelf();
	}
}
