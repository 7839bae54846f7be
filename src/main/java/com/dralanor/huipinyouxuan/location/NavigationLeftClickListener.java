/*
 * Click handler for the navigation bar's left button; it closes the map screen through the
 * controller's closeSelf.
 */
package com.dralanor.huipinyouxuan.location;

import android.view.View;
import android.view.View.OnClickListener;

class NavigationLeftClickListener implements OnClickListener {
	final LocationShopController controller;
	
	NavigationLeftClickListener(LocationShopController controller){
		this.controller = controller;
	}
	
	@Override
	public void onClick(View view) {
		controller.closeSelf();
	}

}
