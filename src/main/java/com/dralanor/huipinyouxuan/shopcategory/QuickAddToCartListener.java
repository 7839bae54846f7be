/*
 * Forwards a click to the adapter's addOneToCart, casting the view to Button, so it fits only
 * Button views.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;
import android.widget.Button;

class QuickAddToCartListener implements View.OnClickListener {
	
	final ShopItemListAdapter adapter;
	
	QuickAddToCartListener (ShopItemListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		this.adapter.addOneToCart ((Button) v);
	}

}
