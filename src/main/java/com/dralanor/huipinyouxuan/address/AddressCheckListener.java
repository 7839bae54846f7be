/*
 * Click handler that casts the clicked view to a CheckBox and passes it to the list controller, so
 * it must only be attached to check boxes.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.View;
import android.widget.CheckBox;

class AddressCheckListener implements View.OnClickListener
{
	private final AddressController controller;

	AddressCheckListener(AddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		this.controller.onCheckBoxSelected((CheckBox)v);
	}
}
