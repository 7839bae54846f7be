/*
 * Dialog button callback that closes the order screen through closeSelf. The which argument is
 * ignored, so every button it is attached to closes the screen.
 */
package com.dralanor.huipinyouxuan.placeorder;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;

class CloseOnConfirmListener
  implements DialogClickListener
{
    CloseOnConfirmListener(PlaceOrderController controller)
    {
        super();
        this.controller = controller;
    }

    @Override
    public void onDialogButton(ConfirmDialog dialog, int which)
    {
        controller.closeSelf();
    }

    final PlaceOrderController controller;
}
