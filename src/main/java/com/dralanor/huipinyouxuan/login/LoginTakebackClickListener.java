/*
 * Click listener that calls openTakebackPassword on the given login screen, which checks the phone
 * number before opening.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

class LoginTakebackClickListener implements View.OnClickListener {
	final LoginController controller;

	LoginTakebackClickListener(LoginController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openTakebackPassword();
	}
}
