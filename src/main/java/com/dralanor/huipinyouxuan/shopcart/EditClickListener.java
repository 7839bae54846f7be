/*
 * Forwards presses of the navigation edit button to the cart controller, which flips edit mode and
 * rebuilds the cart cells.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

class EditClickListener
  implements android.view.View.OnClickListener
{

    EditClickListener(ShopCartController controller)
    {
        super();
        cartController = controller;
    }

    @Override
    public void onClick(View view)
    {
        cartController.toggleEditMode();
    }

    final ShopCartController cartController;
}
