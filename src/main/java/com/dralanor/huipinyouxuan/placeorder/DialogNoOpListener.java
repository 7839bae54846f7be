package com.dralanor.huipinyouxuan.placeorder;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;

class DialogNoOpListener
  implements DialogClickListener
{
    DialogNoOpListener(PlaceOrderController placeordercontroller)
    {
        super();
        controller = placeordercontroller;
    }

    @Override
    public void onDialogButton(ConfirmDialog confirmdialog, int i)
    {
    }

    final PlaceOrderController controller;
}
