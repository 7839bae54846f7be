/*
 * Click handler for the pay-type screen's back button; a click closes that screen through its
 * controller.
 */
package com.dralanor.huipinyouxuan.placeorder;

import android.view.View;

class ChoosePayTypeBackListener implements View.OnClickListener {
	
	final ChoosePayTypeController controller;
	
	ChoosePayTypeBackListener(ChoosePayTypeController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onClick(View v) { 
		controller.closeSelf();
	}
};
