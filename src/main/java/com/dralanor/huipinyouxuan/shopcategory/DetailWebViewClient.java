/*
 * Web client for the item detail view: the first finished page hides the cover and lets the web
 * view wrap its content, and followed links stay in the same view.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

class DetailWebViewClient extends WebViewClient {
	
	final ShopItemDetailPresenter presenter;
	/**
	 * True until the first page finishes, so the layout switch runs only once.
	 */
	boolean firstLoad;
	
	DetailWebViewClient (ShopItemDetailPresenter presenter) {
		this.firstLoad = true;
		this.presenter = presenter;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (firstLoad == true) {
			firstLoad = false;
			presenter.webViewCover.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT);
			presenter.detailWebView.setLayoutParams(lp);
			presenter.detailWebView.forceLayout();
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true after loadUrl keeps each followed link inside this view.
		view.loadUrl(url);
        return true;
	}
	
}
