/*
 * Opens the item detail screen for a tapped cart cell. Before opening it, the listener stashes the
 * item in slot 0, the cart screen's shop version in slot 1 and its goods version in slot 2, each
 * read at tap time.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;

import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.shopcategory.ShopItemDetailController;

class CartItemClickListener
  implements android.view.View.OnClickListener
{

    CartItemClickListener(ShopCartAdapter adapter, GoodsItemView item)
    {
        super();
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view)
    {
        ShopItemDetailController.stashData(item, 0);
        ShopItemDetailController.stashData(Long.valueOf(adapter.cartController.getShopVersion()), 1);
        ShopItemDetailController.stashData(Long.valueOf(adapter.cartController.getGoodsVersion()), 2);
        adapter.cartController.openActivity(ShopItemDetailController.class);
    }

    final ShopCartAdapter adapter;
    private final GoodsItemView item;
}
