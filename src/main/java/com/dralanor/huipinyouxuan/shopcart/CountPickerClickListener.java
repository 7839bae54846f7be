/*
 * Opens a list dialog offering counts 1 to 99 for the cart entry whose count button was pressed,
 * and hands the choice to CountSelectedListener.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.view.View;
import android.widget.Button;

class CountPickerClickListener
  implements android.view.View.OnClickListener
{

    CountPickerClickListener(ShopCartAdapter adapter, Button countButton)
    {
        super();
        this.adapter = adapter;
        this.countButton = countButton;
    }

    @Override
    public void onClick(View view)
    {
        // The entry at index i shows i + 1, so index 0 is "1" and index 98 is "99", matching how
        // the choice is turned back into a count.
        String counts[] = new String[99];
        for(int i = 1; i <= 99; i++)
            counts[i - 1] = Integer.valueOf(i).toString();

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(adapter.cartController);
        builder.setItems(counts, new CountSelectedListener(this, countButton));
        builder.create().show();
    }

    final ShopCartAdapter adapter;
    private final Button countButton;
}
