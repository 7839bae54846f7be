/*
 * Click listener that keeps the item detail controller given at construction and ignores the
 * clicked view. Any view it is set on opens the same picker.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

/**
 * Each click opens the quantity picker through showCountPicker.
 */
class CountPickerClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	CountPickerClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		detailController.showCountPicker ();
	}

}
