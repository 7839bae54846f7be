/*
 * Holds the layout values for one goods-grid cell and rescales them from a 640-pixel-wide design
 * to the current screen width. Callers fill in the fields and then call scaleToScreen once. A
 * second call would scale every value again and convert singleColumnSpacing from dip a second
 * time.
 */
package com.dralanor.huipinyouxuan;

import android.content.Context;

import com.zentelin.AppUtils;

public class LayoutMetrics{		
	public int cellHeight;
	public int columnCount;
	public int cellWidth;
	public int nameTextSize;
	public int priceTextSize;
	public int oriPriceTextSize;
	public int pageSize;
	public int discountPriceTextSize;			
	public int singleColumnSpacing;
	public boolean enabled;
	
	public int[] imageBounds = new int[4];
	public int[] nameBounds = new int[4];
	public int[] oriPricePosition = new int[2];
	public int[] discountPriceOffset = new int[2];
	public int[] addCartButtonBounds = new int[4];
	
	

	/**
	 * 逐项根据分辨率缩放
	 */
	public void scaleToScreen(Context context){
		// AppState.screenWidth must be set before this call, because a width of 0 turns every
		// scaled value into 0. columnCount, pageSize and enabled are counts or flags and are never
		// scaled.
		if(AppState.screenWidth!=640){ //以640宽为基准
			// For example, a 480-wide screen gives a scale of 0.75, so a cellWidth of 200 becomes
			// 150. The int casts below drop any fraction.
			float scale = AppState.screenWidth/640.0f;
			cellHeight = (int)(cellHeight*scale);
			cellWidth = (int)(cellWidth*scale);
			imageBounds[0] = (int)(imageBounds[0]*scale);
			imageBounds[1] = (int)(imageBounds[1]*scale);
			imageBounds[2] = (int)(imageBounds[2]*scale);
			imageBounds[3] = (int)(imageBounds[3]*scale);
			nameBounds[0] = (int)(nameBounds[0]*scale);
			nameBounds[1] = (int)(nameBounds[1]*scale);
			nameBounds[2] = (int)(nameBounds[2]*scale);
			nameBounds[3] = (int)(nameBounds[3]*scale);
			nameTextSize = (int)(nameTextSize*scale);
			oriPricePosition[0] = (int)(oriPricePosition[0]*scale);
			oriPricePosition[1] = (int)(oriPricePosition[1]*scale);
			priceTextSize = (int)(priceTextSize*scale);
			oriPriceTextSize = (int)(oriPriceTextSize*scale);
			discountPriceOffset[0] = (int)(discountPriceOffset[0]*scale);
			discountPriceOffset[1] = (int)(discountPriceOffset[1]*scale);
			discountPriceTextSize = (int)(discountPriceTextSize*scale);
			addCartButtonBounds[0] = (int)(addCartButtonBounds[0]*scale);
			addCartButtonBounds[1] = (int)(addCartButtonBounds[1]*scale);
			addCartButtonBounds[2] = (int)(addCartButtonBounds[2]*scale);
			addCartButtonBounds[3] = (int)(addCartButtonBounds[3]*scale);
		}
		// singleColumnSpacing is read as dip and converted to pixels on every call, whatever the
		// screen width, so it is outside the 640-based scaling.
		singleColumnSpacing = AppUtils.dipToPx(context, singleColumnSpacing);
	}
}
