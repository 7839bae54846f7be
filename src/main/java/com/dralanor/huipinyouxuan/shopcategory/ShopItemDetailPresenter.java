/*
 * Fills the item detail screen from a GoodsItemView: scroll position, image pages, sold-out
 * overlay, name, brief info, prices, favorite button and an optional web detail page. Extra images
 * load one at a time: loadNextImage adds cached pages and requests the first missing one, and
 * handleMessage caches the reply, adds the page and calls loadNextImage again. The pending request
 * number in imageLoader, -1 when idle, keeps one request in flight. The web detail page loads
 * lazily, when scrolling lifts the cover high enough or when the cover is tapped.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.net.SignedRequest;
import com.zentelin.ImageExhibitionView;
import com.zentelin.ScrollViewPro;
import com.zentelin.ScrollViewProListener;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.myshop.favorite.FavoriteController;

import java.util.Vector;

public class ShopItemDetailPresenter implements Handler.Callback, ScrollViewProListener {

	private ShopItemDetailController detailController;
	private Handler handler;
	/**
	 * Created only when the item has more than one image, together with handler; cancelLoading
	 * checks it for null.
	 */
	private SignedRequest imageLoader;
	
	private ScrollViewPro scrollView;
	
	private GoodsItemView itemInfo;
	private ImageExhibitionView imageExhibition;
	private TextView nameView;
	private TextView briefInfoView;
	private Button favoriteButton;
	
	/**
	 * Package-visible so DetailWebViewClient and WebCoverClickListener can switch it with
	 * webViewCover; webViewCover is set only when the item has detail info.
	 */
	WebView detailWebView;
	ImageView webViewCover;
	
	public ShopItemDetailPresenter(ShopItemDetailController controller,
								   GoodsItemView itemInfo) {
		
		this.detailController = controller;

		scrollView = (ScrollViewPro)detailController.findViewById(R.id.detail_scrollview);
		scrollView.smoothScrollTo(0, 0);
		
		// Scroll callbacks drive the lazy web load and read webViewCover, which stays null without
		// detail info, so they are registered only when a detail page exists.
		if (itemInfo.isExistsDetailInfo()) {
			scrollView.setOnScrollListener(this);
		}
		
		this.itemInfo = itemInfo;
		
		imageExhibition = (ImageExhibitionView)detailController.findViewById(R.id.image_exhibition_view);
		// Clearing and dropping the click listener first leaves no pages or listener from an
		// earlier use of this view.
		imageExhibition.clear();
		imageExhibition.setImageExhibitionViewOnClickListener(null);

		// The main image is the first page. With more images, loadNextImage adds the others.
		if (itemInfo.getImageCount() >= 1) {
			imageExhibition.addPage(itemInfo.getMainImage());
		}
		
		// A removed item shows the sold-out overlay whatever its stock; otherwise stock 0 or below
		// shows it, so stock 0 shows it and stock 1 hides it.
		if (itemInfo.isRemovedFromServer() || itemInfo.getStock() <= 0) { // sold out
			detailController.findViewById(R.id.soldout_shield).setVisibility(View.VISIBLE);
			detailController.findViewById(R.id.soldout_icon).setVisibility(View.VISIBLE);
			detailController.findViewById(R.id.soldout_bar).setVisibility(View.VISIBLE);
		}
		else {
			detailController.findViewById(R.id.soldout_shield).setVisibility(View.INVISIBLE);
			detailController.findViewById(R.id.soldout_icon).setVisibility(View.INVISIBLE);
			detailController.findViewById(R.id.soldout_bar).setVisibility(View.INVISIBLE);
		}
		
		briefInfoView = (TextView)detailController.findViewById(R.id.briefinfo_textview);
		briefInfoView.setText(itemInfo.getBriefInfo());
		
		nameView = (TextView)detailController.findViewById(R.id.name_textview);
		nameView.setText(itemInfo.getName());
		
		favoriteButton = (Button)detailController.findViewById(R.id.add_favorite_button);
		
		favoriteButton.setOnClickListener(new ItemFavoriteClickListener(this));
		
    	TextView priceWithDiscountView = (TextView)detailController.findViewById(R.id.oriprice_with_discount);
    	TextView priceWithoutDiscountView = (TextView)detailController.findViewById(R.id.oriprice_without_discount);
    	TextView discountPriceView = (TextView)detailController.findViewById(R.id.discountprice);
    	
    	// Example: original 99.0 and discount 79.0 show a struck-through ￥99.0 beside ￥79.0; equal
    	// prices, or a discount above the original, show only the discount price in the plain
    	// view.
    	if (itemInfo.getDiscountPrice() < itemInfo.getOriPrice()) { // has discount 
    		priceWithoutDiscountView.setVisibility(View.INVISIBLE);
    		priceWithDiscountView.setVisibility(View.VISIBLE);
    		priceWithDiscountView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
    		priceWithDiscountView.setText("￥" + Float.valueOf(itemInfo.getOriPrice()).toString());
    		discountPriceView.setVisibility(View.VISIBLE);
    		discountPriceView.setText("￥" + Float.valueOf(itemInfo.getDiscountPrice()).toString());
    	} 
    	else {
    		priceWithoutDiscountView.setVisibility(View.VISIBLE);
    		priceWithoutDiscountView.setText("￥" + Float.valueOf(itemInfo.getDiscountPrice()).toString());
    		priceWithDiscountView.setVisibility(View.INVISIBLE);
    		discountPriceView.setVisibility(View.INVISIBLE);
    	}
    	
    	detailWebView = (WebView)detailController.findViewById(R.id.item_detailinfo_webview);
    	if (itemInfo.isExistsDetailInfo()) {
			detailWebView.getSettings().setDomStorageEnabled(true);
			detailWebView.setWebViewClient(new DetailWebViewClient(this));
    		detailController.findViewById(R.id.detailinfo_layout).setVisibility(View.VISIBLE);
    		
    		webViewCover = (ImageView)detailController.findViewById(R.id.webview_background_imageview);
    		webViewCover.setOnClickListener(new WebCoverClickListener(this));
    	}
     
		// One image needs no loader, since the main image is already page 0, so handler and
		// imageLoader stay null.
		if (itemInfo.getImageCount() > 1) {
			imageLoader = new SignedRequest ();
			handler = new Handler (this);
			
			loadNextImage ();
		}
	}
	
	/**
	 * A pending request other than -1 means a request is pending, so the call returns. Cached pages
	 * are added in a loop. The first uncached page sends one request and stops, and handleMessage
	 * calls back here to go on. Names are ID_n with n = pageCount, so item 42 with one page
	 * looks up "42_1".
	 */
	private void loadNextImage () {
		if (imageLoader.getPendingRequest() != -1) {
			return;
		}
		
		while (imageExhibition.getPageCount() < itemInfo.getImageCount()) {
			
			String name = new StringBuilder(String.valueOf(itemInfo.getID())).append("_").
											append(imageExhibition.getPageCount()).toString();

			Bitmap bitmap = LoginSessionManager.getCachedBitmap(name, 
																itemInfo.getTimestamp(imageExhibition.getPageCount()));
			if (bitmap != null) {
				imageExhibition.addPage(bitmap);
				continue;
			}
			
			// A removed item sends no request, so pages after its first uncached one are never
			// added.
			if (itemInfo.isRemovedFromServer()) {
				break;
			}
			
			// Marks request 0 before sending, which handleMessage matches in case 0; the break
			// leaves the loop so only one request is in flight.
			imageLoader.setPendingRequest(0);
			Vector<String[]> vector = new Vector<String[]>();
			vector.add(new String[] {"4", "0"});
			vector.add(new String[] {name, "39"});
			imageLoader.send("http://shop-service.example/Home", vector, handler);
			break;
		}
	}

	/**
	 * Without a login it opens the login screen and leaves the favorite untouched; otherwise it
	 * toggles the item in FavoriteController and redraws the icon.
	 */
	final void onFavoriteClick () {
		if (LoginSessionManager.getInstance().isLoggedIn() == false) { // not logged in ?
			
			LoginController.setNavigateToMyShop (false);
			detailController.openActivity(LoginController.class);
			return;
		}
		
		if (FavoriteController.containsFavorite(itemInfo)) {
			FavoriteController.removeFavorite(itemInfo, true);
		}
		else {
			FavoriteController.addFavorite(itemInfo, true);
		}

		updateFavoriteIcon ();
	}
	
	@Override
	public void onTouchDown() {
	}

	@Override
	public void onOffsetChanged(int offset) {
    	// The detail page loads once, the first time the cover's bottom edge scrolls above
    	// AppState.screenHeight minus the bottom bar height. After that the web view is visible and
    	// this does nothing.
    	if ( detailWebView.getVisibility() == View.INVISIBLE ) {
    		int distance = (int)detailController.getResources().getDimension(R.dimen.bottom_command_bar_height);
    		int location[] = new int[2];
    		webViewCover.getLocationOnScreen(location);
    		if ( (location[1] + webViewCover.getHeight()) < AppState.screenHeight - distance ) {
    			webViewCover.setVisibility(View.INVISIBLE);
    			detailWebView.setVisibility(View.VISIBLE);
    			// The address carries a fresh SignedRequest.nextEid() value and the item ID as
    			// query values.
    			String url = "http://shop-service.example/Home?70=" + SignedRequest.nextEid() + "&39=" + Integer.valueOf(itemInfo.getID()).toString();
    			detailWebView.loadUrl(url);
    		}
    	}
	}

	@Override
	public void onTouchUp() {
	}

	/**
	 * Cancels an outstanding image request; does nothing when the item had one image and no loader
	 * was made.
	 */
	public void cancelLoading () {
		if (imageLoader != null) {
			imageLoader.cancel();
		}
	}
	
	/**
	 * favorite_tag1 marks a favorited item and favorite_tag2 the rest; onFavoriteClick calls this
	 * after each toggle.
	 */
	public void updateFavoriteIcon () {
		
		if (FavoriteController.containsFavorite(itemInfo)) {
			favoriteButton.setBackgroundDrawable(detailController.getResources().getDrawable(R.drawable.favorite_tag1));
		}
		else {
			favoriteButton.setBackgroundDrawable(detailController.getResources().getDrawable(R.drawable.favorite_tag2));
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
        // The byte count travels with the bytes into cacheBitmap.
        int size = msg.getData().getInt("dataSize");
        byte[] data = msg.getData().getByteArray("data");
        
		int index = imageLoader.getPendingRequest();
        // Reset to -1 before loadNextImage runs, otherwise its pending check would return and
        // loading would stop after one image.
        imageLoader.setPendingRequest(-1);
        Bitmap bitmap;

        switch (index) {
		case 0:
			// The name is rebuilt from the page count, unchanged since the request, so it equals
			// the name loadNextImage asked for, such as 42_1.
			bitmap = LoginSessionManager.cacheBitmap (new StringBuilder(String.valueOf(itemInfo.getID())).append("_").
					  append(imageExhibition.getPageCount()).toString(),
					  data, size, itemInfo.getTimestamp(imageExhibition.getPageCount()));
			imageExhibition.addPage(bitmap);
			loadNextImage ();
			break;	
		default:
			break;
		}
        
		// Returning false lets the Handler also run its own handleMessage.
		return false;
	}

}
