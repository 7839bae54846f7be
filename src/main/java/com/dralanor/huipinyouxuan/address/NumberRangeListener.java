/*
 * Click handler for a number cell: it reads the inclusive min and max from the button's tag, lists
 * every integer between them as text, and shows a dialog whose choice NumberItemListener writes
 * back to the button; e.g. a tag of {1, 3} gives the items "1", "2", "3".
 */
package com.dralanor.huipinyouxuan.address;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

class NumberRangeListener implements View.OnClickListener
{
	private final NewAddressController controller;
	private final Button button;

	NumberRangeListener(NewAddressController controller, Button button)
	{
		this.controller = controller;
		this.button = button;
	}

	@Override
	public void onClick(View v)
	{
		int start = ((Integer[])v.getTag())[0];
		int end = ((Integer[])v.getTag())[1];
		String[] items = new String[end-start+1];
		for(int i=start; i<=end; i++)
		{
			items[i-start] = ((Integer)i).toString();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this.controller);
		builder.setItems(items, new NumberItemListener(this, button, items));
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
