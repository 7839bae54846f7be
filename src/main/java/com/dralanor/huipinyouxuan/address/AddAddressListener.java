/*
 * Click handler that clears the shared address being edited, then opens the address editor, so the
 * editor starts with an empty form.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.View;

class AddAddressListener implements View.OnClickListener
{
	private final AddressController controller;

	AddAddressListener(AddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		NewAddressController.setEditingAddress(null);
		controller.openActivity(NewAddressController.class);
	}
}
