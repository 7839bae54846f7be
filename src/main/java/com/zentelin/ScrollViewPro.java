/*
 * Scroll view whose first child can be dragged past the top or bottom edge and springs back on
 * release. dispatchTouchEvent checks whether the view sits at an edge, then lays the child out
 * shifted by 30% of the finger travel. On release it animates the child and lays it back at the
 * bounds saved in onLayout. Every event still goes on to the normal ScrollView handling, and the
 * listener hears touch down, touch up and scroll offsets.
 */
package com.zentelin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 垂直滚动视图，以第一个子控件作为内容视图，支持拉动回弹效果。
 */
@SuppressLint("Recycle")
public class ScrollViewPro extends ScrollView {
	private View content;
	private float downY;
	
	// 拉动回弹启动开关。
	private boolean pullEnabled;
	
	// 标识当前位置，多用于拉动回弹。
	private boolean atTop;
	private boolean atBottom;
	
	// 偏移状态。
	private boolean offsetApplied;
	
	// 偏移量。
	private int contentOffset;
	
	// 视图原始边框大小。
	private Rect originalBounds;
	
	private ScrollViewProListener listener;
	
	/**
	 * Static, set through configureStyle before construction; if it is left null, the pull effect
	 * stays off.
	 */
	private static int[] styleAttrs;
	private static int enabledAttrIndex;
	
	public ScrollViewPro(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (styleAttrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs);
			pullEnabled = ta.getBoolean(enabledAttrIndex, false);
			ta.recycle();
		} else {
			pullEnabled = false;
		}
		
		atTop = false;
		atBottom = false;
		offsetApplied = false;
		
		contentOffset = 0;
		
		originalBounds = new Rect();
	}
	
	public static void configureStyle(int[] attrs, int enabledIndex) {
		styleAttrs = attrs;
		enabledAttrIndex = enabledIndex;
	}
	
	/**
	 * 查看当前是否在最顶层。
	 * @return boolean 在顶部时为 true。
	 */
	private boolean isAtTop() {
		// Also true whenever the content is shorter than the viewport plus the scroll, so short
		// content counts as both top and bottom and can be pulled either way.
		return getScrollY() == 0 || content.getHeight() < getHeight() + getScrollY();
	}
	
	/**
	 * 查看当前是否在最底层。
	 * @return boolean 在底部时为 true。
	 */
	private boolean isAtBottom() {
		return content.getHeight() <= getHeight() + getScrollY();
	}

	/**
	 * 记录视图原始边框大小。
	 */
	public void saveContentBounds() {
		if (content != null) {
			originalBounds.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
		}
	}
	
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret;
		// Until inflation supplies a child, events pass straight through and the listener is not
		// told about them.
		if (content == null) {
			ret = super.dispatchTouchEvent(event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if (listener != null) {
					listener.onTouchDown();
				}
				
				if (pullEnabled) {
					atTop = isAtTop();
					atBottom = isAtBottom();
					downY = event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				
				if (pullEnabled) {
					
					if (listener != null) {
						listener.onOffsetChanged(getScrollY());
					}
					
					atTop = isAtTop();
					atBottom = isAtBottom();
					// Between the edges, the pull start moves to the current finger position, so a
					// later overscroll is measured from where the edge was reached, and any
					// leftover offset is undone.
					if (!atTop && !atBottom) {
						downY = event.getY();
						if (contentOffset != 0) {
							contentOffset = 0;
							content.layout(originalBounds.left, originalBounds.top,
									originalBounds.right, originalBounds.bottom);
						}
						break;
					}
					
					int diff = (int) (event.getY() - downY);
					boolean canMove = false;
					// At the top only downward drags move the content, and at the bottom only
					// upward ones. Example: a 100 px drag down at the top shifts the content 30
					// px.
					if ((atTop && diff > 0) || (atBottom && diff < 0)
							|| (atBottom && atTop)) {
						canMove = true;
					}
					if (canMove) {
						int offsetY = (int) (diff * 0.3f);
						content.layout(originalBounds.left,
								originalBounds.top + offsetY,
								originalBounds.right,
								originalBounds.bottom + offsetY);
						offsetApplied = true;
						contentOffset = offsetY;
					}
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				
				if (listener != null) {
					listener.onTouchUp();
				}
				
				if (pullEnabled) {
					// Only a drag that moved the content gets the 300 ms spring-back. The relayout
					// restores the saved bounds, so later drags start from them.
					if (offsetApplied) {
						TranslateAnimation animation = new TranslateAnimation(0, 0,
								content.getTop(), originalBounds.top);
						animation.setDuration(300);
						content.startAnimation(animation);
						if (contentOffset != 0) {
							contentOffset = 0;
							content.layout(originalBounds.left, originalBounds.top,
									originalBounds.right, originalBounds.bottom);
						}
						atTop = false;
						atBottom = false;
						offsetApplied = false;
					}
				}
				break;
			}
			ret = super.dispatchTouchEvent(event);
		}
		return ret;
	}
	
	public int getContentViewOffsetY() {
		return contentOffset;
	}
	
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			// Only the first child is the content; with no children it stays null and touches pass
			// through unchanged.
			content = getChildAt(0);
		}
	}
	
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Saved again after every layout pass, giving the rest position that drags offset from and
		// that the release restores.
		saveContentBounds();
	}
	
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// With pull enabled, offsets are reported from touch moves instead, so the listener hears
		// only one source.
		if (!pullEnabled && listener != null) {
			listener.onOffsetChanged(t);
		}
	}
	
	public void setOnScrollListener(ScrollViewProListener listener) {
		this.listener = listener;
	}
}
