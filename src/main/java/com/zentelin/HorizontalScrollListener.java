/*
 * Callback told when a horizontal scroll view scrolls; it receives that view.
 */
package com.zentelin;

/**
 * 水平滚动视图监听器。
 */
public interface HorizontalScrollListener {
	void onHorizontalScroll(HorizontalScrollViewPro view);
}
