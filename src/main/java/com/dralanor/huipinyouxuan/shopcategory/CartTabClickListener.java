/*
 * Handles the cart tab: it marks tab 1 as current, swaps the two tab backgrounds and opens the
 * cart screen.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

class CartTabClickListener implements View.OnClickListener {
	
	final ShopRecommendationAndCategoryController controller;
	
	CartTabClickListener (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
		
        // Returns at once while the controller reports a navigation in progress, so rapid taps
        // neither change tabs nor open the cart twice.
        if (controller.isNavigating ()) {
        	return;
        }

		controller.tabIndex = 1;
		controller.recommendationTabView.setBackgroundDrawable (controller.getResources().getDrawable(R.drawable.recommendation_tab));
		controller.cartTabView.setBackgroundDrawable (controller.getResources().getDrawable(R.drawable.cart_button_selected));
        controller.openActivity (ShopCartController.class);
	}

}
