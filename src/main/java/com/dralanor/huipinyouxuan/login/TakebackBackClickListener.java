/*
 * Click listener that initViews binds to the password-reset screen's left navigation button; each
 * tap calls that screen's closeSelf, even while a code or reset request is pending.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

/*************************************************************************************************
 * @imports Android
 * 
 * 找回密码
 *************************************************************************************************/
class TakebackBackClickListener implements View.OnClickListener {
	final TakebackPasswordController controller;
	
	TakebackBackClickListener(TakebackPasswordController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.closeSelf();
	}
}
