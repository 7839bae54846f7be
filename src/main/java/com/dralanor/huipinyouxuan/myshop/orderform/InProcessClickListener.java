/*
 * Selects the in-process tab of the order screen. It mirrors the finished tab's listener: it gives
 * this button the selected drawable, resets the other one, and shows the in-process list in place
 * of the finished list.
 */
package com.dralanor.huipinyouxuan.myshop.orderform;

import android.view.View;

import com.dralanor.huipinyouxuan.R;

class InProcessClickListener implements View.OnClickListener
{

    InProcessClickListener(OrderFormsController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onClick(View view)
    {
    	controller.inProcessButton.setBackgroundDrawable(controller.getResources().getDrawable(R.drawable.button_205_selected));
    	controller.finishedButton.setBackgroundDrawable(controller.getResources().getDrawable(R.drawable.button_205));
        controller.inProcessList.setVisibility(View.VISIBLE);
        controller.finishedList.setVisibility(View.INVISIBLE);
    }

    final OrderFormsController controller;
}
