/*
 * Row click handler that opens the item detail screen after stashing the item and the controller's
 * current shop and goods versions in slots 0, 1 and 2 of ShopItemDetailController.
 */
package com.dralanor.huipinyouxuan.myshop.favorite;

import android.view.View;

import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.shopcategory.ShopItemDetailController;

class FavoriteItemClickListener implements View.OnClickListener {
	private final FavoriteAdapter  adapter;
	private final GoodsItemView item;

	FavoriteItemClickListener(FavoriteAdapter adapter,
			GoodsItemView item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		ShopItemDetailController.stashData(item, 0);
		ShopItemDetailController.stashData(adapter.controller.getShopVersion() , 1);
		ShopItemDetailController.stashData(adapter.controller.getGoodsVersion() , 2);
		// The stashing comes first so the detail screen finds its data ready when it starts.
		adapter.controller.openActivity(ShopItemDetailController.class);
	}
}
