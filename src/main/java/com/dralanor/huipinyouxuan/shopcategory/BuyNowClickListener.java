package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

/**
 * Bound to the minus button. Each click calls decreaseCount on the detail controller.
 */
class BuyNowClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	BuyNowClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		// this is the '-' button
		detailController.decreaseCount();
	}

}
