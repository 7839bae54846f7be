/*
 * Click listener that starts validation and login by calling submitLogin on the given login
 * screen.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

class LoginSubmitClickListener implements View.OnClickListener {
	final LoginController controller;

	LoginSubmitClickListener(LoginController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.submitLogin();
	}
}
