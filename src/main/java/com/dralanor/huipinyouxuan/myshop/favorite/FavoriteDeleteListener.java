/*
 * Delete-button handler for a favorite row: it takes the item from the button tag, removes it by
 * id and saves the file, then redraws the list.
 */
package com.dralanor.huipinyouxuan.myshop.favorite;

import android.view.View;

import com.dralanor.huipinyouxuan.GoodsItemView;

class FavoriteDeleteListener implements View.OnClickListener {
	private final FavoriteAdapter adapter;
	
	FavoriteDeleteListener(FavoriteAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v) {
		GoodsItemView item = (GoodsItemView)v.getTag();
		FavoriteController.removeFavorite(item, true);
		adapter.notifyDataSetChanged();
	}
}
