/*
 * Click handler for the editor's save button that calls submitAddress, which validates the form
 * before anything is sent.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.View;

class SaveAddressListener implements View.OnClickListener
{
	private final NewAddressController controller;

	SaveAddressListener(NewAddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		controller.submitAddress();
	}
}
