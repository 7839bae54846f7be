/*
 * Click handler for the favorites screen's right navigation button; it flips edit mode through
 * FavoriteController.toggleEditMode.
 */
package com.dralanor.huipinyouxuan.myshop.favorite;

import android.view.View;

class EditToggleListener implements View.OnClickListener {
	private final FavoriteController controller;

	EditToggleListener(FavoriteController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.toggleEditMode();
	}
}
