/*
 * Click handler that reads the clicked view's tag, which must hold an Integer, and passes it to
 * editAddress on the address controller.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.View;

class AddressEditListener implements View.OnClickListener
{
	private final AddressController controller;

	AddressEditListener(AddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		this.controller.editAddress((Integer)v.getTag());
	}
}
