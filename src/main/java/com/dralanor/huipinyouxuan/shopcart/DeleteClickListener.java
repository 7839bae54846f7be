/*
 * Removes the cart item tagged on the pressed delete button, which also rewrites the cart file,
 * then rebuilds every list cell.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

import com.dralanor.huipinyouxuan.GoodsItemView;

class DeleteClickListener
  implements android.view.View.OnClickListener
{

    DeleteClickListener(ShopCartAdapter adapter)
    {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view)
    {
        GoodsItemView item = (GoodsItemView)view.getTag();
        ShopCartController.removeCartItem(item);
        adapter.clearViewCache();
    }

    final ShopCartAdapter adapter;
}
