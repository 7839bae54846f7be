package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;
import android.widget.Button;

class CountPickerClickListener
  implements android.view.View.OnClickListener
{

    CountPickerClickListener(ShopCartAdapter shopcartadapter, Button button)
    {
        super();
        adapter = shopcartadapter;
        countButton = button;
    }

    @Override
    public void onClick(View view)
    {
        String as[] = new String[99];
        for(int i = 1; i <= 99; i++)
            as[i - 1] = Integer.valueOf(i).toString();

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(adapter.cartController);
        builder.setItems(as, new CountSelectedListener(this, countButton));
        builder.create().show();
    }

    final ShopCartAdapter adapter;
    private final Button countButton;
}
