package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

/**
 * Every click closes the detail screen through closeSelf.
 */
class FavoriteClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	FavoriteClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		// this is the 'close' button
		detailController.closeSelf ();
	}

}
