package com.zentelin;

/**
 * 滚动界面监听器。
 */
public interface ScrollViewProListener {
	
	/**
	 * onTouchDown and onTouchUp fire whether or not pull-bounce is enabled.
	 */
	void onTouchDown();
	
	/**
	 * 竖直滚动位置发生变化时调用此方法。
	 * @param offset int 视图竖直滚动的位置。
	 */
	void onOffsetChanged(int offset);
	
	void onTouchUp();
}
