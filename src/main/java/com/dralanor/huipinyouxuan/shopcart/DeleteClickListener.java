package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

import com.dralanor.huipinyouxuan.GoodsItemView;

class DeleteClickListener
  implements android.view.View.OnClickListener
{

    DeleteClickListener(ShopCartAdapter shopcartadapter)
    {
        super();
        adapter = shopcartadapter;
    }

    @Override
    public void onClick(View view)
    {
        GoodsItemView goodsitemview = (GoodsItemView)view.getTag();
        ShopCartController.removeCartItem(goodsitemview);
        adapter.clearViewCache();
    }

    final ShopCartAdapter adapter;
}
