/*
 * Selects the finished tab of the order screen. It gives the finished button the selected drawable
 * and resets the in-process button. It then swaps which of the two order lists is shown.
 */
package com.dralanor.huipinyouxuan.myshop.orderform;

import android.view.View;

import com.dralanor.huipinyouxuan.R;

class FinishedClickListener implements View.OnClickListener
{

    FinishedClickListener(OrderFormsController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onClick(View view)
    {
    	controller.inProcessButton.setBackgroundDrawable(controller.getResources().getDrawable(R.drawable.button_205));
    	controller.finishedButton.setBackgroundDrawable(controller.getResources().getDrawable(R.drawable.button_205_selected));
        // INVISIBLE hides the list but keeps its layout space, so both lists can share one area of
        // the screen.
        controller.inProcessList.setVisibility(View.INVISIBLE);
        controller.finishedList.setVisibility(View.VISIBLE);
    }

    final OrderFormsController controller;
}
