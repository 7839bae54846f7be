/*
 * Click listener that opens the registration screen by calling openRegister on the given login
 * screen.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

class LoginRegisterClickListener implements View.OnClickListener {
	final LoginController controller;

	LoginRegisterClickListener(LoginController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openRegister();
	}
}
