/*
 * Calls the list listener's onRefresh when the header slide animation for the refreshing state
 * ends, so refreshing starts only after the header has settled.
 */
package com.zentelin;

import android.view.animation.Animation;

class RefreshAnimationListener implements Animation.AnimationListener {
    final ListViewPro listView;

    RefreshAnimationListener(ListViewPro listView) {
        this.listView = listView;
    }

    public void onAnimationEnd(Animation animation) {
        if (listView.listener != null) {
            listView.listener.onRefresh();
        }
    }
    public void onAnimationRepeat(Animation animation) {
    }
    public void onAnimationStart(Animation animation) {
    }
}
