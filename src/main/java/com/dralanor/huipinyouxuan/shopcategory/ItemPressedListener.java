/*
 * Forwards a click to the adapter's openItemDetail, casting the view to Button, so it fits only
 * Button views.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;
import android.widget.Button;

class ItemPressedListener implements View.OnClickListener {
	
	final ShopItemListAdapter adapter;
	
	ItemPressedListener (ShopItemListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		this.adapter.openItemDetail ((Button)v);
	}
}
