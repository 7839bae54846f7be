/*
 * Image carousel: a ViewPager that shows one ImageView per added bitmap, with a row of indicator
 * dots over the bottom center. Pages live in a Vector shared with the pager adapter and with the
 * page click handler, which reports index and bitmap. configureStyle must supply the attribute ids
 * and the two dot images before views are built, and onPageSelected swaps dot images to mark the
 * current page.
 */
package com.zentelin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Vector;

/**
 * 轮播图组件。
 */
@SuppressLint("Recycle")
public class ImageExhibitionView extends RelativeLayout implements OnPageChangeListener {
	private ViewPager viewPager;
	private PageViewAdapter adapter;
	private LinearLayout dotContainer; // 控制点的容器
	private Vector dots;
	Vector pages;
	/**
	 * Static, set by configureStyle and shared by every instance. If it is still null at
	 * construction, the defaults apply: click mode 0 and stretching on.
	 */
	private static int[] styleAttrs;
	private static int clickModeAttrIndex;
	private static int stretchAttrIndex;
	/**
	 * Index 0 is the idle dot image and index 1 the current-page image. addPage reads it, so it
	 * must be set first or a NullPointerException follows.
	 */
	private static int[] dotResIds;
	ImageClickListener clickListener;
	private int clickMode;
	private boolean stretch;
	
	public ImageExhibitionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (styleAttrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs);
			clickMode = ta.getInteger(clickModeAttrIndex, 0);
			stretch = ta.getBoolean(stretchAttrIndex, true);
			ta.recycle();
		} else {
			clickMode = 0;
			stretch = true;
		}
		viewPager = new ViewPager(context);
		pages = new Vector();
		addView(viewPager);
		adapter = new PageViewAdapter(pages);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		dots = new Vector();
		dotContainer = new LinearLayout(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.setMargins(0, 0, 0, AppUtils.dipToPx(getContext(), 8));
		addView(dotContainer, params);
	}
	
	public static void configureStyle(int[] attrs, int clickModeIndex, int stretchIndex, int[] dotImages) {
		styleAttrs = attrs;
		clickModeAttrIndex = clickModeIndex;
		stretchAttrIndex = stretchIndex;
		dotResIds = dotImages;
	}
	
	public void clear() {
		pages.removeAllElements();
		dotContainer.removeAllViews();
		dots.removeAllElements();
		adapter.notifyDataSetChanged();
	}
	
	public void addPage(Bitmap bm) {
		ImageView iv = new ImageView(getContext());
		// Only mode 1 makes pages clickable; any other value leaves them without a click listener.
		if (clickMode == 0) {
		} else if(clickMode == 1) {
			iv.setOnClickListener(new PageClickListener(this));
		}
		iv.setTag(bm);
		// Read on each call, so setStretch affects only pages added afterwards. FIT_XY fills the
		// page and ignores aspect ratio; FIT_CENTER keeps it.
		if (stretch) {
			iv.setImageBitmap(bm);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			iv.setImageBitmap(bm);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		pages.add(iv);
		ImageView dot = new ImageView(getContext());
		// The first page's dot starts highlighted, matching the pager's initial item 0.
		if (pages.size() == 1) {
			dot.setBackgroundResource(dotResIds[1]);
		} else {
			dot.setBackgroundResource(dotResIds[0]);
		}
		dots.add(dot);
		// Example at density 2: the size is 6.5*2+0.5 = 13.5, truncated to 13 px; the margin is
		// 4*2+0.5 = 8.5, truncated to 8 px.
		int dotSize = AppUtils.dipToPx(getContext(), 6.5f);
		int dotMargin = AppUtils.dipToPx(getContext(), 4);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(dotSize, dotSize));
		p.leftMargin = dotMargin;
		p.rightMargin = p.leftMargin;
		dotContainer.addView(dot, p);
		// With a single page the dots are hidden but keep their space, because INVISIBLE views
		// still take part in layout.
		if (pages.size() == 1) {
			dotContainer.setVisibility(INVISIBLE);
		} else {
			dotContainer.setVisibility(VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}
	
	public int getCurrentPageIndex() {
		return viewPager.getCurrentItem();
	}
	
	public int getPageCount() {
		return pages.size();
	}
	
	public void onPageScrollStateChanged(int state) {
	}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	public void onPageSelected(int index) {
		// Re-marks every dot, so only the selected index shows the current-page image.
		for (int i = 0; i < dots.size(); ++i) {
			if (i == index) {
				((ImageView) dots.elementAt(i)).setBackgroundResource(dotResIds[1]);
			} else {
				((ImageView) dots.elementAt(i)).setBackgroundResource(dotResIds[0]);
			} 
		}
	}
	
	public void setCurrentPageIndex(int index) {
		viewPager.setCurrentItem(index);
	}
	
	public void setImageExhibitionViewOnClickListener(ImageClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	public void setStretch(boolean stretch) {
		this.stretch = stretch;
	}
}
