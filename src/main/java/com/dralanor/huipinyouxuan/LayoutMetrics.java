package com.dralanor.huipinyouxuan;

import android.content.Context;

import com.zentelin.AppUtils;

public class LayoutMetrics{		
	public int columnWidth;
	public int columnCount;
	public int rowHeight;
	public int spacing;
	public int fontSize;
	public int lineHeight;
	public int iconSize;
	public int cornerRadius;			
	public int localizedLabel;
	public boolean enabled;
	
	public int[] paddings = new int[4];
	public int[] margins = new int[4];
	public int[] sizes = new int[2];
	public int[] offsets = new int[2];
	public int[] insets = new int[4];
	
	

	/**
	 * 逐项根据分辨率缩放
	 */
	public void scaleToScreen(Context context){
		if(AppState.screenWidth!=640){ //以640宽为基准
			float scale = AppState.screenWidth/640.0f;
			columnWidth = (int)(columnWidth*scale);
			rowHeight = (int)(rowHeight*scale);
			paddings[0] = (int)(paddings[0]*scale);
			paddings[1] = (int)(paddings[1]*scale);
			paddings[2] = (int)(paddings[2]*scale);
			paddings[3] = (int)(paddings[3]*scale);
			margins[0] = (int)(margins[0]*scale);
			margins[1] = (int)(margins[1]*scale);
			margins[2] = (int)(margins[2]*scale);
			margins[3] = (int)(margins[3]*scale);
			spacing = (int)(spacing*scale);
			sizes[0] = (int)(sizes[0]*scale);
			sizes[1] = (int)(sizes[1]*scale);
			fontSize = (int)(fontSize*scale);
			lineHeight = (int)(lineHeight*scale);
			offsets[0] = (int)(offsets[0]*scale);
			offsets[1] = (int)(offsets[1]*scale);
			cornerRadius = (int)(cornerRadius*scale);
			insets[0] = (int)(insets[0]*scale);
			insets[1] = (int)(insets[1]*scale);
			insets[2] = (int)(insets[2]*scale);
			insets[3] = (int)(insets[3]*scale);
		}
		localizedLabel = AppUtils.dipToPx(context, localizedLabel);
	}
}
