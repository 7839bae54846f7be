/*
 * Pager adapter over the same Vector that the carousel fills, so its count follows added and
 * cleared pages.
 */
package com.zentelin;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Vector;

class PageViewAdapter extends PagerAdapter {
    private final Vector views;

    public PageViewAdapter(Vector vec) {
        views = vec;
    }

    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public int getCount() {
        return views.size();
    }

    /**
     * Reporting no position makes the pager rebuild every page on notifyDataSetChanged, so clear
     * and addPage take effect at once.
     */
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * The page view itself is the key, which isViewFromObject matches by identity.
     */
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView((View) views.elementAt(position), 0);
        return views.elementAt(position);
    }

    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
