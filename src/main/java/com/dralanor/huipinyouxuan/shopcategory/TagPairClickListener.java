/*
 * Opens a category pair decoded from the clicked view's Integer tag.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class TagPairClickListener implements View.OnClickListener {
	
	final ShopRecommendationAndCategoryController controller;
	
	TagPairClickListener (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	/**
	 * Example: tag 305 gives openCategory(3, 5) and tag 12 gives openCategory(0, 12).
	 */
	@Override
	public void onClick(View v) {
		// the tag packs both indices as first * 100 + second
		controller.openCategory (((Integer)(v.getTag())).intValue()/100, 
								 ((Integer)(v.getTag())).intValue()%100);
	}
}
