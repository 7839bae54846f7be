/*
 * Touch handler for the editor's background: on touch-down it hides the keyboard first, since
 * hideKeyboard needs the focused view's window token, then clears focus; it returns false so the
 * touch is not consumed.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.MotionEvent;
import android.view.View;

class BackgroundTouchListener implements View.OnTouchListener
{
	private final NewAddressController controller;

	BackgroundTouchListener(NewAddressController controller)
	{
		this.controller = controller;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			this.controller.hideKeyboard();
			if(this.controller.getCurrentFocus() != null)
			{
				this.controller.getCurrentFocus().clearFocus();
			}
		}
		return false;
	}
}
