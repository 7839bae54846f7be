/*
 * Forwards a click on the search button to the controller's openSearch, keeping the controller
 * given at construction.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class SearchButtonClickListener implements View.OnClickListener {
	
	final ShopRecommendationAndCategoryController controller;
	
	SearchButtonClickListener (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openSearch ();
	}
}
