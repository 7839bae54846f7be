/*
 * Forwards a click on its view to the detail controller's buyNow, holding the controller it was
 * built with.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class BuyItNowClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	BuyItNowClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		detailController.buyNow ();
	}

}
