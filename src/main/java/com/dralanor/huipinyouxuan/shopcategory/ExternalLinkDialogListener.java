/*
 * Confirm-dialog callback that, for button 1 only, opens the controller's downloadUrl through an
 * ACTION_VIEW intent started from the controller; other buttons do nothing.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.content.Intent;
import android.net.Uri;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;

class ExternalLinkDialogListener implements DialogClickListener {
	
	final ShopRecommendationAndCategoryController controller;
	
	ExternalLinkDialogListener (ShopRecommendationAndCategoryController controller) {
		this.controller = controller;
	}

	@Override
	public void onDialogButton(ConfirmDialog dialog, int btnOrder) {
		if (btnOrder == 1) { // ok button
			// The intent names no target package, so the system picks the app that handles the
			// URI.
			Uri uri = Uri.parse(controller.downloadUrl);  
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			controller.startActivity(intent);
		}
	}
}
