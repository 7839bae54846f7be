/*
 * Click handler for the editor's delete button that calls deleteAddress; it is wired only when an
 * existing address is being edited.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.View;

class DeleteAddressListener implements View.OnClickListener
{
	private final NewAddressController controller;

	DeleteAddressListener(NewAddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		controller.deleteAddress();
	}
}
