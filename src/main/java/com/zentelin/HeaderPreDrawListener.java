/*
 * Pre-draw hook that, on its first pass only, records the header's laid-out height and hides the
 * header with an equal negative top padding, then unregisters itself.
 */
package com.zentelin;

import android.view.ViewTreeObserver;

/**
 * 在首次绘制前测得头部高度并将头部隐藏。
 */
class HeaderPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	final ListViewPro listView;
	private boolean measured;
	
	HeaderPreDrawListener(ListViewPro listView) {
		this.listView = listView;
		this.measured = false;
	}

	public boolean onPreDraw() {
		if (!measured) {
			measured = true;
			listView.headerHeight = listView.header.getHeight(); 
			listView.header.setPadding(0, listView.headerHeight * -1, 0, 0);
			listView.header.getViewTreeObserver().removeOnPreDrawListener(this);
		}
		return true;
	}
}
