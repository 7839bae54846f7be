/*
 * Closes the order screen when the back button is tapped, by calling the controller's closeSelf.
 */
package com.dralanor.huipinyouxuan.myshop.orderform;

import android.view.View;

class BackClickListener implements View.OnClickListener
{

    BackClickListener(OrderFormsController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onClick(View view)
    {
        controller.closeSelf();
    }

    final OrderFormsController controller;
}
