package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

class EditClickListener
  implements android.view.View.OnClickListener
{

    EditClickListener(ShopCartController shopcartcontroller)
    {
        super();
        cartController = shopcartcontroller;
    }

    @Override
    public void onClick(View view)
    {
        cartController.toggleEditMode();
    }

    final ShopCartController cartController;
}
