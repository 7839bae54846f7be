/*
 * Turns each click into one decreaseCount call on the ShopItemDetailController passed to the
 * constructor, ignoring which view was clicked and keeping no state of its own.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class DecreaseCountClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	DecreaseCountClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		// this is the '-' button
		detailController.decreaseCount();
	}

}
