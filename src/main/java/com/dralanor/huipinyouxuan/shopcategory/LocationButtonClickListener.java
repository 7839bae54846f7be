/*
 * Click listener that keeps the home screen controller given at construction and ignores the
 * clicked view. Any view it is set on opens the same location page.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

/**
 * Each click opens the location page through openLocationPage.
 */
class LocationButtonClickListener implements View.OnClickListener {
	
	final ShopRecommendationAndCategoryController controller;
	
	LocationButtonClickListener (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openLocationPage ();
	}

}
