package com.dralanor.huipinyouxuan.shopcart;

import android.content.DialogInterface;
import android.widget.Button;

import com.dralanor.huipinyouxuan.GoodsItemView;

class CountSelectedListener
  implements android.content.DialogInterface.OnClickListener
{

    CountSelectedListener(CountPickerClickListener countpickerclicklistener, Button button)
    {
        super();
        parent = countpickerclicklistener;
        countButton = button;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        GoodsItemView goodsitemview = (GoodsItemView)countButton.getTag();
        if(goodsitemview.getCount() != i + 1)
        {
            goodsitemview.setCount(i + 1);
            ShopCartController.saveCart();
            parent.adapter.clearViewCache();
        }
    }

    final CountPickerClickListener parent;
    private final Button countButton;
}
