/*
 * Click listener that closes the given agreement screen through its closeSelf whenever the bound
 * view is tapped.
 */
package com.dralanor.huipinyouxuan.login;

import android.view.View;

class AgreementBackClickListener implements View.OnClickListener {
	final AgreementController controller;

	AgreementBackClickListener(AgreementController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.closeSelf();
	}
}
