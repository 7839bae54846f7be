package com.dralanor.huipinyouxuan.address;

import java.util.TimerTask;

class AddressRefreshTask extends TimerTask
{
	private final AddressController controller;

	AddressRefreshTask(AddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void run()
	{
		this.controller.closeSelf();
		this.controller.pollTimer.cancel();
	}
}
