/*
 * Runs the shop home screen, which has a rotating banner of recommendations and a stack of
 * category images with tappable sub-category areas. When the screen resumes, refreshZoneData
 * either asks the server whether the loaded shop data is still current or clears everything and
 * fetches the full home payload. Only one request is outstanding at a time: httpTask's
 * pending-request number is -1 when idle and otherwise tells handleResponse how to parse the
 * reply. After parsing, banner and category bitmaps are taken from the cache or downloaded one by
 * one, and each download resumes the loop that started it. Static getters expose the parsed
 * layouts and fees through homeInstance, so they work only while this activity exists.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.AppConstants;
import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.zentelin.ImageClickListener;
import com.zentelin.ImageExhibitionView;
import com.zentelin.ListViewPro;
import com.zentelin.ScrollViewPro;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.LayoutMetrics;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.StyleableAttrs;
import com.dralanor.huipinyouxuan.address.AddressController;
import com.dralanor.huipinyouxuan.address.AddressManager;
import com.dralanor.huipinyouxuan.location.LocationDataManager;
import com.dralanor.huipinyouxuan.location.LocationShopController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Serves both as the callback of its two Handlers and as the banner's click listener, so HTTP
 * replies, timer ticks and banner taps all arrive on this object.
 */
public class ShopRecommendationAndCategoryController extends BaseActivity implements Handler.Callback, ImageClickListener
{
	/**
	 * Stashes the tapped category's request data for ShopSearchAndExhibitionController and opens
	 * it; a subIndex of -1 means the whole group, and any other value selects one sub-category of
	 * that group.
	 */
	final void openCategory(int groupIndex, int subIndex)
	{
		if(!isNavigating())
		{
			LayoutMetrics categoryInfo = null;
			String subCategoryName = null, subCategoryKeyword = null;
			// Slots 0 to 7 and 10 are filled in a fixed order that the exhibition screen reads
			// back; slot 0 names the kind of request.
			BaseActivity.stashData("categoryPressed", 0);
			BaseActivity.stashData(categoryNames[groupIndex], 1);
			// A group with no layout of its own from the server falls back to the shared default
			// list layout.
			if(categoryShops[groupIndex].enabled)
				categoryInfo = categoryShops[groupIndex];
			else
				categoryInfo = getDefaultListLayout();
			if(subIndex != -1)
			{
				// Sub-category id 0 sends the sub name in slot 5 and id 1 sends it as a keyword in
				// slot 6; any other id leaves both slots null.
				switch(getSubCategoryId(groupIndex, subIndex))
				{
					case 0:
						subCategoryName = getSubCategoryName(groupIndex, subIndex);
						break;
					case 1:
						subCategoryKeyword = getSubCategoryName(groupIndex, subIndex);
						break;
				}
				BaseActivity.stashData("requestSubCategorysNameAndLayoutBySubPart", 2);
				BaseActivity.stashData(Integer.valueOf(categoryGroupIds[groupIndex]), 3);
				BaseActivity.stashData(categoryInfo, 4);
				BaseActivity.stashData(subCategoryName, 5);
				BaseActivity.stashData(subCategoryKeyword, 6);
			}
			else
			{
				BaseActivity.stashData("requestSubCategorysNameAndLayoutByGroupID", 2);
				BaseActivity.stashData(Integer.valueOf(categoryGroupIds[groupIndex]), 3);
				BaseActivity.stashData(categoryInfo, 4);
			}
			// The current shop version goes along in slot 7 in both branches.
			BaseActivity.stashData(shopVersion, 7);
			BaseActivity.stashData(ShopSearchAndExhibitionController.EXHIBITION_SHOP, 10);
			openActivity(ShopSearchAndExhibitionController.class);
		}
	}
	
	/**
	 * Allocates fixed capacities of 10 recommendations and 20 category groups with up to 10
	 * sub-categories each; handleResponse rejects any payload whose counts exceed these. It also
	 * points the static instance fields at this object and sets the shared styles for the custom
	 * views before any layout is inflated.
	 */
	public ShopRecommendationAndCategoryController()
	{
		for(int i = 0; i < 10; i++)
			recommendationShops[i] = new LayoutMetrics();
		categoryGroupIds = new int[20];
		categoryNames = new String[20];
		categoryVersions = new long[20];
		subCategoryCounts = new int[20];
		subCategoryNames = new Vector[20];
		subCategoryIds = new int[20][10];
		subCategoryLayouts = new Vector[20];
		categoryShops = new LayoutMetrics[20];
		for(int i = 0; i < 20; i++)
			categoryShops[i] = new LayoutMetrics();
		
		// Both static references must be set here because the static getters and setBadgeCount
		// dereference homeInstance without a null check.
		instance = this;
		homeInstance = this;
		ImageExhibitionView.configureStyle(StyleableAttrs.ImageExhibitionView, StyleableAttrs.ImageExhibitionView_type, StyleableAttrs.ImageExhibitionView_stretch, new int[]{R.drawable.dots_unselected, R.drawable.dots_selected});
		ListViewPro.configureStyle(StyleableAttrs.ListViewPro, StyleableAttrs.ListViewPro_enablePullRefresh, StyleableAttrs.ListViewPro_enablePushLoad, R.layout.listview_refresh_header, R.id.state);
		ScrollViewPro.configureStyle(StyleableAttrs.ScrollViewPro, StyleableAttrs.ScrollViewPro_enableRebound);
		resumed = false;
		// -1 marks that no server version has been read, so checkForUpdate does nothing until a
		// home payload arrives.
		version = -1;
		updateDialogShown = false;
		bitmapCache = new Vector();
		shopVersion = 0;
		refreshPending = false;
		// An id of -1 and a version of 0 mark empty slots until the home payload fills them.
		for(int i = 0; i < 10; i++)
		{
			recommendationIds[i] = -1;
			recommendationVersions[i] = 0;
		}
		for(int i = 0; i < 20; i++)
		{
			categoryGroupIds[i] = -1;
			categoryVersions[i] = 0;
			subCategoryNames[i] = new Vector();
			subCategoryLayouts[i] = new Vector();
		}
		tabIndex = 0;
	}
	
	/**
	 * Indexed in parallel with recommendationNames, recommendationVersions and
	 * recommendationShops; only the first recommendationCount entries are valid.
	 */
	private int[] recommendationIds = new int[10];
	private String[] recommendationNames = new String[10];
	SignedRequest httpTask;
	Handler httpHandler;
	/**
	 * Position of the next banner bitmap to load; it persists across download round trips so the
	 * loading loop can resume.
	 */
	private int recommendationIndex;
	private int recommendationCount;
	/**
	 * Same role as recommendationIndex, for the category image loop.
	 */
	int categoryIndex;
	int categoryCount;
	/**
	 * Parallel arrays over the first categoryCount groups; the id doubles as the bitmap cache key.
	 */
	int[] categoryGroupIds;
	String[] categoryNames;
	long[] categoryVersions;
	/**
	 * Zero means no shop data is held, which forces refreshZoneData to do a full reload instead of
	 * a version check.
	 */
	private long shopVersion;
	/**
	 * Set only after every category bitmap is shown, and cleared when a new home payload starts
	 * parsing; reloadIfShopChanged reloads while it is false.
	 */
	private boolean dataLoaded;
	private long[] recommendationVersions = new long[10];
	private TextView titleView;
	/**
	 * When set, the goods-name request is sent once loading finishes.
	 */
	private boolean refreshPending;
	/**
	 * True between clearNavigating and onPauseHook; gates banner rotation and the version-check
	 * request.
	 */
	boolean resumed;
	LayoutMetrics[] recommendationShops = new LayoutMetrics[10];
	int tabIndex;
	int[] subCategoryCounts;
	Vector[] subCategoryNames;
	/**
	 * Row i holds the ids of group i's sub-categories, up to 10 columns.
	 */
	int[][] subCategoryIds;
	Vector[] subCategoryLayouts;
	LayoutMetrics[] categoryShops;
	private static LocationDataManager locationHelper;
	private static AddressManager addressHelper;
	private float version;
	private boolean updateDialogShown;
	/**
	 * Number of checkForUpdate calls to skip before the update dialog may be shown again.
	 */
	private int dialogCountdown;
	String downloadUrl;
	private static LoginSessionManager sessionManager;
	private LayoutMetrics primaryShopInfo = new LayoutMetrics();
	private LayoutMetrics secondaryShopInfo = new LayoutMetrics();
	private float carriageFee;
	private float freeCarriageThreshold;
	private TextView badgeView;
	ImageView cartTabView;
	ImageView myShopTabView;
	ImageView recommendationTabView;
	private Timer timer;
	Handler timerHandler;
	LinearLayout categoryLayout;
	Vector bitmapCache;
	private ImageExhibitionView recommendationView;
	private ImageView zoneLogoView;
	/**
	 * The static getters read through this reference, and onDestroy sets it to null.
	 */
	private static ShopRecommendationAndCategoryController homeInstance;
	
	/**
	 * A positive count shows the badge with that number; zero or less hides it, and INVISIBLE
	 * keeps its space in the layout. Nothing happens before bindViews has found the badge view.
	 */
	public static void setBadgeCount(int i)
	{
		if(homeInstance.badgeView != null)
		{
			if(i > 0)
			{
				homeInstance.badgeView.setVisibility(View.VISIBLE);
				homeInstance.badgeView.setText(Integer.valueOf(i).toString());
			}
			else
				homeInstance.badgeView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A changed shop version or an incomplete load triggers requestRefresh, which zeroes
	 * shopVersion, so the following refreshZoneData takes the full-reload branch. handleResponse
	 * has already reset the pending request to -1, so requestHomeData can send at once.
	 */
	private void reloadIfShopChanged(long goodsVersion, long shopVersion)
	{
		if(this.shopVersion != shopVersion || !dataLoaded)
		{
			requestRefresh();
			refreshZoneData();
		}
	}
	
	/**
	 * Looks up the tab bar, badge, banner and category container; this must run before
	 * clearNavigating or loading touch those views.
	 */
	private void bindViews(Activity activity)
	{
		recommendationTabView = (ImageView)findViewById(R.id.recommendation_category_tab_view);
		cartTabView = (ImageView)findViewById(R.id.cart_tab_view);
		badgeView = (TextView)findViewById(R.id.badge);
		myShopTabView = (ImageView)findViewById(R.id.login_myshop_tab_view);
		Button cartTabButton = (Button)findViewById(R.id.cart_tab);
		Button myShopTabButton = (Button)findViewById(R.id.login_myshop_tab);
		cartTabButton.setOnClickListener(new CartTabClickListener(this));
		myShopTabButton.setOnClickListener(new MyShopTabClickListener(this));
		recommendationView = (ImageExhibitionView)findViewById(R.id.recommendation_view);
		recommendationView.setImageExhibitionViewOnClickListener(this);
		categoryLayout = (LinearLayout)findViewById(R.id.category_linearview);
	}

	/**
	 * Appends one full-width row for category group groupIndex. Height is the bitmap's height
	 * scaled by screen width over bitmap width, rounded by adding 0.5: a 640×320 bitmap on a
	 * 1080-pixel screen gives a ratio of 1.6875 and 320 × 1.6875 + 0.5 = 540.5, so the row is 540
	 * pixels.
	 */
	private void addCategoryView(Bitmap bitmap, int groupIndex)
	{
		float height = bitmap.getHeight() * ((float)AppState.screenWidth / bitmap.getWidth()) + 0.5f;
		RelativeLayout relativelayout = new RelativeLayout(this);
		android.widget.LinearLayout.LayoutParams llp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height);
		relativelayout.setLayoutParams(llp);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)height);
		
		ImageView image = new ImageView(this);
		image.setImageBitmap(bitmap);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setLayoutParams(rlp);
		
		// The tag carries the group index so the click listener can open the whole group.
		image.setTag(groupIndex);
		image.setOnClickListener(new TagClickListener(this));
		relativelayout.addView(image);
		float ratio = (float)AppState.screenWidth / bitmap.getWidth();
		// one transparent button per sub category, placed by its scaled layout rectangle
		for(int i = 0; i < getSubCategoryCount(groupIndex); i++)
		{
			int bounds[] = getSubCategoryLayout(groupIndex, i);
			// Each stored rectangle value is multiplied by the same ratio and truncated; a left of
			// 100 at ratio 1.6875 becomes 168.
			for(int j = 0; j < bounds.length; j++)
				bounds[j] = (int)(ratio * bounds[j]);
			
			Button subCategoryButton = new Button(this);
			subCategoryButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_transparent));
			// Packs group and sub index into one tag: group 3, sub 2 becomes 302. This works
			// because a group has at most 10 sub-categories.
			subCategoryButton.setTag(groupIndex * 100 + i);
			AppUtils.applyLayout(subCategoryButton, bounds);
			subCategoryButton.setOnClickListener(new TagPairClickListener(this));
			relativelayout.addView(subCategoryButton);
		}
		categoryLayout.addView(relativelayout);
	}
	
	/**
	 * These accessors read the per-group storage that handleResponse fills; indexes are not
	 * checked here.
	 */
	private String getSubCategoryName(int groupIndex, int index)
	{
		return (String)subCategoryNames[groupIndex].elementAt(index);
	}

	private int getSubCategoryCount(int groupIndex)
	{
		return subCategoryCounts[groupIndex];
	}

	private int getSubCategoryId(int groupIndex, int index)
	{
		return subCategoryIds[groupIndex][index];
	}

	private int[] getSubCategoryLayout(int groupIndex, int index)
	{
		return (int[])subCategoryLayouts[groupIndex].elementAt(index);
	}

	/**
	 * The shared layouts and fees read by other screens come from the latest home payload and are
	 * valid only after it has been parsed.
	 */
	public static LayoutMetrics getDefaultListLayout()
	{
		return homeInstance.primaryShopInfo;
	}
	
	public static LayoutMetrics getAlikeItemsLayout()
	{
		return homeInstance.secondaryShopInfo;
	}

	public static float getCarriageFee()
	{
		return homeInstance.carriageFee;
	}
	
	public static float getFreeCarriageThreshold()
	{
		return homeInstance.freeCarriageThreshold;
	}
	
	public static LocationDataManager getLocationHelper()
	{
		return locationHelper;
	}
	
	/**
	 * Replaces the title text with the logo that locationHelper returns for the selected shop.
	 */
	public static void showZoneLogo()
	{
		homeInstance.titleView.setVisibility(View.INVISIBLE);
		Bitmap logo = locationHelper.getShopLogo(AppState.selectedShopName);
		homeInstance.zoneLogoView.setVisibility(View.VISIBLE);
		homeInstance.zoneLogoView.setImageBitmap(logo);
	}
	
	/**
	 * Records the screen size that all layout scaling depends on, and sets up the cache directory
	 * as AppUtils' base path.
	 */
	private void initDisplayAndCache()
	{
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		AppState.screenWidth = display.widthPixels;
		AppState.screenHeight = display.heightPixels;
		AppConstants.channelId = "android";
		AppState.loadedShopName = null;
		AppUtils.setBasePath(getCacheDir().getAbsolutePath());
		try
		{
			File file = new File(AppUtils.getBasePath());
			// When the directory is missing and cannot be created, the failure goes to
			// AppUtils.printThenCrash; other exceptions are only printed.
			if(!file.exists())
			{
				if(!file.mkdirs())
					AppUtils.printThenCrash("make dir error");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the request object and both handlers, then schedules banner ticks every 5000 ms
	 * after a first 5000 ms delay. Both handlers use this object as their callback, and
	 * handleMessage tells them apart by target.
	 */
	@Override
	public void initViews()
	{
		super.initViews();
		LocationShopController.dataManager = locationHelper;
		sessionManager = new LoginSessionManager(this);
		bindViews(this);
		
		httpTask = new SignedRequest();
		httpHandler = new Handler(this);
		dataLoaded = false;
		Button locationButton = (Button)findViewById(R.id.location_button);
		locationButton.setOnClickListener(new LocationButtonClickListener(this));
		findViewById(R.id.search_button_layout).setVisibility(View.INVISIBLE);
		Button searchButton = (Button)findViewById(R.id.search_button);
		searchButton.setOnClickListener(new SearchButtonClickListener(this));
		titleView = (TextView)findViewById(R.id.navigation_center_textview);
		zoneLogoView = (ImageView)findViewById(R.id.zone_logo);
		timerHandler = new Handler(this);
		timer = new Timer();
		timer.schedule(new BannerTimerTask(this), 5000, 5000);
	}

	/**
	 * Tapping banner page index passes that recommendation's bitmap, name, id, layout and the shop
	 * version to the exhibition screen. A recommendation without its own layout uses the default
	 * one.
	 */
	@Override
	public void onImageClick(int index, Bitmap bitmap)
	{
		if(!isNavigating())
		{
			LayoutMetrics info;
			if(recommendationShops[index].enabled)
				info = recommendationShops[index];
			else
				info = getDefaultListLayout();
			BaseActivity.stashData("recommendationPressed", 0);
			BaseActivity.stashData(bitmap, 1);
			BaseActivity.stashData(recommendationNames[index], 2);
			BaseActivity.stashData(recommendationIds[index], 3);
			BaseActivity.stashData(info, 4);
			BaseActivity.stashData(shopVersion, 5);
			BaseActivity.stashData(ShopSearchAndExhibitionController.EXHIBITION_SHOP, 10);
			openActivity(ShopSearchAndExhibitionController.class);
		}
	}

	/**
	 * Runs before the views are built: it measures the screen, creates the static location and
	 * address helpers that initViews and onDestroy use, and inflates the layout.
	 */
	@Override
	public void onReceiveData(Hashtable data)
	{
		initDisplayAndCache();
		locationHelper = new LocationDataManager(this);
		addressHelper = new AddressManager(this);
		AddressController.store = addressHelper;
		setContentView(R.layout.shop_recommendation_category_layout);
	}

	/**
	 * Parses the reply to whichever request is pending; every branch returns false.
	 */
	public boolean handleResponse(Message msg)
	{
		int length = msg.getData().getInt("dataSize");
		byte data[] = msg.getData().getByteArray("data");
		int i;
		StringBuffer sb;
		// the index tells which pending request this response answers
		int index = httpTask.getPendingRequest();
		// Clearing the pending number first lets the methods called below send the next request.
		httpTask.setPendingRequest(-1);
		switch(index)
		{
		case 0:
			sb = new StringBuffer("0");
			// The version-check reply is two longs; only the shop version is compared.
			long newGoodsVersion = AppUtils.readLong(data, sb);
			long newShopVersion = AppUtils.readLong(data, sb);
			reloadIfShopChanged(newGoodsVersion, newShopVersion);
			break;
		case 1:
			sb = new StringBuffer("0");
			// Cleared here so that a version check arriving while this reload is still in progress
			// causes another reload.
			dataLoaded = false;
			version = AppUtils.readFloat(data, sb);
			downloadUrl = AppUtils.readString(data, sb);
			// Runs as soon as the version and download URL are read, before the rest of the
			// payload.
			checkForUpdate();
			shopVersion = AppUtils.readLong(data, sb);
			carriageFee = AppUtils.readFloat(data, sb);
			freeCarriageThreshold = AppUtils.readFloat(data, sb);
			// sb is passed to every read in turn, so these reads must follow the payload's exact
			// field order. Each layout block is read into its fields and then scaled to the
			// screen.
			primaryShopInfo.cellHeight = AppUtils.readInt(data, sb);
			primaryShopInfo.columnCount = AppUtils.readInt(data, sb);
			primaryShopInfo.cellWidth = AppUtils.readInt(data, sb);
			primaryShopInfo.singleColumnSpacing = AppUtils.readInt(data, sb);
			primaryShopInfo.imageBounds[0] = AppUtils.readInt(data, sb);
			primaryShopInfo.imageBounds[1] = AppUtils.readInt(data, sb);
			primaryShopInfo.imageBounds[2] = AppUtils.readInt(data, sb);
			primaryShopInfo.imageBounds[3] = AppUtils.readInt(data, sb);
			primaryShopInfo.nameBounds[0] = AppUtils.readInt(data, sb);
			primaryShopInfo.nameBounds[1] = AppUtils.readInt(data, sb);
			primaryShopInfo.nameBounds[2] = AppUtils.readInt(data, sb);
			primaryShopInfo.nameBounds[3] = AppUtils.readInt(data, sb);
			primaryShopInfo.nameTextSize = AppUtils.readInt(data, sb);
			primaryShopInfo.oriPricePosition[0] = AppUtils.readInt(data, sb);
			primaryShopInfo.oriPricePosition[1] = AppUtils.readInt(data, sb);
			primaryShopInfo.priceTextSize = AppUtils.readInt(data, sb);
			primaryShopInfo.oriPriceTextSize = AppUtils.readInt(data, sb);
			primaryShopInfo.discountPriceOffset[0] = AppUtils.readInt(data, sb);
			primaryShopInfo.discountPriceOffset[1] = AppUtils.readInt(data, sb);
			primaryShopInfo.discountPriceTextSize = AppUtils.readInt(data, sb);
			primaryShopInfo.addCartButtonBounds[0] = AppUtils.readInt(data, sb);
			primaryShopInfo.addCartButtonBounds[1] = AppUtils.readInt(data, sb);
			primaryShopInfo.addCartButtonBounds[2] = AppUtils.readInt(data, sb);
			primaryShopInfo.addCartButtonBounds[3] = AppUtils.readInt(data, sb);
			primaryShopInfo.pageSize = AppUtils.readInt(data, sb);
			primaryShopInfo.scaleToScreen(this);
			secondaryShopInfo.cellHeight = AppUtils.readInt(data, sb);
			secondaryShopInfo.columnCount = AppUtils.readInt(data, sb);
			secondaryShopInfo.cellWidth = AppUtils.readInt(data, sb);
			secondaryShopInfo.singleColumnSpacing = AppUtils.readInt(data, sb);
			secondaryShopInfo.imageBounds[0] = AppUtils.readInt(data, sb);
			secondaryShopInfo.imageBounds[1] = AppUtils.readInt(data, sb);
			secondaryShopInfo.imageBounds[2] = AppUtils.readInt(data, sb);
			secondaryShopInfo.imageBounds[3] = AppUtils.readInt(data, sb);
			secondaryShopInfo.nameBounds[0] = AppUtils.readInt(data, sb);
			secondaryShopInfo.nameBounds[1] = AppUtils.readInt(data, sb);
			secondaryShopInfo.nameBounds[2] = AppUtils.readInt(data, sb);
			secondaryShopInfo.nameBounds[3] = AppUtils.readInt(data, sb);	
			secondaryShopInfo.nameTextSize = AppUtils.readInt(data, sb);
			secondaryShopInfo.oriPricePosition[0] = AppUtils.readInt(data, sb);
			secondaryShopInfo.oriPricePosition[1] = AppUtils.readInt(data, sb);
			secondaryShopInfo.priceTextSize = AppUtils.readInt(data, sb);
			secondaryShopInfo.oriPriceTextSize = AppUtils.readInt(data, sb);
			secondaryShopInfo.discountPriceOffset[0] = AppUtils.readInt(data, sb);
			secondaryShopInfo.discountPriceOffset[1] = AppUtils.readInt(data, sb);
			secondaryShopInfo.discountPriceTextSize = AppUtils.readInt(data, sb);
			secondaryShopInfo.addCartButtonBounds[0] = AppUtils.readInt(data, sb);
			secondaryShopInfo.addCartButtonBounds[1] = AppUtils.readInt(data, sb);
			secondaryShopInfo.addCartButtonBounds[2] = AppUtils.readInt(data, sb);
			secondaryShopInfo.addCartButtonBounds[3] = AppUtils.readInt(data, sb);
			secondaryShopInfo.pageSize = AppUtils.readInt(data, sb);
			secondaryShopInfo.scaleToScreen(this);
			
			// A count outside 0 to 10 abandons parsing: both counts are zeroed and no bitmaps
			// load. Layout data already read in this pass is kept.
			recommendationCount = AppUtils.readInt(data, sb);
			if(recommendationCount < 0 || recommendationCount > recommendationIds.length)
			{
				recommendationCount = 0;
				categoryCount = 0;
				return false;
			}
			// A flag of 1 means the entry carries its own layout block; otherwise that block is
			// absent from the stream and the default layout is used later.
			for(i = 0; i < recommendationCount; i++)
			{
				recommendationIds[i] = AppUtils.readInt(data, sb);
				recommendationNames[i] = AppUtils.readString(data, sb);
				recommendationVersions[i] = AppUtils.readLong(data, sb);
				recommendationShops[i].enabled = AppUtils.readInt(data, sb) == 1;
				if(recommendationShops[i].enabled)
				{
					recommendationShops[i].cellHeight = AppUtils.readInt(data, sb);
					recommendationShops[i].columnCount = AppUtils.readInt(data, sb);
					recommendationShops[i].cellWidth = AppUtils.readInt(data, sb);
					recommendationShops[i].singleColumnSpacing = AppUtils.readInt(data, sb);
					recommendationShops[i].imageBounds[0] = AppUtils.readInt(data, sb);
					recommendationShops[i].imageBounds[1] = AppUtils.readInt(data, sb);
					recommendationShops[i].imageBounds[2] = AppUtils.readInt(data, sb);
					recommendationShops[i].imageBounds[3] = AppUtils.readInt(data, sb);
					recommendationShops[i].nameBounds[0] = AppUtils.readInt(data, sb);
					recommendationShops[i].nameBounds[1] = AppUtils.readInt(data, sb);
					recommendationShops[i].nameBounds[2] = AppUtils.readInt(data, sb);
					recommendationShops[i].nameBounds[3] = AppUtils.readInt(data, sb);
					recommendationShops[i].nameTextSize = AppUtils.readInt(data, sb);
					recommendationShops[i].oriPricePosition[0] = AppUtils.readInt(data, sb);
					recommendationShops[i].oriPricePosition[1] = AppUtils.readInt(data, sb);
					recommendationShops[i].priceTextSize = AppUtils.readInt(data, sb);
					recommendationShops[i].oriPriceTextSize = AppUtils.readInt(data, sb);
					recommendationShops[i].discountPriceOffset[0] = AppUtils.readInt(data, sb);
					recommendationShops[i].discountPriceOffset[1] = AppUtils.readInt(data, sb);
					recommendationShops[i].discountPriceTextSize = AppUtils.readInt(data, sb);
					recommendationShops[i].addCartButtonBounds[0] = AppUtils.readInt(data, sb);
					recommendationShops[i].addCartButtonBounds[1] = AppUtils.readInt(data, sb);
					recommendationShops[i].addCartButtonBounds[2] = AppUtils.readInt(data, sb);
					recommendationShops[i].addCartButtonBounds[3] = AppUtils.readInt(data, sb);
					recommendationShops[i].pageSize = AppUtils.readInt(data, sb);
					recommendationShops[i].scaleToScreen(this);
				}
			}
			
			// Groups are limited to 20, the capacity of categoryGroupIds.
			categoryCount = AppUtils.readInt(data, sb);
			if(categoryCount < 0 || categoryCount > categoryGroupIds.length)
			{
				recommendationCount = 0;
				categoryCount = 0;
				return false;
			}
			for(i = 0; i < categoryCount; i++)
			{
				categoryGroupIds[i] = AppUtils.readInt(data, sb);
				categoryNames[i] = AppUtils.readString(data, sb);
				categoryVersions[i] = AppUtils.readLong(data, sb);
				subCategoryCounts[i] = AppUtils.readInt(data, sb);
				// A sub-category count above 10 rejects the whole payload in the same way as the
				// other count checks.
				if(subCategoryCounts[i] < 0 || subCategoryCounts[i] > subCategoryIds[i].length)
				{
					subCategoryCounts[i] = 0;
					recommendationCount = 0;
					categoryCount = 0;
					return false;
				}
				// The name and layout vectors are appended to; clearCategories emptied them before
				// requestHomeData sent this request.
				for(int j = 0; j < subCategoryCounts[i]; j++)
				{
					String subname = AppUtils.readString(data, sb);
					subCategoryNames[i].addElement(subname);
					subCategoryIds[i][j] = AppUtils.readInt(data, sb);
					int left = AppUtils.readInt(data, sb);
					int top = AppUtils.readInt(data, sb);
					int width = AppUtils.readInt(data, sb);
					int height = AppUtils.readInt(data, sb);
					// Each rectangle is stored as left, top, width, height in server units, and
					// addCategoryView scales it later.
					subCategoryLayouts[i].addElement(new int[]{left, top, width, height});
				}
				categoryShops[i].enabled = AppUtils.readInt(data, sb) == 1;
				if(categoryShops[i].enabled)
				{
					categoryShops[i].cellHeight = AppUtils.readInt(data, sb);
					categoryShops[i].columnCount = AppUtils.readInt(data, sb);
					categoryShops[i].cellWidth = AppUtils.readInt(data, sb);
					categoryShops[i].singleColumnSpacing = AppUtils.readInt(data, sb);
					categoryShops[i].imageBounds[0] = AppUtils.readInt(data, sb);
					categoryShops[i].imageBounds[1] = AppUtils.readInt(data, sb);
					categoryShops[i].imageBounds[2] = AppUtils.readInt(data, sb);
					categoryShops[i].imageBounds[3] = AppUtils.readInt(data, sb);
					categoryShops[i].nameBounds[0] = AppUtils.readInt(data, sb);
					categoryShops[i].nameBounds[1] = AppUtils.readInt(data, sb);
					categoryShops[i].nameBounds[2] = AppUtils.readInt(data, sb);
					categoryShops[i].nameBounds[3] = AppUtils.readInt(data, sb);
					categoryShops[i].nameTextSize = AppUtils.readInt(data, sb);
					categoryShops[i].oriPricePosition[0] = AppUtils.readInt(data, sb);
					categoryShops[i].oriPricePosition[1] = AppUtils.readInt(data, sb);
					categoryShops[i].priceTextSize = AppUtils.readInt(data, sb);
					categoryShops[i].oriPriceTextSize = AppUtils.readInt(data, sb);
					categoryShops[i].discountPriceOffset[0] = AppUtils.readInt(data, sb);
					categoryShops[i].discountPriceOffset[1] = AppUtils.readInt(data, sb);
					categoryShops[i].discountPriceTextSize = AppUtils.readInt(data, sb);
					categoryShops[i].addCartButtonBounds[0] = AppUtils.readInt(data, sb);
					categoryShops[i].addCartButtonBounds[1] = AppUtils.readInt(data, sb);
					categoryShops[i].addCartButtonBounds[2] = AppUtils.readInt(data, sb);
					categoryShops[i].addCartButtonBounds[3] = AppUtils.readInt(data, sb);
					categoryShops[i].pageSize = AppUtils.readInt(data, sb);
					categoryShops[i].scaleToScreen(this);
				}
			}
			
			// Starts the bitmap pass; categories follow once every banner image is placed.
			recommendationIndex = 0;
			loadRecommendationBitmaps();
			break;
		case 2:
			// Stores the downloaded image under the id and version it was requested for, and the
			// next loop call then finds it in the cache.
			LoginSessionManager.cacheBitmap(Integer.valueOf(recommendationIds[recommendationIndex]).toString(), data, length, recommendationVersions[recommendationIndex]);
			loadRecommendationBitmaps();
			break;
		case 3:
			// Same as the banner case, keyed by category group id.
			LoginSessionManager.cacheBitmap(Integer.valueOf(categoryGroupIds[categoryIndex]).toString(), data, length, categoryVersions[categoryIndex]);
			loadCategoryBitmaps();
			break;
		}
		return false;
	}
	
	/**
	 * Empties the banner, the category rows and the sub-category vectors before a full reload. The
	 * banner view is added back because it is a child of the category container.
	 */
	private void clearCategories()
	{
		recommendationView.clear();
		bitmapCache.removeAllElements();
		categoryLayout.removeAllViews();
		categoryLayout.addView(recommendationView);
		int i;
		for(i = 0; i < 20; i++)
		{
			subCategoryNames[i].removeAllElements();
			subCategoryLayouts[i].removeAllElements();
		}
		System.gc();
	}

	/**
	 * Does nothing until a shop is selected. The same shop with a known version only gets a
	 * version check; a new shop, or a shopVersion of zero, gets a full reload.
	 */
	private void refreshZoneData()
	{
		if(AppState.selectedShopName != null)
		{
			findViewById(R.id.need_selected_shop_hint_view).setVisibility(View.GONE);
			findViewById(R.id.search_button_layout).setVisibility(View.VISIBLE);
			if(AppState.selectedShopName == AppState.loadedShopName && shopVersion != 0)
			{
				requestShopData();
			}
			else
			{
				clearCategories();
				AppState.loadedShopName = AppState.selectedShopName;
				requestHomeData();
			}
		}
	}

	/**
	 * The dialog appears once; after that each call counts down from 20, and the dialog may appear
	 * again when the count reaches zero. It is skipped while version is -1 or not above 1.0.
	 */
	private void checkForUpdate()
	{
		if(version != -1 && version > 1.0)
		{
			if(!updateDialogShown)
			{
				updateDialogShown = true;
				dialogCountdown = 20;
				new ConfirmDialog(this, new ExternalLinkDialogListener(this), "\u8B66\u544A", "\u6709\u6700\u65B0\u7248\u672C\uFF0C\u53BB\u5347\u7EA7\uFF1F", new String[]{"\u53D6\u6D88", "\u786E\u5B9A"}).show();
			}
			else if(--dialogCountdown == 0)
				updateDialogShown = false;
		}
	}

	final void openLocationPage()
	{
		openActivity(LocationShopController.class);
	}

	/**
	 * Search mode is passed in slot 10 and the shop version in slot 0.
	 */
	final void openSearch()
	{
		BaseActivity.stashData(ShopSearchAndExhibitionController.SEARCH_SHOP, 10);
		BaseActivity.stashData(shopVersion, 0);
		openActivity(ShopSearchAndExhibitionController.class);
	}

	/**
	 * Advances the banner one page and wraps from the last page to the first; this happens only
	 * while resumed and with at least two pages.
	 */
	private void rotateBanner()
	{
		if(resumed && recommendationView.getPageCount() > 1)
		{
			if(recommendationView.getCurrentPageIndex() == recommendationView.getPageCount() - 1)
				recommendationView.setCurrentPageIndex(0);
			else
				recommendationView.setCurrentPageIndex(recommendationView.getCurrentPageIndex() + 1);
		}
	}
	
	/**
	 * Sent only when idle. Pending number 1 routes the reply to the full payload parser.
	 */
	private void requestHomeData()
	{
		if(httpTask.getPendingRequest() == -1 && AppState.selectedShopName != null)
		{
			httpTask.setPendingRequest(1);
			Vector params = new Vector();
			params.add(new String[]{"1", "0"});
			params.add(new String[]{AppState.selectedShopName, "41"});
			httpTask.send("http://shop-api.example/Home", params, httpHandler);
		}
	}
	
	/**
	 * The version check also needs the screen to be resumed and a nonzero shopVersion; its reply
	 * is routed to case 0.
	 */
	private void requestShopData()
	{
		if(httpTask.getPendingRequest() == -1 && resumed && AppState.selectedShopName != null && shopVersion != 0)
		{
			httpTask.setPendingRequest(0);
			Vector params = new Vector();
			params.add(new String[]{"2", "0"});
			params.add(new String[]{AppState.selectedShopName, "41"});
			httpTask.send("http://shop-api.example/Home", params, httpHandler);
		}
	}
	
	/**
	 * Walks the recommendations from recommendationIndex, adding cached images as pages. On the
	 * first miss it requests that image and returns, and handleResponse case 2 calls back in to
	 * continue.
	 */
	private void loadRecommendationBitmaps()
	{
		if(httpTask.getPendingRequest() == -1)
		{
			Bitmap bitmap = null;
			while(recommendationIndex < recommendationCount)
			{
				if((bitmap = LoginSessionManager.getCachedBitmap(Integer.valueOf(recommendationIds[recommendationIndex]).toString(), recommendationVersions[recommendationIndex])) != null)
				{
					recommendationView.addPage(bitmap);
					// The first image sets the banner's size: full screen width and height scaled
					// by the same ratio, rounded by adding 0.5.
					if(recommendationIndex == 0)
					{
						android.view.ViewGroup.LayoutParams p = recommendationView.getLayoutParams();
						float ratio = (float)AppState.screenWidth / bitmap.getWidth();
						p.width = AppState.screenWidth;
						p.height = (int)(bitmap.getHeight() * ratio + 0.5f);
						recommendationView.setLayoutParams(p);	
					}
					recommendationIndex++;
				}
				else
				{
					// not cached yet: download it and continue when the response arrives
					httpTask.setPendingRequest(2);
					Vector params = new Vector();
					params.add(new String[]{"4", "0"});
					params.add(new String[]{Integer.valueOf(recommendationIds[recommendationIndex]).toString(), "39"});
					httpTask.send("http://shop-api.example/Home", params, httpHandler);
					return;
				}
			}
			// The category pass begins only after every banner image is in place.
			if(recommendationIndex == recommendationCount)
			{
				categoryIndex = 0;
				loadCategoryBitmaps();
			}
		}
	}
	
	/**
	 * Like the banner loop but without the idle check; its callers reach it only after the pending
	 * request is cleared. When it finishes, it sends any pending goods-name request and marks the
	 * data as loaded.
	 */
	private void loadCategoryBitmaps()
	{
		Bitmap bitmap = null;
		while(categoryIndex < categoryCount)
		{
			if((bitmap = LoginSessionManager.getCachedBitmap(Integer.valueOf(categoryGroupIds[categoryIndex]).toString(), categoryVersions[categoryIndex])) != null)
			{
				bitmapCache.addElement(bitmap);
				addCategoryView(bitmap, categoryIndex);
				categoryIndex++;
			}
			else
			{
				// not cached yet: download it and continue when the response arrives
				httpTask.setPendingRequest(3);
				Vector params = new Vector();
				params.add(new String[]{"4", "0"});
				params.add(new String[]{Integer.valueOf(categoryGroupIds[categoryIndex]).toString(), "39"});
				httpTask.send("http://shop-api.example/Home", params, httpHandler);
				return;
			}
		}
		
		if(refreshPending)
		{
			refreshPending = false;
			LoginSessionManager.getInstance().requestGoodsNames();
		}
		dataLoaded = true;
	}
	
	/**
	 * Runs on return to this screen: it resets the tabs to the home tab, updates the title and the
	 * cart badge, then marks the screen resumed before refreshZoneData so that requestShopData can
	 * pass its check.
	 */
	@Override
	public void clearNavigating()
	{
		super.clearNavigating();
		tabIndex = 0;
		recommendationTabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.recommendation_tab_selected));
		cartTabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.cart_button));
		myShopTabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.myshop_tab));
		titleView.setText(AppState.selectedShopName);
		setBadgeCount(ShopCartController.getTotalCount());
		resumed = true;
		refreshZoneData();
	}

	public boolean handleBannerTick(Message msg)
	{
		rotateBanner();
		return false;
	}

	/**
	 * Zeroing shopVersion makes the next refreshZoneData do a full reload; refreshPending then
	 * requests goods names once loading ends.
	 */
	public static void requestRefresh()
	{
		homeInstance.refreshPending = true;
		homeInstance.shopVersion = 0;
	}

	/**
	 * Gives the update countdown a step on each resume.
	 */
	@Override
	public void afterResume()
	{
		super.afterResume();
		checkForUpdate();
	}

	@Override
	public void onPauseHook()
	{
		super.onPauseHook();
		resumed = false;
	}

	/**
	 * Messages are dropped once BaseActivity.instance is null, as it is after onDestroy.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		boolean result = false;
		if(BaseActivity.instance != null)
		{
			if(msg.getTarget() == httpHandler)
				result = handleResponse(msg);
			else if(msg.getTarget() == timerHandler)
				result = handleBannerTick(msg);
		}
		return result;
	}

	/**
	 * Cancels outstanding work, clears every static reference to this screen and its helpers, then
	 * ends the process.
	 */
	@Override
	public void onDestroy()
	{
		httpTask.cancel();
		homeInstance = null;
		instance = null;
		sessionManager.destroy();
		sessionManager = null;
		locationHelper.cancelRequests();
		locationHelper = null;
		addressHelper.cancelRequest();
		addressHelper = null;
		super.onDestroy();
		System.exit(0);
	}
}
