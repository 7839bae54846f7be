/*
 * Click handler for the checkbox in a marker's info window; it passes the clicked button to
 * handleShopSelection, which decides whether to apply the pending shop.
 */
package com.dralanor.huipinyouxuan.location;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

class ShopCheckboxClickListener implements OnClickListener{
	final LocationShopController controller;
	
	ShopCheckboxClickListener(LocationShopController controller){
		this.controller = controller;
	}
	
	@Override
	public void onClick(View view) {
		controller.handleShopSelection((Button)view);
	}

}
