/*
 * Opens the category whose index is the clicked view's Integer tag, passing -1 as the second
 * index; the tag must be an Integer.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class TagClickListener implements View.OnClickListener {
	
	final ShopRecommendationAndCategoryController controller;
	
	TagClickListener (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		controller.openCategory (((Integer)(v.getTag())).intValue(), -1);
	}
	
}
