package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

class BackClickListener
  implements android.view.View.OnClickListener
{
    BackClickListener(ShopCartController shopcartcontroller)
    {
        super();
        cartController = shopcartcontroller;
    }

    @Override
    public void onClick(View view)
    {
        cartController.closeSelf();
    }

    final ShopCartController cartController;
}
