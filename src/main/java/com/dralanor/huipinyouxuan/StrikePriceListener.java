package com.dralanor.huipinyouxuan;

import android.view.View;
import android.view.ViewTreeObserver;

import com.zentelin.AppUtils;

/**
 * Places the discount price beside or below the struck original price once sizes are known.
 */
class StrikePriceListener implements ViewTreeObserver.OnPreDrawListener
{
    final GoodsItemView item;
    
    StrikePriceListener (GoodsItemView item) { this.item = item; }

    @Override
    public boolean onPreDraw()
    {
        int x, y;
        
        item.discountPriceView.setVisibility (View.VISIBLE);
        
        // Runs once per bind; returning true lets the current draw go ahead.
        item.getViewTreeObserver().removeOnPreDrawListener (this);
        
        // Bottom-aligned with the original price, e.g. sizes[1] 100, original height 30, discount
        // height 40 gives y 90.
        if (item.layout.offsets[0] == 0 && item.layout.offsets[1] == 0)
        {
            x = item.layout.sizes[0];
            y = item.layout.sizes[1] + item.oriPriceView.getHeight() - item.discountPriceView.getHeight();
        }
        else if (item.layout.offsets[0] != 0)
        {
            if (item.layout.offsets[0] > 0)
                x = item.layout.sizes[0] + item.oriPriceView.getWidth() + item.layout.offsets[0];
            else if (item.layout.offsets[0] < 0)
                x = item.layout.sizes[0] - item.discountPriceView.getWidth() + item.layout.offsets[0];
            else
                x = 0;
            
            y = item.layout.sizes[1] + item.oriPriceView.getHeight() - item.discountPriceView.getHeight();
        }
        else if (item.layout.offsets[1] != 0)
        {
            x = item.layout.sizes[0];
            
            if (item.layout.offsets[1] > 0)
                y = item.layout.sizes[1] + item.oriPriceView.getHeight() + item.layout.offsets[1];
            else if (item.layout.offsets[1] < 0)
                y = item.layout.sizes[1] - item.discountPriceView.getHeight() + item.layout.offsets[1];
            else
                y = 0;
        }
        else
            x = y = 0;
        
        AppUtils.applyLayout (item.discountPriceView, new int[] { x, y, 0, 0 });
        
        return true;
    }
}
