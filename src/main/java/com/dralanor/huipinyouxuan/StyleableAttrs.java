/*
 * Declares attribute arrays and index constants for custom list, scroll and image views. Each
 * index constant is the position of its attribute in the matching array.
 */
package com.dralanor.huipinyouxuan;

public final class StyleableAttrs {
	public static final int ListViewPro_enablePullRefresh = 0;
	public static final int ListViewPro_enablePushLoad = 1;
	public static final int[] ListViewPro = new int[] {
		R.attr.enablePullRefresh,
		R.attr.enablePushLoad };
	
	public static final int ScrollViewPro_enableRebound = 0;
	public static final int[] ScrollViewPro = new int[] {
		R.attr.enableRebound};
	
	public static final int ImageExhibitionView_type = 0;
	public static final int ImageExhibitionView_stretch = 1;
	public static final int[] ImageExhibitionView = new int[] {
		R.attr.type,
		R.attr.stretch };
	
	/**
	 * An empty array: this view declares no custom attributes.
	 */
	public static final int[] HorizontalScrollViewPro={};
}
