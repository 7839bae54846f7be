/*
 * Forwards checkout button presses to the cart controller, which either starts the version and
 * stock checks or opens login.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

class CheckoutClickListener
  implements android.view.View.OnClickListener
{

    CheckoutClickListener(ShopCartController controller)
    {
        super();
        cartController = controller;
    }

    @Override
    public void onClick(View view)
    {
        cartController.onCheckoutClicked();
    }

    final ShopCartController cartController;
}
