/*
 * Closes the cart screen when the navigation back button is pressed, by calling the controller's
 * closeSelf.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

class BackClickListener
  implements android.view.View.OnClickListener
{
    BackClickListener(ShopCartController controller)
    {
        super();
        cartController = controller;
    }

    @Override
    public void onClick(View view)
    {
        cartController.closeSelf();
    }

    final ShopCartController cartController;
}
