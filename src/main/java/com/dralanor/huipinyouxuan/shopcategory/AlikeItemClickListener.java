/*
 * Forwards a click to the detail controller's handleAlikeItemClick, casting the clicked view to
 * Button, so it may only be attached to Buttons.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;
import android.widget.Button;

class AlikeItemClickListener implements View.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	AlikeItemClickListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

	@Override
	public void onClick(View v) {
		detailController.handleAlikeItemClick ((Button) v);
	}

}
