/*
 * Timer task that closes the address screen through closeSelf and then cancels the controller's
 * shared hideTimer, so that timer runs no further tasks.
 */
package com.dralanor.huipinyouxuan.address;

import java.util.TimerTask;

class AddressHideTask extends TimerTask
{
	private final AddressController controller;

	AddressHideTask(AddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public void run()
	{
		this.controller.closeSelf();
		this.controller.hideTimer.cancel();
	}
}
