package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

class CheckoutClickListener
  implements android.view.View.OnClickListener
{

    CheckoutClickListener(ShopCartController shopcartcontroller)
    {
        super();
        cartController = shopcartcontroller;
    }

    @Override
    public void onClick(View view)
    {
        cartController.onCheckoutClicked();
    }

    final ShopCartController cartController;
}
