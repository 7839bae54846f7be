/*
 * Click handler for the user position button; it recentres the map on the latest fix through
 * moveToUserLocation.
 */
package com.dralanor.huipinyouxuan.location;

import android.view.View;
import android.view.View.OnClickListener;

class UserPositionClickListener implements OnClickListener{
	final LocationShopController controller;
	
	UserPositionClickListener(LocationShopController controller){
		this.controller = controller;
	}
	
	@Override
	public void onClick(View view) {
		controller.moveToUserLocation();
	}

}
