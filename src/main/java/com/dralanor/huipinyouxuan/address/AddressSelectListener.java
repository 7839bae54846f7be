package com.dralanor.huipinyouxuan.address;

import android.view.View;

class AddressSelectListener implements View.OnClickListener
{
	private final AddressController controller;

	AddressSelectListener(AddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onClick(View v)
	{
		this.controller.editAddress((Integer)v.getTag());
	}
}
