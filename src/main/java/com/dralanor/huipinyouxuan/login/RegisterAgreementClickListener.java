/*
 * Click listener on the registration screen's agreement text. It opens AgreementController through
 * the screen's openActivity, so the user can read the agreement before ticking the checkbox that
 * submitRegistration requires.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

/*************************************************************************************************
 * @imports Android
 * 
 * 注册
 *************************************************************************************************/
class RegisterAgreementClickListener implements View.OnClickListener {
	final RegisterController controller;
	
	RegisterAgreementClickListener(RegisterController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openActivity(AgreementController.class);
	}
}
