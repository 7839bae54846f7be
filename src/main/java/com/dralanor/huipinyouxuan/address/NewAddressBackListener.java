/*
 * Click handler for the editor's navigation button that closes the address editor through
 * closeSelf.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.View;

class NewAddressBackListener implements View.OnClickListener
{
	private final NewAddressController controller;

	NewAddressBackListener(NewAddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		controller.closeSelf();
	}
}
