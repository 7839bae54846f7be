/*
 * Click listener for the get-code button that calls requestSecurityCode on the registration
 * screen; that method validates the phone number and ignores the tap while a request is pending.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

/*************************************************************************************************
 * @imports Android
 * 
 * 注册
 *************************************************************************************************/
class RegisterSecurityCodeClickListener implements View.OnClickListener {
	final RegisterController controller;
	
	RegisterSecurityCodeClickListener(RegisterController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.requestSecurityCode();
	}
}
