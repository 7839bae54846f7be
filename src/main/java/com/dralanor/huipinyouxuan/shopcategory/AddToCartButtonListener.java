/*
 * Forwards a click on its view to the detail controller's addToCart, holding the controller it was
 * built with.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class AddToCartButtonListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	AddToCartButtonListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		detailController.addToCart ();
	}

}
