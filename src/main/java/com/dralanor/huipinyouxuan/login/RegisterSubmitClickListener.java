/*
 * Click listener for the register button that calls submitRegistration on the registration screen,
 * which ignores the tap while a request is pending and otherwise validates all inputs.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

/*************************************************************************************************
 * @imports Android
 * 
 * 注册
 *************************************************************************************************/
class RegisterSubmitClickListener implements View.OnClickListener {
	final RegisterController controller;
	
	RegisterSubmitClickListener(RegisterController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.submitRegistration();
	}
}
