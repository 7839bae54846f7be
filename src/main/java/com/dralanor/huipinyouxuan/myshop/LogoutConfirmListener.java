/*
 * Handles the dialog raised by MyShopController.logout; only the confirming button ends the
 * session, through LoginSessionManager with the controller passed in.
 */
package com.dralanor.huipinyouxuan.myshop;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;
import com.dralanor.huipinyouxuan.LoginSessionManager;

class LogoutConfirmListener implements DialogClickListener {
	private final MyShopController controller;

	LogoutConfirmListener(MyShopController controller) {
		this.controller = controller;
	}

	@Override
	public void onDialogButton(ConfirmDialog dialog, int which) {
		// button 1 is the confirming one
		if (which == 1) {
			// Index 0, the first label in the button array, falls through here and leaves the user
			// logged in.
			LoginSessionManager.getInstance().logout(controller);
		}
	}
}
