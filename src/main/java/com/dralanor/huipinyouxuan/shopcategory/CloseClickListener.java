/*
 * Turns a click on its view into closeSelf on the detail controller given at construction, with no
 * other work.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	CloseClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		// this is the 'back' button
		detailController.closeSelf ();
	}

}
