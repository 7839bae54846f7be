/*
 * Horizontal scroll view that reports each scroll change to at most one listener and passes
 * itself, so the listener can read the new position.
 */
package com.zentelin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 水平滚动视图，滚动时通知监听器。
 */
public class HorizontalScrollViewPro extends HorizontalScrollView {
	private HorizontalScrollListener listener;
	
	public HorizontalScrollViewPro(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Replaces any earlier listener. Passing null turns notifications off.
	 */
	public void setOnHorizontalScrollListener(HorizontalScrollListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class runs first, so the listener sees the updated scroll state.
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onHorizontalScroll(this);
		}
	}
}
