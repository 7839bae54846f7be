package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

/**
 * When returnToCart returns true the click ends there. Only a false result opens the cart screen.
 */
class OpenCartClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	OpenCartClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
    	// this is the 'cart' button.
    	if (ShopCartController.returnToCart (detailController)) {
    		return;
    	}
    	
    	detailController.openActivity (ShopCartController.class);
	}

}
