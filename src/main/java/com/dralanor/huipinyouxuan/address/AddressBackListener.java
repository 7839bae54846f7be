/*
 * Click handler for the list screen's back button that asks the address list controller to close
 * its own screen.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.View;

class AddressBackListener implements View.OnClickListener
{
	private final AddressController controller;

	AddressBackListener(AddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		this.controller.closeSelf();
	}
}
