/*
 * Handles the my-shop tab: during a navigation it does nothing; otherwise it marks tab 2, swaps
 * the tab backgrounds and opens my shop, or the login screen when no one is logged in.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.myshop.MyShopController;

class MyShopTabClickListener implements View.OnClickListener {
	
	final ShopRecommendationAndCategoryController controller;
	
	MyShopTabClickListener (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {
        if (controller.isNavigating ()) {
        	return;
        }

		controller.tabIndex = 2;
		controller.recommendationTabView.setBackgroundDrawable(controller.getResources().getDrawable(R.drawable.recommendation_tab));
		controller.myShopTabView.setBackgroundDrawable(controller.getResources().getDrawable(R.drawable.myshop_tab_selected));

		if (LoginSessionManager.getInstance().isLoggedIn()) {
	        controller.openActivity(MyShopController.class);
		}
		else { // not logged in
			// The flag is set to true before opening login here; the favorite path in the detail
			// presenter sets it to false instead.
			LoginController.setNavigateToMyShop (true);
			controller.openActivity (LoginController.class);
		}
	}

}
