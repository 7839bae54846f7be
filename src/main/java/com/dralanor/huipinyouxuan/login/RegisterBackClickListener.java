/*
 * Click listener that initViews binds to the registration screen's left navigation button; each
 * tap calls that screen's closeSelf, even while a request is pending.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

/*************************************************************************************************
 * @imports Android
 * 
 * 注册
 *************************************************************************************************/
class RegisterBackClickListener implements View.OnClickListener {
	final RegisterController controller;
	
	RegisterBackClickListener(RegisterController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.closeSelf();
	}
}
