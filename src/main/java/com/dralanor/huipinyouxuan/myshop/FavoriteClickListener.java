/*
 * Click handler that forwards a tap on the favorites row to MyShopController.openFavorites, which
 * opens the favorites list.
 */
package com.dralanor.huipinyouxuan.myshop;

import android.view.View;

class FavoriteClickListener implements View.OnClickListener {
	private final MyShopController controller;

	FavoriteClickListener(MyShopController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openFavorites();
	}
}
