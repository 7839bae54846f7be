/*
 * Handles the cart-clearing confirmation: button 1 empties the cart and applies the pending shop,
 * then falls through so both buttons clear pendingShopName; other indexes do nothing.
 */
package com.dralanor.huipinyouxuan.location;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

class ShopDialogListener implements DialogClickListener{
	final LocationShopController controller;
	
	ShopDialogListener(LocationShopController controller){
		this.controller = controller;
	}
	
	@Override
	public void onDialogButton(ConfirmDialog dialog, int buttonIndex) {
		switch(buttonIndex){
		case 1:
			ShopCartController.clearCart();
			controller.applySelectedShop();
			//继续执行，同样清除待选商家
		case 0:
			controller.pendingShopName = null;
			break;
		}
	}
}
