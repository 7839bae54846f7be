/*
 * Callbacks that a pull-refresh list fires for refresh, load-more, reaching the top and reaching
 * the bottom.
 */
package com.zentelin;

/**
 * 下拉刷新列表监听器，实现以便顶层监听响应用户操作。
 */
public interface PullListener {
	void onRefresh();
	void onLoadMore();
	void onReachTop();
	void onReachBottom();
}
