/*
 * Click handler for an option cell: it takes the option array that rebuildDetailFields stored as
 * the button's tag and shows it as a choice dialog whose pick OptionItemListener writes onto the
 * button.
 */
package com.dralanor.huipinyouxuan.address;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

class OptionsListener implements View.OnClickListener
{
	private final NewAddressController controller;
	private final Button button;

	OptionsListener(NewAddressController controller, Button button)
	{
		this.controller = controller;
		this.button = button;
	}

	@Override
	public void onClick(View v)
	{
		String[] items = (String[])v.getTag();		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.controller);
		builder.setItems(items, new OptionItemListener(this, button, items));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
