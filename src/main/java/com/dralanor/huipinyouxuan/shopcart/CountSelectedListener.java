/*
 * Applies a count picked in the dialog to the cart item tagged on the count button, then saves the
 * cart and rebuilds the list.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.content.DialogInterface;
import android.widget.Button;

import com.dralanor.huipinyouxuan.GoodsItemView;

class CountSelectedListener
  implements android.content.DialogInterface.OnClickListener
{

    CountSelectedListener(CountPickerClickListener parent, Button countButton)
    {
        super();
        this.parent = parent;
        this.countButton = countButton;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        GoodsItemView item = (GoodsItemView)countButton.getTag();
        // which is a zero-based dialog index: picking the third entry gives 2, so the count
        // becomes 3; re-picking the current count changes nothing.
        if(item.getCount() != which + 1)
        {
            item.setCount(which + 1);
            ShopCartController.saveCart();
            parent.adapter.clearViewCache();
        }
    }

    final CountPickerClickListener parent;
    private final Button countButton;
}
