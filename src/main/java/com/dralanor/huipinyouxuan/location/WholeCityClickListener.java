/*
 * Click handler for the whole city button; it fits the map to the box enclosing every shop zone.
 */
package com.dralanor.huipinyouxuan.location;

import android.view.View;
import android.view.View.OnClickListener;

class WholeCityClickListener implements OnClickListener{
	final LocationShopController controller;
	
	WholeCityClickListener(LocationShopController controller){
		this.controller = controller;
	}
	
	@Override
	public void onClick(View view) {
		controller.showWholeCity();
	}

}
