/*
 * Tapping the cover while the detail web view is hidden hides the cover, shows the web view and
 * loads a fixed address; once the view is visible, taps do nothing.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class WebCoverClickListener implements View.OnClickListener {
	
	final ShopItemDetailPresenter presenter;
	
	WebCoverClickListener (ShopItemDetailPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onClick(View v) {
    	if (presenter.detailWebView.getVisibility() != View.VISIBLE) {
    		presenter.webViewCover.setVisibility(View.INVISIBLE);
    		presenter.detailWebView.setVisibility(View.VISIBLE);
    		String url = "http://192.168.0.103:8642/eshop";
    		presenter.detailWebView.loadUrl(url);
    	}
	}

}
