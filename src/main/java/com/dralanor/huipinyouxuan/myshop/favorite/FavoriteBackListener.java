/*
 * Back-button handler for the favorites screen that closes FavoriteController through closeSelf.
 */
package com.dralanor.huipinyouxuan.myshop.favorite;

import android.view.View;

class FavoriteBackListener implements View.OnClickListener {
	private final FavoriteController controller;

	FavoriteBackListener(FavoriteController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.closeSelf();
	}
}
