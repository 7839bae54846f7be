/*
 * Zone dialog handler that applies the chosen zone through setZone only when it differs from the
 * button's current text, so picking the same zone again keeps the detail cells already entered.
 */
package com.dralanor.huipinyouxuan.address;

import android.content.DialogInterface;

class ZoneItemListener implements DialogInterface.OnClickListener
{
	private final NewAddressController controller;
	private final String[] zones;

	ZoneItemListener(NewAddressController controller, String[] zones)
	{
		this.controller = controller;
		this.zones = zones;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(!controller.zoneButton.getText().toString().equals(zones[which]))
		{
			controller.setZone(zones[which]);
		}
	}
}
