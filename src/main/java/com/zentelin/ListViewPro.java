/*
 * List with a pull-down refresh header driven by a state number: 3 is idle with the header hidden,
 * 1 is pulling, 0 is pulled far enough to release, 2 is refreshing and 4 is loading more.
 * onTouchEvent records the finger's y and, while the first row is visible, passes moves and
 * releases to handleTouch, which picks the state. setState then updates the header text, padding
 * and animation. Finger travel counts at one third. Scroll callbacks tell the listener when the
 * list reaches its top or bottom.
 */
package com.zentelin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

@SuppressLint("Recycle")
public class ListViewPro extends ListView implements OnScrollListener {
	final View header;
	private final TextView headerText;
	
	// 头部高度，稍后获取。
	int headerHeight;
	
	private boolean pullEnabled;
	private boolean loadMoreEnabled;
	
	// 当前状态。
	private int state;
	
	private int currentY;
	private int startY;
	
	private boolean atTop;
	private boolean loadTriggered;
	
	// 指明用户是否正在触摸界面。
	private boolean touchStarted;
	
	// 监听器，做出反应。
	PullListener listener;
	
	/**
	 * Static ids, set once through configureStyle and used by every instance built afterwards.
	 * Without attrs, pull and load-more stay off.
	 */
	private static int[] styleAttrs;
	private static int pullEnabledIndex;
	private static int loadMoreEnabledIndex;
	private static int headerLayoutId;
	private static int headerTextId;
	
	// 构造函数，获取自定义的属性值。
	public ListViewPro(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (styleAttrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs);
			pullEnabled = ta.getBoolean(pullEnabledIndex, false);
			loadMoreEnabled = ta.getBoolean(loadMoreEnabledIndex, false);
			ta.recycle();
		} else {
			pullEnabled = false;
			loadMoreEnabled = false;
		}
		// 初始状态隐藏。
		state = 3;
		
		// Inflates the layout set through configureStyle. Its height is unknown until layout, so
		// HeaderPreDrawListener measures it and hides it before the first draw.
		header = LayoutInflater.from(context).inflate(headerLayoutId, null);
		header.getViewTreeObserver().addOnPreDrawListener(new HeaderPreDrawListener(this));
		// Added as a non-selectable header, so it is row 0 and setSelection(0) brings it into
		// view.
		addHeaderView(header, null, false);
		headerText = (TextView) header.findViewById(headerTextId);
		
		currentY = 0;
		startY = 0;
		atTop = false;
		loadTriggered = false;
		
		setOnScrollListener(this);
	}
	
	// 改变状态并做出响应。
	private void setState(int state) {
		this.state = state;
		switch(this.state) {
		// 从下拉刷新变成松开刷新。
		case 0:
			headerText.setText("松开刷新");
			break;
		// 从待机刷新变成下拉刷新。
		case 1:
			headerText.setText("下拉刷新");
			break;
		case 2:
			// 显示滚动效果并开始刷新指令。
			if (currentY != 0 && startY != 0) {
				TranslateAnimation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.ABSOLUTE, -(startY - currentY) / 3 - headerHeight,
						Animation.ABSOLUTE, 0.0f);
				animation.setDuration(100);
				animation.setAnimationListener(new RefreshAnimationListener(this));
				startAnimation(animation);
			}
			// Zero top padding shows the whole header while the list refreshes.
			header.setPadding(0, 0, 0, 0);
			headerText.setText("正在刷新");
			break;
		// 刷新完毕或者下拉清零。
		case 3:
			// When onRefreshComplete runs, the release has already reset both y values, so only
			// the padding change hides the header.
			if (currentY != 0 && startY != 0) {
				TranslateAnimation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.ABSOLUTE, -(startY - currentY) / 3,
						Animation.ABSOLUTE, 0.0f);
				animation.setDuration(100);
				startAnimation(animation);
			}
			header.setPadding(0, headerHeight * -1, 0, 0);
			headerText.setText("下拉刷新");
			break;
		case 4:
			headerText.setText("加载中");
			// 开始加载更多。
			if (listener != null) {
				listener.onLoadMore();
			}
			break;
		}
	}
	
	private void handleTouch(MotionEvent event) {
		// 下拉刷新激活。
		if (pullEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (touchStarted) {
					if (state != 2 && state != 4) {
						// 移动过程中下拉刷新，改变状态。
						if (state == 0) {
							// Keeps the header row in view while the finger moves.
							setSelection(0);
							// 回到下拉刷新状态。
							if ((currentY - startY) / 3 < headerHeight && currentY - startY > 0) {
								setState(1);
							} else if ((currentY - startY) <= 0) {
								// 进入待机状态。
								setState(3);
							}
						} else if (state == 1) {
							setSelection(0);
							// 进入松开刷新状态。
							if ((currentY - startY) / 3 >= headerHeight) {
								// Example with a 90 px header: a 240 px pull counts as 80 and
								// stays in this state; a 270 px pull counts as 90 and moves to the
								// release state.
								setState(0);
							} else if ((currentY - startY) <= 0){
								// 进入待机状态。
								setState(3);
							}
						} else if (state == 3) {
							// 待机状态下向下拉动。
							if ((currentY - startY) > 0) {
								setState(1);
							}
						}
						// 更新头部位置。
						if (state == 1) {
							// Both pulling states use the same offset, one third of the travel
							// minus the header height. Example: a 150 px pull with a 90 px header
							// gives padding -40.
							header.setPadding(0, headerHeight * -1 + (currentY - startY) / 3, 0, 0);
						} else if (state == 0) {
							header.setPadding(0, (currentY - startY) / 3 - headerHeight, 0, 0);
						}
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Letting go in state 0 starts refreshing; in state 1, or on a cancel in state 0, the
				// header snaps back.
				if (state != 2 && state != 4) {
					if (state == 1 || state == 0 && event.getAction() == MotionEvent.ACTION_CANCEL) {
						setState(3);
					}
					if (state == 0) {
						setState(2);
					}
				}
				// Resetting both y values ends this gesture, and tracking restarts only with a
				// touch while the list is at its top.
				touchStarted = false;
				currentY = 0;
				startY = 0;
				break;
			}
		}
	}
	
	public static void configureStyle(int[] attrs, int pullEnabledIndex, int loadMoreEnabledIndex, int headerLayoutId, int headerTextId) {
		styleAttrs = attrs;
		ListViewPro.pullEnabledIndex = pullEnabledIndex;
		ListViewPro.loadMoreEnabledIndex = loadMoreEnabledIndex;
		ListViewPro.headerLayoutId = headerLayoutId;
		ListViewPro.headerTextId = headerTextId;
	}
	
	public void onRefreshComplete() {
		// Only a refreshing list goes back to idle; calls in any other state do nothing.
		if (this.state == 2) {
			setState(3);
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		atTop = (firstVisibleItem == 0);
		if (atTop && listener != null) {
			listener.onReachTop();
		}
		loadTriggered = false;
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		loadTriggered = false;
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// Bottom is reported only when scrolling stops with the last row visible.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (listener != null) {
					listener.onReachBottom();
				}
				loadTriggered = false;
			}
		}
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		// Recorded before the checks, so handleTouch always sees the current finger position.
		currentY = (int) ev.getY();
		// Pull tracking starts only while the first row is visible, and then follows the gesture to
		// its end. Other touches go straight to the list.
		if (atTop || loadTriggered || touchStarted) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (!touchStarted) {
					touchStarted = true;
					startY = (int) ev.getY();
				}
				handleTouch(ev);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				handleTouch(ev);
				break;
			case MotionEvent.ACTION_DOWN:
				if (!touchStarted) {
					touchStarted = true;
					startY = (int) ev.getY();
				}
				break;
			}
		}
		// The list still scrolls normally; pull handling only adds header changes on top of it.
		return super.onTouchEvent(ev);
	}
	
	/**
	 * 设置监听器。
	 * @param listener PullListener 监听器实例。
	 */
	public void setListViewProListener(PullListener listener) {
		this.listener = listener;
	}
}
