package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

/**
 * Each click opens the quantity picker through showCountPicker.
 */
class ShareClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	ShareClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		detailController.showCountPicker ();
	}

}
