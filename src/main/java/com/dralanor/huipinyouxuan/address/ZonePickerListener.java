/*
 * Click handler for the zone button that opens the zone choice dialog through showZonePicker.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.View;

class ZonePickerListener implements View.OnClickListener
{
	private final NewAddressController controller;

	ZonePickerListener(NewAddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		controller.showZonePicker();
	}
}
