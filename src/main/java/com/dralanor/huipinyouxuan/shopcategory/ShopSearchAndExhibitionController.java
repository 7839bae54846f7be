/*
 * Screen that lists a shop's goods, either for a category or recommendation entry (exhibition
 * mode) or for typed keywords with search history and name hints (search mode). onReceiveData
 * picks the mode and starts a subcategory-list request. Its reply fills the subcategory spinner
 * and calls resetList, which pages item lists through loadNextPage, then loadImages fetches
 * missing pictures one at a time. Every request goes through one client whose pending-request slot
 * allows a single request in flight, and replies return through handleMessage to onResponse.
 * Item-list and sync replies carry goods and shop versions that checkVersion compares, which can
 * trigger a reload or an update warning.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.zentelin.DialogClickListener;
import com.net.SignedRequest;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LayoutMetrics;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Handler.Callback serves two handlers: responseHandler for network replies and focusHandler for
 * the delayed focus request in search mode, told apart by message target in handleMessage.
 */
public class ShopSearchAndExhibitionController extends BaseActivity implements
		Handler.Callback, View.OnTouchListener, DialogClickListener {

	// request kinds stored as the client's pending request
	private static final int SYNC_REQUEST = 0;
	private static final int SUBCATEGORY_LIST_REQUEST = 1;
	private static final int ITEM_LIST_REQUEST = 2;
	private static final int ITEM_IMAGE_REQUEST = 3;
	private static final int STOCK_REQUEST = 4;

	// page modes
	static final int EXHIBITION_SHOP = 0;
	/**
	 * Page mode comes from the opener's data under key 10 in onReceiveData and decides which views
	 * initViews wires up.
	 */
	static final int SEARCH_SHOP = 1;

	// search modes
	private static final int CATEGORY_SEARCH = 0;
	private static final int KEYWORD_SEARCH = 1;
	private static final int SUBCATEGORY_SEARCH = 2;

	private static final int TAB_RECOMMENDATION = 0;
	private static final int TAB_HISTORY = 1;

	// navigation bar display states
	private static final int DISPLAY_NONE = 0;
	private static final int DISPLAY_CANCEL = 1;
	private static final int DISPLAY_CART = 2;

	/**
	 * Stored as categoryId during a keyword search, where no category applies.
	 */
	private static final int INVALID_ITEM = -1;

	// request parameter tags
	private static final String TAG_SHOP = "41", TAG_CATEGORY = "39",
			TAG_KEYWORD = "37", TAG_OFFSET = "35", TAG_COUNT = "36";
	/**
	 * The first two are the request kinds loadNextPage sends for item lists, chosen through
	 * requestType; the third is sent only as the subcategory-list request for a category.
	 */
	private static final String REQUEST_ITEM_CATEGORY = "10",
			REQUEST_ITEM_KEYWORD = "11",
			REQUEST_ITEM_CATEGORY_COMBINE = "12";
	private static final String SERVICE_URL = "http://shopserver.example/Home";
	private static final String PARAM_OPTIONS = "28", PARAM_DIRECTION = "32";
	private static final String SORT_DEFAULT = "29", SORT_HOTTEST = "30",
			SORT_PRICE = "31";
	private static final String SORT_ASCENDING = "33", SORT_DESCENDING = "34";
	private static final String TAG_SUBCATEGORY = "42";

	/**
	 * Static, so every instance and the static loader share one list, kept newest first; the
	 * history adapter wraps this same vector, and the list is written to disk by
	 * saveSearchHistory.
	 */
	static Vector<String> searchHistory = new Vector<String>();
	private ShopSearchSuggestionAdapter hintAdapter;
	Vector<String> hintList;
	private LinearLayout historyLayout;
	ListView historyListView;
	ShopSearchSuggestionAdapter historyAdapter;
	EditText searchEdit;
	Handler focusHandler;
	boolean resultsShown;
	private SignedRequest requestClient;
	private Handler responseHandler;
	private String requestType;
	private int categoryId;
	private String subCategoryName;
	String keyword;
	private int totalCount;
	/**
	 * Absolute index of the first item of the most recently requested page; with pageSize it
	 * bounds the page that loadImages walks and isPageRendered checks.
	 */
	private int loadedOffset;
	/**
	 * Items asked for per page, taken from listLayout on reset and shrunk to the remainder when
	 * the last page is short.
	 */
	private int pageSize;
	/**
	 * Index into items of the next item whose image still has to be attached.
	 */
	private int renderIndex;
	/**
	 * False from the moment an item-list request is sent until its reply has been parsed.
	 */
	private boolean pageReady;
	private boolean allLoaded;
	/**
	 * Selects which loader refreshIfChanged reruns after the goods version changes.
	 */
	private int searchMode;
	private Button leftButton;
	private Button rightButton;
	private InputMethodManager inputManager;
	private TextView badgeView;
	int displayState;
	/**
	 * True between clearNavigating and onPauseHook; requestSync and the update warning in
	 * isVersionStale both depend on it.
	 */
	private boolean resumed;
	int pageMode;
	/**
	 * Set when onDataReady delivers a version and cleared on pause, so clearNavigating sends a
	 * sync request only when no fresh data came in.
	 */
	private boolean dataLoaded;
	LinearLayout exhibitionView;
	private Vector items;
	private ShopItemListAdapter itemAdapter;
	private ListView itemListView;
	Vector<String> subcategories;
	private Spinner subcategorySpinner;
	ShopSearchSuggestionAdapter subcategoryAdapter;
	private Spinner sortSpinner;
	private ShopSearchSuggestionAdapter sortAdapter;
	private LayoutMetrics listLayout;
	private Bitmap headImage;
	private ImageView headImageView;
	private Button searchPopButton;
	private int tab;
	ListView hintListView;
	/**
	 * Zero means no version is known yet; checkVersion and requestSync both treat it that way.
	 */
	long shopVersion = 0L;
	private long goodsVersion = 0L;

	/**
	 * Begins a category listing: the spinner is reduced to its all-subcategories entry and a
	 * subcategory-list request is sent; the reply goes through onResponse to resetList, which
	 * fetches items by category id. The call does nothing while another request is in flight or no
	 * shop is selected, so callers cannot rely on it having started.
	 */
	private void loadCategory(int categoryId, LayoutMetrics metrics,
			String subcategory) {

		if (requestClient.getPendingRequest() == -1
				&& AppState.selectedShopName != null) {

			this.searchMode = CATEGORY_SEARCH;

			this.listLayout = metrics;

			this.subCategoryName = subcategory;

			// Index 0 is the all-subcategories entry, so the names appended by the reply begin at
			// index 1; onResponse adds one to the found index for that reason.
			this.subcategories.removeAllElements();
			this.subcategories.add("全部子类");
			if (this.subcategoryAdapter != null && this.subcategorySpinner != null) {
				this.subcategoryAdapter.notifyDataSetChanged();
			}

			this.requestType = REQUEST_ITEM_CATEGORY;
			this.categoryId = categoryId;
			this.keyword = null;

			this.requestClient.setPendingRequest(SUBCATEGORY_LIST_REQUEST);

			Vector params = new Vector();

			params.add(new String[] { REQUEST_ITEM_CATEGORY_COMBINE, "0" });
			params.add(new String[] { AppState.selectedShopName, TAG_SHOP });
			params.add(new String[] { Integer.valueOf(categoryId)
					.toString(), TAG_CATEGORY });
			requestClient.send(SERVICE_URL, params, this.responseHandler);
		}
	}

	/**
	 * Same flow as loadCategory, except that a non-null subName switches later item requests to
	 * keyword lookup with subName as the keyword, while the subcategory list is still fetched by
	 * category id.
	 */
	private void loadCategoryWithSub(int categoryId, LayoutMetrics metrics,
			String subcategory, String subName) {

		if (requestClient.getPendingRequest() == -1
				&& AppState.selectedShopName != null) {

			this.searchMode = SUBCATEGORY_SEARCH;

			this.listLayout = metrics;

			this.categoryId = categoryId;
			this.subCategoryName = subcategory;

			this.subcategories.removeAllElements();
			this.subcategories.add("全部子类");
			if (this.subcategoryAdapter != null && this.subcategorySpinner != null) {
				this.subcategoryAdapter.notifyDataSetChanged();
			}

			if (subName != null) {
				this.requestType = REQUEST_ITEM_KEYWORD;
				this.keyword = subName;
			} else {
				this.requestType = REQUEST_ITEM_CATEGORY;
				this.keyword = null;
			}

			this.requestClient.setPendingRequest(SUBCATEGORY_LIST_REQUEST);

			Vector params = new Vector();

			params.add(new String[] { REQUEST_ITEM_CATEGORY_COMBINE, "0" });
			params.add(new String[] { AppState.selectedShopName, TAG_SHOP });
			params.add(new String[] { Integer.valueOf(categoryId)
					.toString(), TAG_CATEGORY });
			requestClient.send(SERVICE_URL, params, this.responseHandler);
		}
	}

	private void setHeadImage(Bitmap image) {
		this.headImage = image;
	}

	/**
	 * Works only in search mode, because searchEdit and historyAdapter are created in initViews
	 * for SEARCH_SHOP alone. The text currently in the search field, not the keyword argument, is
	 * put at the front of the history and saved when no exact match exists; a repeated term keeps
	 * its old position.
	 */
	void searchKeyword(String keyword, LayoutMetrics metrics,
			String subName) {

		if (requestClient.getPendingRequest() == -1
				&& AppState.selectedShopName != null) {

			boolean contains = false;
			for (int i = 0; i < searchHistory.size(); i++) {
				if (searchHistory.elementAt(i).equals(searchEdit
						.getText().toString())) {
					contains = true;
					break;
				}
			}

			if (!contains) {
				searchHistory.insertElementAt(searchEdit.getText()
						.toString(), 0);
				saveSearchHistory();
			}

			historyAdapter.notifyDataSetChanged();

			this.searchMode = KEYWORD_SEARCH;

			this.listLayout = metrics;

			this.subCategoryName = subName;

			this.subcategories.removeAllElements();
			this.subcategories.add("全部子类");
			if (this.subcategoryAdapter != null && this.subcategorySpinner != null) {
				this.subcategoryAdapter.notifyDataSetChanged();
			}
			this.requestType = REQUEST_ITEM_KEYWORD;
			this.categoryId = INVALID_ITEM;
			this.keyword = keyword;

			this.requestClient.setPendingRequest(SUBCATEGORY_LIST_REQUEST);

			Vector params = new Vector();

			// The subcategory list for a keyword search is requested by keyword rather than by
			// category id.
			params.add(new String[] { "13", "0" });
			params.add(new String[] { AppState.selectedShopName, TAG_SHOP });
			params.add(new String[] { keyword, TAG_KEYWORD });

			this.requestClient.send(SERVICE_URL, params, this.responseHandler);
		}
	}

	/**
	 * When the head image is visible the sort bar is hidden (see onVersionChanged), so default
	 * sorting is sent whatever the spinner holds. Otherwise the spinner positions follow the order
	 * of sortTypes in initViews, and a position outside 0 to 3 adds no sort parameter.
	 */
	private void appendFilterParams(Vector params) {

		if (this.headImageView.getVisibility() == View.VISIBLE) {
			params.add(new String[] { SORT_DEFAULT, PARAM_OPTIONS });
		} else {
			switch (this.sortSpinner.getSelectedItemPosition()) {
			case 0: // default
				params.add(new String[] { SORT_DEFAULT, PARAM_OPTIONS });
				break;
			case 1: // best selling
				params.add(new String[] { SORT_HOTTEST, PARAM_OPTIONS });
				break;
			case 2: // cheap to expensive
				params.add(new String[] { SORT_PRICE, PARAM_OPTIONS });
				params.add(new String[] { SORT_ASCENDING, PARAM_DIRECTION });
				break;
			case 3: // expensive to cheap
				params.add(new String[] { SORT_PRICE, PARAM_OPTIONS });
				params.add(new String[] { SORT_DESCENDING, PARAM_DIRECTION });
				break;
			}
		}
	}

	/**
	 * A zero field takes the incoming value first, so the first reply after start cannot look
	 * changed. The shop check short-circuits the goods check, so when the shop version differs the
	 * goods version is not updated on that reply. Example: stored shop 5 and goods 6, reply shop 5
	 * and goods 7: isVersionStale is false, refreshIfChanged stores 7, reruns the current loader
	 * and the method returns true, telling the caller to discard the reply.
	 */
	private boolean checkVersion(long goodsVersion, long shopVersion) {

		if (this.shopVersion == 0)
			this.shopVersion = shopVersion;
		if (this.goodsVersion == 0)
			this.goodsVersion = goodsVersion;

		if (this.isVersionStale(shopVersion) || this.refreshIfChanged(goodsVersion)) {
			return true;
		}

		return false;
	}

	/**
	 * Parses the reply according to which request was pending. The same offset buffer is passed to
	 * every read in order, so the reads walk through the payload in sequence. Returns false in
	 * every case.
	 */
	private boolean onResponse(Message msg) {
		Bundle bundle = msg.getData();

		int size = bundle.getInt("dataSize");
		byte[] data = bundle.getByteArray("data");
		StringBuffer offset = new StringBuffer("0");

		// The client's pending request is the kind of request in flight, with -1 meaning
		// idle. It is cleared before the switch so each branch below can send a follow-up request.
		int pendingRequest = this.requestClient.getPendingRequest();
		this.requestClient.setPendingRequest(-1);

		switch (pendingRequest) {
		// Sent by requestSync after resuming; when neither version changed, stock counts are
		// refreshed for the items already shown.
		case SYNC_REQUEST:

			long newGoodsVersion = AppUtils.readLong(data, offset);

			// Java evaluates arguments left to right, so the first long read is the goods version
			// and the second is the shop version. Swapping them changes which check sees which
			// value.
			boolean syncOutdated = this.checkVersion(newGoodsVersion,
					AppUtils.readLong(data, offset));

			if (!syncOutdated) {
				this.requestStock();
			}
			break;
		case SUBCATEGORY_LIST_REQUEST:

			// A name that matches subCategoryName leaves its index here; no match keeps -1, which
			// selects index 0, the all-subcategories entry. Example: reply A, B, C with
			// subCategoryName B gives index 1 and selection 2.
			int subcategoryCount = AppUtils.readInt(data, offset);
			int subcategoryIndex = -1;
			for (int i = 0; i < subcategoryCount; i++) {

				String subcategoryName = AppUtils.readString(data, offset);
				this.subcategories.addElement(subcategoryName);

				if ((this.subCategoryName != null)
						&& (this.subCategoryName.equals(subcategoryName))) {
					subcategoryIndex = i;
				}
			}
			if (this.subCategoryName != null) {

				this.subcategoryAdapter.notifyDataSetChanged();

				this.subcategorySpinner.setSelection(subcategoryIndex + 1);

			} else if (this.pageMode == EXHIBITION_SHOP
					&& this.keyword != null) {
				// An exhibition opened with a keyword selects a trailing blank entry instead of
				// any real subcategory name.
				this.subcategories.add(" ");
				this.subcategoryAdapter.notifyDataSetChanged();
				this.subcategorySpinner.setSelection(this.subcategories
						.size() - 1);
			} else {
				this.subcategoryAdapter.notifyDataSetChanged();
				this.subcategorySpinner.setSelection(0);
			}

			// The item list restarts from its first page only after the spinner has been refilled.
			this.resetList();
			break;
		case ITEM_LIST_REQUEST:

			// Cleared before the version check, so a discarded reply still ends the loading-more
			// state.
			this.itemAdapter.setLoadingMore(false);

			boolean listOutdated = this.checkVersion(AppUtils.readLong(data, offset),
					AppUtils.readLong(data, offset));

			if (!listOutdated) {
				this.totalCount = AppUtils.readInt(data, offset);
				// Last-page clamp. Example: total 23, offset 20, page 10 gives pageSize 3 and
				// allLoaded becomes true because 20 + 3 equals 23; the shrunk size persists until
				// resetList reads listLayout again.
				if (this.loadedOffset + this.pageSize > this.totalCount) {
					this.pageSize = this.totalCount - this.loadedOffset;
				}

				// Pages are appended in request order, so each item's position in items equals its
				// absolute index in the result.
				for (int i = this.loadedOffset; i < this.loadedOffset
						+ this.pageSize; i++) {
					GoodsItemView itemView = new GoodsItemView(this);

					LoginSessionManager.parseItem(itemView, data,
							offset);

					this.items.addElement(itemView);
				}

				this.pageReady = true;
				this.allLoaded = (this.loadedOffset + this.pageSize == this.totalCount);

				// An empty result shows the footer instead of starting image loading.
				if (this.totalCount == 0) {

					this.itemAdapter.setHasFooter(true);
					this.itemAdapter.setLayoutConfig(this.listLayout);
				} else {
					this.renderIndex = this.loadedOffset;
					this.loadImages();
				}
			}
			break;
		case ITEM_IMAGE_REQUEST:

			// loadImages sends one image request at a time and stops until its reply arrives, so
			// this reply belongs to the item at renderIndex; once cached under the item's id and
			// timestamp, the next loadImages call finds it and moves on.
			GoodsItemView itemView = (GoodsItemView) this.items
					.elementAt(this.renderIndex);
			LoginSessionManager.cacheBitmap(Integer.valueOf(
					itemView.getID()).toString(), data, size,
					itemView.getTimestamp(0));

			this.loadImages();
			break;
		case STOCK_REQUEST:

			// The reply must list one stock value per loaded item, in the order requestStock sent
			// the ids.
			int itemTypeCount = AppUtils.readInt(data, offset);

			if (itemTypeCount == this.items.size()) {

				for (int i = 0; i < itemTypeCount; i++) {
					int stock = AppUtils.readInt(data, offset);
					((GoodsItemView) this.items.elementAt(i)).setStock(stock);
				}
			} else {
				AppUtils.printThenCrash("itemTypeCount error!");
			}
			break;
		}
		return false;
	}

	/**
	 * Runs once per onReceiveData with a new client and handler, so replies route to this
	 * instance's onResponse. pageReady and allLoaded begin true so nothing looks in flight before
	 * the first load.
	 */
	private void initState(int mode) {

		this.resumed = false;
		this.dataLoaded = false;

		this.pageMode = mode;

		this.items = new Vector();

		this.subcategories = new Vector();

		this.requestClient = new SignedRequest();
		this.responseHandler = new Handler(this);

		this.subCategoryName = null;

		this.pageReady = true;
		this.allLoaded = true;

		// Starting in keyword mode means a version change before any search only updates
		// shopVersion.
		this.searchMode = KEYWORD_SEARCH;
	}

	/**
	 * Only search mode has a search field to write into.
	 */
	void setSearchText(String text) {
		if (this.pageMode == SEARCH_SHOP) {
			this.searchEdit.setText(text);
		}
	}

	/**
	 * Any shop version that differs asks the recommendation screen to refresh. In keyword mode the
	 * new value is adopted quietly and false lets the goods check run. Otherwise true is returned;
	 * when resumed, the version is adopted and a warning whose button closes this page is shown,
	 * and when not resumed the stored version stays old, so a later reply compares against it
	 * again.
	 */
	private boolean isVersionStale(long newVersion) {

		if (newVersion != this.shopVersion) {

			ShopRecommendationAndCategoryController.requestRefresh();

			if (this.searchMode == KEYWORD_SEARCH) {
				this.shopVersion = newVersion;
				return false;
			}

			if (this.resumed) {

				this.shopVersion = newVersion;
				new ConfirmDialog(this, this, "警告", "商店数据更新啦～",
						new String[] { "确定" }).show();
			}

			return true;
		}

		return false;
	}

	/**
	 * The right navigation button is blank, shows cancel text on a button background, or gives way
	 * to the cart image; the badge reappears only when setBadgeCount left text in it.
	 */
	private void setDisplayState(int state) {
		ImageView cartImage = (ImageView) findViewById(R.id.cart_image);
		this.displayState = state;

		switch (state) {
		case DISPLAY_NONE:
			cartImage.setVisibility(View.INVISIBLE);
			this.badgeView.setVisibility(View.INVISIBLE);
			this.rightButton.setText(null);
			this.rightButton.setBackgroundDrawable(null);
			break;
		case DISPLAY_CANCEL:
			cartImage.setVisibility(View.INVISIBLE);
			this.badgeView.setVisibility(View.INVISIBLE);
			this.rightButton.setText("取消");
			this.rightButton.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.button_205));
			break;
		case DISPLAY_CART:
			cartImage.setVisibility(View.VISIBLE);
			if (this.badgeView.getText().length() > 0) {
				this.badgeView.setVisibility(View.VISIBLE);
			}
			this.rightButton.setBackgroundDrawable(null);
			this.rightButton.setText(null);
			break;
		}
	}

	/**
	 * In exhibition mode picking a subcategory drops any keyword, so later pages are fetched by
	 * category. The list reloads when either name is null or the names differ: null to A reloads,
	 * A to A does not, A to null reloads.
	 */
	void onSubcategorySelected(String name) {
		if (this.pageMode == EXHIBITION_SHOP) {
			this.requestType = REQUEST_ITEM_CATEGORY;
			this.keyword = null;
		}

		if (this.subCategoryName == null || name == null
				|| this.subCategoryName != name
				&& !this.subCategoryName.equals(name)) {
			this.subCategoryName = name;
			this.resetList();
		}
	}

	/**
	 * Adopts the new goods version and reruns the loader of the current search mode with its
	 * stored arguments, which rebuilds the subcategory list and restarts paging. onResponse
	 * cleared the pending request before calling here, so the loader's idle check passes.
	 */
	private boolean refreshIfChanged(long newVersion) {

		if (newVersion != this.goodsVersion) {

			this.goodsVersion = newVersion;

			switch (this.searchMode) {
			case CATEGORY_SEARCH:
				this.loadCategory(this.categoryId, this.listLayout,
						this.subCategoryName);
				break;
			case KEYWORD_SEARCH:
				this.searchKeyword(this.keyword, this.listLayout,
						this.subCategoryName);
				break;
			case SUBCATEGORY_SEARCH:
				this.loadCategoryWithSub(this.categoryId, this.listLayout,
						this.subCategoryName, this.keyword);
				break;
			}

			return true;
		}

		return false;
	}

	/**
	 * Any real position restarts the list from the first page with the current filters.
	 */
	void reloadOnSelect(int position) {
		if (position != AdapterView.INVALID_POSITION) {
			this.resetList();
		}
	}

	private void setTitle(String title) {

		TextView centerText = (TextView) this
				.findViewById(R.id.navigation_center_textview);
		centerText.setText(title);

	}

	/**
	 * Refills the hint list with names matching the text; an empty or null text leaves it empty.
	 * Hints replace the history panel while any exist, and the history returns when none do.
	 */
	final void updateHintList(String keyword) {

		if (this.pageMode == SEARCH_SHOP) {

			this.hintList.clear();

			if (keyword != null && keyword.length() > 0) {

				LoginSessionManager.findMatchingNames(keyword, this.hintList);

			}

			this.hintAdapter.notifyDataSetChanged();

			if (this.hintList.size() > 0) {

				this.historyLayout.setVisibility(View.GONE);

				this.hintListView.setVisibility(View.VISIBLE);

			} else {

				this.historyLayout.setVisibility(View.VISIBLE);

				this.hintListView.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * Logged-in users get their own file, others share one. The format is an int count followed by
	 * that many UTF strings, matching saveSearchHistory. The list is cleared first, so a read that
	 * fails partway leaves only the entries read before the failure.
	 */
	public static void loadSearchHistory() {
		File f;
		if (AppState.loggedInUser != null) {
			f = AppUtils.getSubFile(AppState.loggedInUser, "SearchHistory");
		} else {
			f = AppUtils.getFile("SearchHistory");
		}
		searchHistory.clear();
		if ((f != null) && (f.exists())) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
				int count = in.readInt();

				for (int i = 0; i < count; i++) {
					searchHistory.add(in.readUTF());
				}

				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The file is deleted and rewritten with the whole list, count first, in the same format
	 * loadSearchHistory reads; any exception is only printed.
	 */
	final void saveSearchHistory() {
		File f;
		if (AppState.loggedInUser != null) {
			f = AppUtils.getSubFile(AppState.loggedInUser, "SearchHistory");
		} else {
			f = AppUtils.getFile("SearchHistory");
		}

		if (f != null) {
			if (f.exists()) {
				f.delete();
			}
			try {
				f.createNewFile();
				DataOutputStream out = new DataOutputStream(
						new FileOutputStream(f));

				int size = searchHistory.size();

				out.writeInt(size);
				for (int i = 0; i < size; i++)
					out.writeUTF(searchHistory.elementAt(i));
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The tab is recorded even before initViews has found the views, so onVersionChanged can
	 * reapply it once they exist.
	 */
	final void showExhibition() {

		if (this.pageMode == SEARCH_SHOP) {

			this.tab = TAB_RECOMMENDATION;

			if (this.exhibitionView != null && this.historyListView != null) {

				this.setDisplayState(DISPLAY_CART);
				this.exhibitionView.setVisibility(View.VISIBLE);
				this.historyLayout.setVisibility(View.GONE);
				this.hintListView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Shows the history panel and turns the right button into cancel; like showExhibition it only
	 * stores the tab until the views exist.
	 */
	final void showHistory() {

		if (this.pageMode == SEARCH_SHOP) {

			this.tab = TAB_HISTORY;

			if (this.exhibitionView != null && this.historyListView != null) {

				this.setDisplayState(DISPLAY_CANCEL);

				this.exhibitionView.setVisibility(View.GONE);
				this.historyLayout.setVisibility(View.VISIBLE);
				this.hintListView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Drops every loaded item and requests the first page again; while another request is pending
	 * the reset is skipped entirely.
	 */
	private void resetList() {

		if (requestClient.getPendingRequest() == -1) {

			this.items.removeAllElements();
			this.itemAdapter.setLayoutConfig(this.listLayout);

			// With a page size of 10 the offset becomes -10 here, so the first request starts at
			// 0.
			this.loadedOffset = 0;
			this.pageSize = this.listLayout.pageSize;
			// loadNextPage advances the offset by one page before requesting
			this.loadedOffset -= this.pageSize;

			this.loadNextPage();
		}
	}

	/**
	 * Walks renderIndex across the current page, attaching cached images. The first missing image
	 * triggers one request and a return, and its reply calls this again. When loading-more is set
	 * and the page's last item is reached, the next page is requested instead of advancing; the
	 * item-list reply then moves renderIndex to the new page. Example: offset 10 and page 10 cover
	 * indices 10 to 19.
	 */
	private void loadImages() {

		if (requestClient.getPendingRequest() == -1) {

			Bitmap image;
			while (this.renderIndex < this.loadedOffset + this.pageSize) {
				GoodsItemView itemView = (GoodsItemView) this.items
						.elementAt(this.renderIndex);

				image = LoginSessionManager.getCachedBitmap(Integer
						.valueOf(itemView.getID()).toString(), itemView
						.getTimestamp(0));

				if (image == null) {
					this.requestClient.setPendingRequest(ITEM_IMAGE_REQUEST);
					Vector params = new Vector();

					params.add(new String[] { "4", "0" });
					params.add(new String[] {
							Integer.valueOf(itemView.getID()).toString(),
							TAG_CATEGORY });
					requestClient.send(SERVICE_URL, params, this.responseHandler);
					return;
				}

				this.itemAdapter.setHasFooter(false);
				itemView.setMainImage(image);

				this.itemAdapter.setLayoutConfig(this.listLayout);

				if ((this.itemAdapter.isLoadingMore())
						&& (this.renderIndex == this.loadedOffset
								+ this.pageSize - 1)) {
					this.loadNextPage();
					return;
				}

				this.renderIndex++;
			}
		}
	}

	/**
	 * Sends the ids of all loaded items in order, each followed by a space; ids 12 and 40 become
	 * "12 40 ". The stock reply is matched back by position.
	 */
	private void requestStock() {

		if (requestClient.getPendingRequest() == -1
				&& AppState.selectedShopName != null
				&& this.items.size() > 0) {
			StringBuffer idList = new StringBuffer();
			for (int i = 0; i < this.items.size(); i++) {
				idList.append(((GoodsItemView) this.items.elementAt(i))
						.getID());
				idList.append(" ");
			}

			this.requestClient.setPendingRequest(STOCK_REQUEST);
			Vector params = new Vector();
			params.add(new String[] { "8", "0" });
			params.add(new String[] { AppState.selectedShopName, TAG_SHOP });
			params.add(new String[] { idList.toString(), TAG_CATEGORY });
			requestClient.send(SERVICE_URL, params, this.responseHandler);
		}
	}

	/**
	 * Asks for the current versions after resuming, so changes made while paused are noticed in
	 * the SYNC_REQUEST branch.
	 */
	private void requestSync() {

		// Needs a known version to compare against; shopVersion stays 0 until the opener's data or
		// a reply sets it.
		if (requestClient.getPendingRequest() == -1 && this.resumed
				&& AppState.selectedShopName != null
				&& this.shopVersion != 0L) {
			this.requestClient.setPendingRequest(SYNC_REQUEST);
			Vector params = new Vector();
			params.add(new String[] { "2", "0" });
			params.add(new String[] { AppState.selectedShopName,
					TAG_SHOP });
			requestClient.send(SERVICE_URL, params,
					this.responseHandler);
		}
	}

	/**
	 * Returns false without acting when nothing in the search field has focus; otherwise hides the
	 * keyboard, clears focus and returns true. Needs searchEdit, so only search mode can use it.
	 */
	final boolean hideKeyboard() {
		if (this.searchEdit.findFocus() == null) {
			return false;
		}
		this.inputManager.hideSoftInputFromWindow(
				this.searchEdit.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		this.searchEdit.clearFocus();

		return true;
	}

	void onBackClick() {
		if (this.pageMode == SEARCH_SHOP) {
			this.hideKeyboard();
		}
		this.closeSelf();
	}

	/**
	 * The subcategory and item adapters wrap the same vectors that initState creates and the
	 * loaders change, so notifyDataSetChanged is enough to refresh them; those vectors must exist
	 * before this runs.
	 */
	@Override
	public void initViews() {
		super.initViews();

		this.inputManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

		this.subcategoryAdapter = new ShopSearchSuggestionAdapter(this,
				this, 0, this.subcategories);

		if (this.keyword != null) {

			this.subcategoryAdapter.setHintText(this.keyword);

		}

		this.subcategorySpinner = ((Spinner) findViewById(R.id.subcategory_spinner));
		this.subcategorySpinner.setAdapter(this.subcategoryAdapter);
		this.subcategorySpinner
				.setOnItemSelectedListener(new SubcategorySpinnerListener(this));

		// The order here fixes the positions that appendFilterParams maps to sort parameters.
		Vector sortTypes = new Vector();
		sortTypes.add("推荐");
		sortTypes.add("销量从高到低");
		sortTypes.add("价格从低到高");
		sortTypes.add("价格从高到低");

		this.sortAdapter = new ShopSearchSuggestionAdapter(this,
				this, 0, sortTypes);
		this.sortSpinner = ((Spinner) findViewById(R.id.sorttype_spinner));
		this.sortSpinner.setAdapter(this.sortAdapter);
		this.sortSpinner
				.setOnItemSelectedListener(new SortSpinnerListener(this));

		this.headImageView = ((ImageView) findViewById(R.id.headimage_view));
		// Hidden until onVersionChanged finds a head image in exhibition mode.
		this.headImageView.setVisibility(View.GONE);

		this.leftButton = ((Button) findViewById(R.id.navigation_left_button));
		this.leftButton
				.setOnClickListener(new SearchBackButtonListener(this));

		this.rightButton = ((Button) findViewById(R.id.navigation_right_button));
		this.rightButton.setOnClickListener(new NavigationRightButtonListener(this));

		this.badgeView = ((TextView) findViewById(R.id.badge));

		this.exhibitionView = ((LinearLayout) findViewById(R.id.exhibition_view));

		this.itemListView = ((ListView) findViewById(R.id.shopitems_view));
		this.itemAdapter = new ShopItemListAdapter(this,
				this.itemListView, this.items);
		this.itemListView.setAdapter(this.itemAdapter);
		this.itemListView.setOnItemClickListener(this.itemAdapter);
		this.itemListView.setOnScrollListener(this.itemAdapter);

		this.historyLayout = ((LinearLayout) findViewById(R.id.searchhistory_layout));

		this.historyListView = ((ListView) findViewById(R.id.searchhistory_view));

		this.hintListView = ((ListView) findViewById(R.id.searchhint_view));

		switch (this.pageMode) {

		case EXHIBITION_SHOP:

			this.historyLayout.setVisibility(View.GONE);
			this.hintListView.setVisibility(View.GONE);

			this.searchPopButton = ((Button) findViewById(R.id.search_pop_button));
			this.searchPopButton
					.setOnClickListener(new ShopSearchEntryListener(this));
			break;

		case SEARCH_SHOP:

			this.hintListView.setVisibility(View.GONE);
			findViewById(R.id.navigation_center_textview).setVisibility(
					View.GONE);
			findViewById(R.id.search_pop_button).setVisibility(View.GONE);

			this.searchEdit = ((EditText) findViewById(R.id.navigation_search_view));
			this.searchEdit.setVisibility(View.VISIBLE);

			this.searchEdit.setFocusable(true);
			this.searchEdit.setFocusableInTouchMode(true);

			// handleMessage treats any message aimed at this handler as the signal to focus the
			// search field and open the keyboard.
			focusHandler = new Handler(this);

			Button delHistoryButton = (Button) findViewById(R.id.delete_all_history_button);
			delHistoryButton
					.setOnClickListener(new ShopHistoryClearListener(this));

			// Fires once after 500 ms.
			Timer requestFocusTime = new Timer();
			requestFocusTime.schedule(new FocusRequestTask(this), 500L);

			this.searchEdit
					.setOnFocusChangeListener(new ShopSearchFocusListener(this));
			this.searchEdit
					.setOnKeyListener(new ShopSearchKeyListener(this));
			this.searchEdit
					.addTextChangedListener(new SearchTextWatcher(this));

			// Backed directly by the static searchHistory, so entries added by searchKeyword show
			// after notifyDataSetChanged.
			this.historyAdapter = new ShopSearchSuggestionAdapter(this,
					this, 1, ShopSearchAndExhibitionController.searchHistory);
			this.historyListView.setAdapter(this.historyAdapter);
			this.historyListView.setOnItemClickListener(this.historyAdapter);
			// Touching the history or hint list closes the keyboard through onTouch.
			this.historyListView.setOnTouchListener(this);

			this.hintList = new Vector();

			this.hintAdapter = new ShopSearchSuggestionAdapter(this,
					this, 2, this.hintList);
			this.hintListView.setAdapter(this.hintAdapter);
			this.hintListView.setOnItemClickListener(this.hintAdapter);

			this.hintListView.setOnTouchListener(this);
			break;
		}
	}

	/**
	 * A count of zero or less clears the text as well as hiding the badge, which is what
	 * setDisplayState checks before showing it again. The history tab in search mode keeps the
	 * badge hidden whatever the count.
	 */
	public void setBadgeCount(int count) {

		if (count > 0) {
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setText(Integer.valueOf(count).toString());
		} else {
			badgeView.setVisibility(View.INVISIBLE);
			badgeView.setText(null);
		}

		if (this.pageMode == SEARCH_SHOP
				&& this.tab == TAB_HISTORY) {
			badgeView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Marks data as loaded so clearNavigating skips its sync, and stores the version. The head
	 * image is scaled to screen width with its aspect ratio kept and rounded: screen 720 and image
	 * 360 by 200 give ratio 2.0 and height 400. Search mode reapplies the stored tab.
	 */
	public void onVersionChanged(long version) {
		this.dataLoaded = true;
		this.shopVersion = version;

		switch (this.pageMode) {

		case EXHIBITION_SHOP:

			if (this.headImage != null) {
				((ViewGroup) this.findViewById(R.id.subcategory_sorttype_bar))
						.setVisibility(View.GONE);
				this.headImageView.setVisibility(View.VISIBLE);
				this.headImageView.setImageBitmap(this.headImage);

				ViewGroup.LayoutParams params = this.headImageView
						.getLayoutParams();

				float ratio = (float) AppState.screenWidth
						/ this.headImage.getWidth();

				params.width = AppState.screenWidth;
				params.height = (int) (ratio * this.headImage.getHeight() + 0.5F);

				this.headImageView.setLayoutParams(params);

			} else {

				this.headImageView.setVisibility(View.GONE);

			}

			this.setDisplayState(DISPLAY_CART);
			break;

		case SEARCH_SHOP:
			this.headImageView.setVisibility(View.GONE);
			this.resultsShown = true;

			switch (this.tab) {

			case TAB_RECOMMENDATION:
				this.showExhibition();
				return;

			case TAB_HISTORY:
				this.showHistory();
				return;

			default:
				return;
			}
		}
	}

	/**
	 * The only dialog this class shows is the shop-update warning with one button, at index 0,
	 * which closes the page.
	 */
	@Override
	public void onDialogButton(ConfirmDialog dialog, int which) {
		switch (which) {
		case 0:
			this.closeSelf();
			break;
		}
	}

	/**
	 * The item and both versions go into slots 0 to 2 before the detail screen opens.
	 */
	public void openItemDetail(GoodsItemView item) {

		ShopItemDetailController.stashData(item, 0);
		ShopItemDetailController.stashData(Long.valueOf(this.shopVersion), 1);
		ShopItemDetailController.stashData(Long.valueOf(this.goodsVersion), 2);

		this.openActivity(ShopItemDetailController.class);
	}

	/**
	 * Key 10 holds the page mode and key 0 the entry type. For a recommendation, keys 1 to 5 are
	 * the head image, title, category id, layout metrics and shop version; for a category, key 1
	 * is the title, 2 the mark, 3 and 4 the id and metrics, 5 and 6 the subcategory and subName,
	 * and 7 the version. The version is stored after the loader call, which only sends its
	 * request, so it is set before any reply arrives.
	 */
	@Override
	public void onReceiveData(Hashtable data) {

		setContentView(R.layout.shop_exhibition_search_layout);

		this.initState(((Integer) data.get(Integer.valueOf(10))).intValue());

		if (this.pageMode == EXHIBITION_SHOP) {

			String type = (String) data.get(Integer.valueOf(0));
			if (type.equals("recommendationPressed")) {

				this.setHeadImage((Bitmap) data.get(Integer.valueOf(1)));

				this.setTitle((String) data.get(Integer.valueOf(2)));

				this.showExhibition();
				this.loadCategory(
						((Integer) data.get(Integer.valueOf(3))).intValue(),
						(LayoutMetrics) data.get(Integer.valueOf(4)), null);
				this.shopVersion = ((Long) data.get(Integer.valueOf(5)))
						.longValue();

			} else if (type.equals("categoryPressed")) {

				this.setHeadImage(null);

				this.setTitle((String) data.get(Integer.valueOf(1)));

				this.showExhibition();
				String mark = (String) data.get(Integer.valueOf(2));
				if (mark.equals("requestSubCategorysNameAndLayoutBySubPart")) {

					String subcategory = data.get(Integer.valueOf(5)) != null ? (String) data
							.get(Integer.valueOf(5)) : null;
					this.loadCategoryWithSub(
							((Integer) data.get(Integer.valueOf(3))).intValue(),
							(LayoutMetrics) data.get(Integer.valueOf(4)),
							subcategory,
							(String) data.get(Integer.valueOf(6)));

				} else if (mark.equals("requestSubCategorysNameAndLayoutByGroupID")) {

					this.loadCategory(
							((Integer) data.get(Integer.valueOf(3))).intValue(),
							(LayoutMetrics) data.get(Integer.valueOf(4)), null);

				}

				this.shopVersion = ((Long) data.get(Integer.valueOf(7)))
						.longValue();
			}
		} else if (this.pageMode == SEARCH_SHOP) {

			this.showHistory();

		}
	}

	/**
	 * Refreshes the cart badge and marks the page resumed; a sync is sent only when no onDataReady
	 * has arrived since the last pause.
	 */
	@Override
	public void clearNavigating() {

		super.clearNavigating();

		this.setBadgeCount(ShopCartController.getTotalCount());

		resumed = true;
		if (!dataLoaded) {
			this.requestSync();
		}
	}

	/**
	 * The version comes from the same key onReceiveData used for that entry type, or key 0 in
	 * search mode.
	 */
	@Override
	public void onDataReady(Hashtable data) {

		if (this.pageMode == EXHIBITION_SHOP) {

			String type = (String) data.get(Integer.valueOf(0));
			if (type.equals("recommendationPressed")) {
				this.onVersionChanged(((Long) data.get(Integer.valueOf(5)))
						.longValue());

			} else if (type.equals("categoryPressed")) {
				this.onVersionChanged(((Long) data.get(Integer.valueOf(7)))
						.longValue());

			}

		} else if (this.pageMode == SEARCH_SHOP) {
			this.onVersionChanged(((Long) data.get(Integer.valueOf(0)))
					.longValue());
		}

	}

	/**
	 * Clearing both flags makes the next resume send a sync unless onDataReady delivers data
	 * first.
	 */
	@Override
	public void onPauseHook() {
		super.onPauseHook();

		resumed = false;
		dataLoaded = false;
	}

	public boolean isAllLoaded() {

		return this.allLoaded;

	}

	/**
	 * Messages are routed by their target handler; a message for neither handler is reported as
	 * unhandled.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		boolean handled = false;
		if (msg.getTarget() == responseHandler) {
			handled = this.onResponse(msg);
		} else if (msg.getTarget() == this.focusHandler) {

			this.searchEdit.requestFocus();

			this.inputManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);

			handled = true;
		}
		return handled;
	}

	/**
	 * True once every image of the current page is attached. Example: offset 20 and page 3 need
	 * renderIndex 23.
	 */
	public boolean isPageRendered() {
		return this.renderIndex == this.loadedOffset + this.pageSize;
	}

	public boolean isPageReady() {
		return this.pageReady;
	}

	/**
	 * Advances loadedOffset by one page and sends a request when this is the first page or items
	 * remain; returns true only when a request went out. Example: total 23, offset 20 and shrunk
	 * page 3 give offset 23, which is not below 23, so no request is sent and the offset stays
	 * advanced. Parameters are added in order: kind, category id or keyword, sort, shop,
	 * subcategory, offset and count.
	 */
	public boolean loadNextPage() {

		if (requestClient.getPendingRequest() == -1
				&& AppState.selectedShopName != null) {

			this.loadedOffset += this.pageSize;

			// The zero test lets the first page go out even when totalCount still holds a value
			// from an earlier list, or is zero.
			if (this.loadedOffset == 0 || this.loadedOffset < this.totalCount) {

				this.pageReady = false;
				this.allLoaded = false;

				this.requestClient.setPendingRequest(ITEM_LIST_REQUEST);

				Vector params = new Vector();

				params.add(new String[] { this.requestType, "0" });

				if (this.requestType.equals(REQUEST_ITEM_CATEGORY)) {
					params.add(new String[] {
							Integer.valueOf(this.categoryId).toString(),
							TAG_CATEGORY });
				} else if (this.requestType
						.equals(REQUEST_ITEM_KEYWORD)) {
					params.add(new String[] { this.keyword, TAG_KEYWORD });
				}

				this.appendFilterParams(params);

				params.add(new String[] { AppState.selectedShopName,
						TAG_SHOP });

				// Null or the all-subcategories entry sends the subcategory tag with a null value, so
				// no subcategory filter is applied.
				if (this.subCategoryName != null
						&& !this.subCategoryName.equals("全部子类")) {
					params.add(new String[] { this.subCategoryName,
							TAG_SUBCATEGORY });
				} else {
					params.add(new String[] { null, TAG_SUBCATEGORY });
				}

				params.add(new String[] { Integer.valueOf(
						this.loadedOffset).toString(), TAG_OFFSET });
				params.add(new String[] {
						Integer.valueOf(this.pageSize).toString(),
						TAG_COUNT });

				requestClient.send(SERVICE_URL, params,
						this.responseHandler);

				return true;
			}
		}

		return false;
	}

	/**
	 * The client's request is cancelled before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {

		this.requestClient.cancel();

		super.onDestroy();
	}

	/**
	 * Only a touch-down on the history or hint list is considered; the touch is consumed only when
	 * it closed the keyboard, so otherwise the list receives it for item clicks.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v == historyListView || v == hintListView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				return hideKeyboard();
		}

		return false;
	}

}
