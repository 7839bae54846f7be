/*
 * Turns each click into one increaseCount call on the ShopItemDetailController passed to the
 * constructor, ignoring which view was clicked and keeping no state of its own.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class IncreaseCountClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	IncreaseCountClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		
		// this is the '+' button
		detailController.increaseCount();
	}

}
