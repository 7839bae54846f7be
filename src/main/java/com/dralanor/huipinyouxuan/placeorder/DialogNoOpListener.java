/*
 * Dialog button listener that does nothing on any press; it only holds the order controller passed
 * in.
 */
package com.dralanor.huipinyouxuan.placeorder;

import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;

class DialogNoOpListener
  implements DialogClickListener
{
    DialogNoOpListener(PlaceOrderController controller)
    {
        super();
        this.controller = controller;
    }

    @Override
    public void onDialogButton(ConfirmDialog dialog, int which)
    {
    }

    final PlaceOrderController controller;
}
