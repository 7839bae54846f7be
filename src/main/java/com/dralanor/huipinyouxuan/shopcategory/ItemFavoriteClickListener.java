/*
 * Forwards a click on the favorite button to the presenter's onFavoriteClick, which checks login
 * and toggles the favorite.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class ItemFavoriteClickListener implements View.OnClickListener {
	
	final ShopItemDetailPresenter presenter;
	
	ItemFavoriteClickListener (ShopItemDetailPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onClick(View v) {
		presenter.onFavoriteClick();
	}
	
}
