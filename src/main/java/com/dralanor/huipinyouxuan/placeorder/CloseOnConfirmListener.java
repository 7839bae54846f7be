package com.dralanor.huipinyouxuan.placeorder;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;

class CloseOnConfirmListener
  implements DialogClickListener
{
    CloseOnConfirmListener(PlaceOrderController placeordercontroller)
    {
        super();
        controller = placeordercontroller;
    }

    @Override
    public void onDialogButton(ConfirmDialog confirmdialog, int i)
    {
        controller.closeSelf();
    }

    final PlaceOrderController controller;
}
