/*
 * Dialog item handler for an option cell that sets the cell's button text to the chosen option,
 * which collectDetailAddress then puts into the detail string.
 */
package com.dralanor.huipinyouxuan.address;

import android.content.DialogInterface;
import android.widget.Button;

class OptionItemListener implements DialogInterface.OnClickListener
{
	private final OptionsListener controller;
	private final Button button;
	private final String[] items;

	OptionItemListener(OptionsListener controller, Button button, String[] items)
	{
		this.controller = controller;
		this.button = button;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		button.setText(items[which]);
	}
}
