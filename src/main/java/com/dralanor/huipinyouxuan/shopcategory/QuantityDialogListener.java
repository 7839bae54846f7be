/*
 * Dialog list callback that writes the chosen quantity on the controller's count button, treating
 * the index as zero-based: picking entry which 2 shows 3.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.content.DialogInterface;

class QuantityDialogListener implements DialogInterface.OnClickListener {
	
	final ShopItemDetailController detailController;
	
	QuantityDialogListener (ShopItemDetailController controller) {
		this.detailController = controller;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Integer count = Integer.valueOf(which + 1);
        detailController.countButton.setText(count.toString());
    }
}
