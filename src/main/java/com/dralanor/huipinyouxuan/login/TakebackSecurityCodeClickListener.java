/*
 * Click listener for the get-code button that calls requestSecurityCode on the password-reset
 * screen; the number used there comes from the static value set through setPhoneNumber, not from
 * an input field.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

/*************************************************************************************************
 * @imports Android
 * 
 * 找回密码
 *************************************************************************************************/
class TakebackSecurityCodeClickListener implements View.OnClickListener {
	final TakebackPasswordController controller;
	
	TakebackSecurityCodeClickListener(TakebackPasswordController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.requestSecurityCode();
	}
}
