/*
 * Places the discount price label beside the struck-through original price during a pre-draw pass,
 * when both labels have measured sizes, then lets the frame draw.
 */
package com.dralanor.huipinyouxuan;

import android.view.View;
import android.view.ViewTreeObserver;

import com.zentelin.AppUtils;

class StrikePriceListener implements ViewTreeObserver.OnPreDrawListener
{
    final GoodsItemView item;
    
    StrikePriceListener (GoodsItemView item) { this.item = item; }

    @Override
    public boolean onPreDraw()
    {
        int x, y;
        
        item.discountPriceView.setVisibility (View.VISIBLE);
        
        item.getViewTreeObserver().removeOnPreDrawListener (this);
        
        // Bottom-aligned with the original price, e.g. oriPricePosition[1] 100, original height 30, discount
        // height 40 gives y 90.
        if (item.layout.discountPriceOffset[0] == 0 && item.layout.discountPriceOffset[1] == 0)
        {
            x = item.layout.oriPricePosition[0];
            y = item.layout.oriPricePosition[1] + item.oriPriceView.getHeight() - item.discountPriceView.getHeight();
        }
        else if (item.layout.discountPriceOffset[0] != 0)
        {
            // A positive horizontal offset starts the label that many pixels past the original's
            // right edge, e.g. x 10, width 60, offset 8 gives 78; a negative one ends it left of
            // the original, e.g. x 100, discount width 50, offset -5 gives 45. The horizontal
            // offset wins when both are nonzero.
            if (item.layout.discountPriceOffset[0] > 0)
                x = item.layout.oriPricePosition[0] + item.oriPriceView.getWidth() + item.layout.discountPriceOffset[0];
            else if (item.layout.discountPriceOffset[0] < 0)
                x = item.layout.oriPricePosition[0] - item.discountPriceView.getWidth() + item.layout.discountPriceOffset[0];
            else
                x = 0;
            
            y = item.layout.oriPricePosition[1] + item.oriPriceView.getHeight() - item.discountPriceView.getHeight();
        }
        else if (item.layout.discountPriceOffset[1] != 0)
        {
            x = item.layout.oriPricePosition[0];
            
            // With only a vertical offset, positive values go below the original's bottom and
            // negative ones end above its top, keeping the original's x.
            if (item.layout.discountPriceOffset[1] > 0)
                y = item.layout.oriPricePosition[1] + item.oriPriceView.getHeight() + item.layout.discountPriceOffset[1];
            else if (item.layout.discountPriceOffset[1] < 0)
                y = item.layout.oriPricePosition[1] - item.discountPriceView.getHeight() + item.layout.discountPriceOffset[1];
            else
                y = 0;
        }
        else
            x = y = 0;
        
        AppUtils.applyLayout (item.discountPriceView, new int[] { x, y, 0, 0 });
        
        // Returning true lets this frame draw with the new position.
        return true;
    }
}
