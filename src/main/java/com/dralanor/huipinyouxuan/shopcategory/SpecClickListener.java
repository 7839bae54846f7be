package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;
import android.widget.Button;

class SpecClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	SpecClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		// The clicked view must be a Button. It is handed to handleAlikeItemClick.
		detailController.handleAlikeItemClick ((Button) v);
	}

}
