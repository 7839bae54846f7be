/*
 * Click listener for the done button that calls submitNewPassword on the password-reset screen,
 * which skips taps while a request is pending and otherwise checks code and password first.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

/*************************************************************************************************
 * @imports Android
 * 
 * 找回密码
 *************************************************************************************************/
class TakebackDoneClickListener implements View.OnClickListener {
	final TakebackPasswordController controller;
	
	TakebackDoneClickListener(TakebackPasswordController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.submitNewPassword();
	}
}
