/*
 * Runs a goods item's detail screen as a chain of signed requests, one at a time, with each reply
 * routed by handleMessage according to the pending type. Each return to the screen starts the
 * chain at requestItemDetail. Its reply sends either an item update, when the goods version
 * changed, or a stock check, and both end by loading the first page of similar items. That page
 * reply fetches images one by one, skipping cached ones, until the page is placed; after that,
 * horizontal scrolling pages further. The count, buy and cart methods are called by the listeners
 * wired in initViews, and they read the quantity from countButton's text.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.zentelin.HorizontalScrollListener;
import com.zentelin.HorizontalScrollViewPro;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LayoutMetrics;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.placeorder.PlaceOrderController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Activity for one goods item. It keeps the item's details and stock current and pages a
 * horizontal row of similar items. Only one request runs at a time: getPendingRequest() is -1 when
 * idle, and otherwise holds the type (0 to 4) of the request awaiting a reply.
 */
public class ShopItemDetailController extends BaseActivity implements Handler.Callback, HorizontalScrollListener {
   private Button navigationRightButton;
   private Button navigationLeftButton;
   private TextView navigationCenterTextView;
   private TextView badgeView;
   private Button minusCountButton;
   /**
    * Package-visible because its text is the purchase quantity, which several methods parse with
    * Integer.valueOf, so it must always hold a plain integer.
    */
   Button countButton;
   private Button addCountButton;
   private Button buyNowButton;
   private Button addToCartButton;

   /**
    * Set by initData, then kept current from detail replies; forwarded to PlaceOrderController and
    * to any similar item opened from here.
    */
   private long shopVersion;
   private long goodsVersion;
   private int categoryId;
   /**
    * Index in alikeItems of the current page's first item; loadNextAlikePage advances it by
    * pageSize.
    */
   private int pageOffset;
   /**
    * Items requested per page; on the last page a reply shrinks it to the remainder.
    */
   private int pageSize;
   /**
    * Total number of similar items, taken from the latest page reply.
    */
   private int totalCount;
   /**
    * Index of the next item whose image must be placed; it reaches pageOffset + pageSize once the
    * page is done.
    */
   private int loadIndex;
   /**
    * False while a page request is outstanding; set true only by a successful page reply.
    */
   private boolean loadEnabled;
   /**
    * True once the last page has arrived; onHorizontalScroll pages only while it is false.
    */
   private boolean loadFinished;
   private GoodsItemView item;
   private LinearLayout alikeItemsLayout;
   private ProgressBar loadingProgress;
   private ShopItemDetailPresenter detailPresenter;
   /**
    * GoodsItemView objects of all received pages, in order; loadIndex and pageOffset index into
    * it.
    */
   private Vector alikeItems;
   private SignedRequest networkClient;
   private Handler responseHandler;

   @Override
   public void initViews() {
      super.initViews();

      this.navigationLeftButton = (Button)this.findViewById(R.id.navigation_left_button);
      this.navigationLeftButton.setOnClickListener(new CloseClickListener(this));
      this.navigationRightButton = (Button)this.findViewById(R.id.navigation_right_button);
      this.navigationRightButton.setOnClickListener(new OpenCartClickListener(this));
      this.navigationCenterTextView = (TextView)this.findViewById(R.id.navigation_center_textview);
      this.navigationCenterTextView.setText("商品介绍");
      this.badgeView = (TextView)this.findViewById(R.id.badge);
      ((HorizontalScrollViewPro)this.findViewById(R.id.alikeitems_scrollview)).setOnHorizontalScrollListener(this);
      this.alikeItemsLayout = (LinearLayout)this.findViewById(R.id.alikeitems_linearview);
      // Created hidden and detached; setLoadingVisible appends it to the row and removes it.
      this.loadingProgress = new ProgressBar(this);
      this.loadingProgress.setVisibility(View.GONE);
      // Built from this.item, so initData must already have run when initViews is called.
      this.detailPresenter = new ShopItemDetailPresenter(this, this.item);
      this.minusCountButton = (Button)this.findViewById(R.id.item_minus_count_button);
      this.minusCountButton.setOnClickListener(new DecreaseCountClickListener(this));
      this.countButton = (Button)this.findViewById(R.id.item_count_button);
      this.countButton.setOnClickListener(new CountPickerClickListener(this));
      this.addCountButton = (Button)this.findViewById(R.id.item_add_count_button);
      this.addCountButton.setOnClickListener(new IncreaseCountClickListener(this));
      this.buyNowButton = (Button)this.findViewById(R.id.buy_it_now_button);
      this.buyNowButton.setOnClickListener(new BuyItNowClickListener(this));
      this.addToCartButton = (Button)this.findViewById(R.id.addto_cart_button);
      this.addToCartButton.setOnClickListener(new AddToCartButtonListener(this));
      this.detailPresenter.updateFavoriteIcon();
   }

   @Override
   public void onHorizontalScroll(HorizontalScrollViewPro scrollView) {
      // Starts the next page only if no spinner is showing, no request is pending, more pages
      // exist, the last reply re-enabled loading, every image of the current page is placed, and
      // the scroll is within 30 px of the right end. Example: content width 2000 on a 720-wide
      // screen triggers at scrollX >= 1250.
      if (this.loadingProgress.getVisibility() == View.GONE && this.networkClient.getPendingRequest() == -1 && !this.isLoadFinished() && this.isLoadEnabled() && this.isAllLoaded() && scrollView.getScrollX() >= (scrollView.getChildAt(0).getWidth() - AppState.screenWidth - 30)) {
         // The spinner goes up before the request, and its visibility is the first check above, so
         // it blocks repeat triggers until the page reply hides it.
         this.setLoadingVisible(true);
         this.loadNextAlikePage();
      }

   }

   /**
    * Reads keys 0, 1 and 2, the same keys handleAlikeItemClick stashes: the item, then the shop
    * version, then the goods version.
    */
   @Override
   public void onReceiveData(Hashtable data) {
      this.setContentView(R.layout.shop_detail_layout);
      this.initData((GoodsItemView)data.get(Integer.valueOf(0)), ((Long)data.get(Integer.valueOf(1))).longValue(), ((Long)data.get(Integer.valueOf(2))).longValue());
   }

   @Override
   public void clearNavigating() {
      super.clearNavigating();
      // A zero total hides the badge with INVISIBLE, which keeps its layout space.
      int cartCount = ShopCartController.getTotalCount();
      if (cartCount != 0) {
         this.badgeView.setVisibility(View.VISIBLE);
         this.badgeView.setText(Integer.valueOf(cartCount).toString());
      } else {
         this.badgeView.setVisibility(View.INVISIBLE);
      }

      // Restarts the request chain each time navigation clears; the call does nothing while
      // another request is still pending.
      this.requestItemDetail();
   }

   @Override
   public boolean handleMessage(Message msg) {
      Bundle respData = msg.getData();
      int dataSize = respData.getInt("dataSize");
      byte[] data = respData.getByteArray("data");
      // A StringBuffer cursor starting at 0; it is passed to every read so that successive reads
      // continue where the last one stopped.
      StringBuffer offset = new StringBuffer("0");
      // the pending request type decides how the reply is parsed
      int previous = this.networkClient.getPendingRequest();
      // Cleared before the switch so that follow-up requests sent from inside the cases pass their
      // idle check; without it each chain would stop after one reply.
      this.networkClient.setPendingRequest(-1);
      switch(previous) {
      case 0:
         // The two longs are read in order as goods version, then shop version. The stock check runs
         // only when the goods version is unchanged, because a changed version already sent an update
         // request.
         if(!this.updateItemIfChanged(AppUtils.readLong(data, offset), AppUtils.readLong(data, offset))) {
            this.requestStock();
         }
         break;
      default:
         break;
      case 1:
         // A first int of 1 leads to parsing the item; any other value marks it removed.
         if(AppUtils.readInt(data, offset) == 1) {
            // The reply is parsed into the same item object, so its ID is compared with the one
            // held before parsing.
            int id = this.item.getID();
            LoginSessionManager.parseItem(this.item, data, offset);
            if(id != this.item.getID()) {
               AppUtils.printThenCrash("error item ID !!!");
            }
         } else {
            LoginSessionManager.markRemoved(this.item);
         }

         // Cancels the old presenter and builds a new one, then reloads the similar items unless
         // the item ID is -1.
         this.refreshItemView();
         break;
      case 2:
         // Hides the spinner whether or not the reply succeeded; on a failed reply loadEnabled
         // stays false, so scrolling won't page.
         this.setLoadingVisible(false);
         if(AppUtils.readInt(data, offset) == 1) {
            this.totalCount = AppUtils.readInt(data, offset);
            // Example: totalCount 25, pageOffset 20 and pageSize 10 give pageSize 5, so five items
            // are parsed.
            if(this.pageOffset + this.pageSize > this.totalCount) {
               this.pageSize = this.totalCount - this.pageOffset;
            }

            for(int i = this.pageOffset; i < this.pageOffset + this.pageSize; ++i) {
               GoodsItemView alikeItem = new GoodsItemView(this);
               LoginSessionManager.parseItem(alikeItem, data, offset);
               this.alikeItems.addElement(alikeItem);
            }

            // loadFinished becomes true when this page reaches the total, e.g. 20 + 5 == 25.
            this.loadEnabled = true;
            this.loadFinished = this.pageOffset + this.pageSize == this.totalCount;
            // loadIndex restarts at the page's first item so that only this page's images are
            // placed. With totalCount 0, pageSize is already 0 and nothing is fetched.
            if(this.totalCount != 0) {
               this.loadIndex = this.pageOffset;
               this.loadAlikeImages();
            }
         }
         break;
      case 3:
         // loadIndex still points at the item whose image was requested, because loadAlikeImages
         // stopped without advancing it.
         GoodsItemView alikeItem = (GoodsItemView)this.alikeItems.elementAt(this.loadIndex);
         // Caches the bytes under the item ID string and timestamp 0, the same key that
         // getCachedBitmap checks in loadAlikeImages.
         alikeItem.setMainImage(LoginSessionManager.cacheBitmap(Integer.valueOf(alikeItem.getID()).toString(), data, dataSize, alikeItem.getTimestamp(0)));
         this.addAlikeItemView(alikeItem);
         ++this.loadIndex;
         // Continues with the rest of the page; the send can proceed because the pending type was
         // cleared above.
         if(this.loadIndex < this.pageOffset + this.pageSize) {
            this.loadAlikeImages();
         }
         break;
      case 4:
         if(AppUtils.readInt(data, offset) == 1) {
            int oldStock = this.item.getStock();
            int newStock = AppUtils.readInt(data, offset);
            this.item.setStock(newStock);
            int curCount = Integer.valueOf(this.countButton.getText().toString()).intValue();
            // Example: stock 3 with a shown count of 5 lowers the count to 3 and warns; stock 0
            // leaves the count unchanged.
            if(newStock > 0 && newStock < curCount) {
               this.countButton.setText(Integer.valueOf(newStock).toString());
               ConfirmDialog cfDialog = new ConfirmDialog(this, null, "警告", "该商品库存不足，已调整您的购买数量，请核对", new String[]{"确定"});
               cfDialog.show();
            }

            // refresh only when the item switched between in stock and sold out
            boolean updated = !((oldStock <= 0 || newStock > 0) && (oldStock > 0 || newStock <= 0));
            if(updated) {
               this.refreshItemView();
            }
         } else {
            AppUtils.printThenCrash("itemTypeCount error!");
         }

         // Loads similar items only while none are held. If refreshItemView above already sent the
         // page request, this call finds it pending and does nothing.
         if(this.alikeItems.size() == 0) {
            this.loadAlikeItems(this.item.getID());
         }
      }

      return false;
   }

   @Override
   protected void onDestroy() {
      this.detailPresenter.cancelLoading();
      this.networkClient.cancel();
      super.onDestroy();
   }

   /**
    * Returns true only when the goods version changed, and in that case issues an item update. The
    * shop version is stored in either case; a changed shop version alone sends no request.
    */
   private boolean updateItemIfChanged(long goodsVersion, long shopVersion) {
      boolean changed;
      if(this.goodsVersion != goodsVersion) {
         this.goodsVersion = goodsVersion;
         this.shopVersion = shopVersion;
         this.requestItemUpdate();
         changed = true;
      } else {
         if(this.shopVersion != shopVersion) {
            this.shopVersion = shopVersion;
         }

         changed = false;
      }

      return changed;
   }

   final void decreaseCount() {
      // A count of 1 stays 1, since a result of 0 is not applied.
      int count = Integer.valueOf(this.countButton.getText().toString()).intValue() - 1;
      if(count > 0) {
         this.countButton.setText(Integer.valueOf(count).toString());
      }

   }

   final void showCountPicker() {
      // choices[0] is "1" and choices[98] is "99", so list index n holds the text of n + 1.
      String[] choices = new String[99];

      int i;
      for(i = 1; i <= 99; ++i) {
         choices[i - 1] = Integer.valueOf(i).toString();
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setItems(choices, new QuantityDialogListener(this));
      builder.create().show();
   }

   /**
    * Stepping up stops at 99.
    */
   final void increaseCount() {
      int count = Integer.valueOf(this.countButton.getText().toString()).intValue() + 1;
      if(count <= 99) {
         this.countButton.setText(Integer.valueOf(count).toString());
      }

   }

   final void buyNow() {
      // Does nothing while isNavigating() reports a navigation under way.
      if(!this.isNavigating()) {
         if(LoginSessionManager.getInstance().isLoggedIn()) {
            // The order holds only this item: earlier order items are cleared, then one item is
            // added with the shown quantity, order type 0 and this screen's versions.
            PlaceOrderController.clearCartItems();
            GoodsItemView orderItem = this.item.copy(this);
            orderItem.setCount(Integer.valueOf(this.countButton.getText().toString()));
            PlaceOrderController.addCartItem(orderItem);
            PlaceOrderController.setOrderType(0);
            PlaceOrderController.setVersions(this.shopVersion, this.goodsVersion);
            this.openActivity(PlaceOrderController.class);
         } else {
            // Users who are not logged in go to login instead, with setNavigateToMyShop(false) set
            // before the screen opens.
            LoginController.setNavigateToMyShop(false);
            this.openActivity(LoginController.class);
         }

      }
   }

   final void addToCart() {
      // At most 30 distinct item types. At the limit, an item already in the cart can still be
      // added; only a new type is refused.
      if(ShopCartController.getItemTypeCount() >= 30 && ShopCartController.findCartItem(this.item) == null) {
         ConfirmDialog cfDialog = new ConfirmDialog(this, null, "警告", "您购物车中商品种类已达最大值", new String[]{"确定"});
         cfDialog.show();
      } else {
         GoodsItemView cartItem = this.item.copy(this);
         cartItem.setCount(Integer.valueOf(this.countButton.getText().toString()));
         ShopCartController.addCartItem(cartItem, true);
         // Shows the badge with the cart's new total count.
         this.badgeView.setVisibility(View.VISIBLE);
         this.badgeView.setText(Integer.valueOf(ShopCartController.getTotalCount()).toString());
      }
   }

   /**
    * Resets paging and requests the first page. The page size comes from the zone's pageSize.
    */
   private void loadAlikeItems(int categoryId) {
      // Sends nothing while another request is pending or no shop is selected, and in that case
      // the current page state is left untouched.
      if(this.networkClient.getPendingRequest() == -1 && AppState.selectedShopName != null) {
         // Both flags false keep onHorizontalScroll from paging until the first page reply
         // arrives.
         this.loadEnabled = false;
         this.loadFinished = false;
         LayoutMetrics alikeLayout = ShopRecommendationAndCategoryController.getAlikeItemsLayout();
         this.alikeItems.removeAllElements();
         this.categoryId = categoryId;
         this.pageOffset = 0;
         this.pageSize = alikeLayout.pageSize;
         // Marked pending before the send, so handleMessage parses the reply as a page.
         this.networkClient.setPendingRequest(2);
         Vector pairs = new Vector();
         pairs.add(new String[]{"14", "0"});
         pairs.add(new String[]{AppState.selectedShopName, "41"});
         pairs.add(new String[]{Integer.valueOf(categoryId).toString(), "39"});
         pairs.add(new String[]{Integer.valueOf(this.pageOffset).toString(), "35"});
         pairs.add(new String[]{Integer.valueOf(this.pageSize).toString(), "36"});
         this.networkClient.send("http://huipinyouxuan.sinaapp.com/Home", pairs, this.responseHandler);
      }

   }

   private boolean isLoadEnabled() {
      return this.loadEnabled;
   }

   private boolean isLoadFinished() {
      return this.loadFinished;
   }

   /**
    * True once every image of the current page is placed; e.g. pageOffset 10 and pageSize 10
    * require loadIndex 20.
    */
   private boolean isAllLoaded() {
      return this.loadIndex == this.pageOffset + this.pageSize;
   }

   private void refreshItemView() {
      // Removes all similar item views and cancels the old presenter's loading before binding a
      // new presenter to the updated item.
      this.alikeItemsLayout.removeAllViews();
      this.detailPresenter.cancelLoading();
      this.detailPresenter = new ShopItemDetailPresenter(this, this.item);
      if(this.item.getID() != -1) {
         this.loadAlikeItems(this.item.getID());
      }

   }

   void handleAlikeItemClick(Button source) {
      // Finds the similar item whose button was pressed and opens a new detail screen for it,
      // passing this screen's versions along.
      for(int i = 0; i < this.alikeItems.size(); ++i) {
         GoodsItemView alikeItem = (GoodsItemView)this.alikeItems.elementAt(i);
         if(alikeItem.isClickButton(source)) {
            stashData(alikeItem, 0);
            stashData(Long.valueOf(this.shopVersion), 1);
            stashData(Long.valueOf(this.goodsVersion), 2);
            this.openActivity(ShopItemDetailController.class);
            break;
         }
      }

   }

   private void loadNextAlikePage() {
      if(this.networkClient.getPendingRequest() == -1 && AppState.selectedShopName != null) {
         // The offset moves first. Example: pageOffset 0, pageSize 10 and totalCount 25 request
         // offset 10; once the offset reaches totalCount nothing is sent.
         this.pageOffset += this.pageSize;
         if(this.pageOffset < this.totalCount) {
            this.loadEnabled = false;
            this.loadFinished = false;
            this.networkClient.setPendingRequest(2);
            Vector pairs = new Vector();
            pairs.add(new String[]{"14", "0"});
            pairs.add(new String[]{AppState.selectedShopName, "41"});
            pairs.add(new String[]{Integer.valueOf(this.categoryId).toString(), "39"});
            pairs.add(new String[]{Integer.valueOf(this.pageOffset).toString(), "35"});
            pairs.add(new String[]{Integer.valueOf(this.pageSize).toString(), "36"});
            this.networkClient.send("http://huipinyouxuan.sinaapp.com/Home", pairs, this.responseHandler);
         }
      }

   }

   private void loadAlikeImages() {
      if(this.networkClient.getPendingRequest() == -1) {
         // Places cached images at once and advances. The first uncached item sends one image
         // request and breaks, and the reply in handleMessage resumes here. Views are added in
         // index order, so the row keeps list order.
         while(this.loadIndex < this.pageOffset + this.pageSize) {
            GoodsItemView alikeItem = (GoodsItemView)this.alikeItems.elementAt(this.loadIndex);
            Bitmap bitmap = LoginSessionManager.getCachedBitmap(Integer.valueOf(alikeItem.getID()).toString(), alikeItem.getTimestamp(0));
            if(bitmap != null) {
               alikeItem.setMainImage(bitmap);
               this.addAlikeItemView(alikeItem);
               ++this.loadIndex;
            } else {
               this.networkClient.setPendingRequest(3);
               Vector pairs = new Vector();
               pairs.add(new String[]{"4", "0"});
               pairs.add(new String[]{Integer.valueOf(alikeItem.getID()).toString(), "39"});
               this.networkClient.send("http://huipinyouxuan.sinaapp.com/Home", pairs, this.responseHandler);
               break;
            }
         }
      }

   }

   private void addAlikeItemView(GoodsItemView item) {
      // Uses the similar-items layout metrics and the same click listener type for every item in
      // the row.
      item.bind(ShopRecommendationAndCategoryController.getAlikeItemsLayout());
      item.setPressedCallBack(new AlikeItemClickListener(this));
      this.alikeItemsLayout.addView(item);
   }

   private void initData(GoodsItemView item, long shopVersion, long goodsVersion) {
      this.shopVersion = shopVersion;
      this.goodsVersion = goodsVersion;
      this.alikeItems = new Vector();
      this.networkClient = new SignedRequest();
      this.responseHandler = new Handler(this);
      this.item = item;
      // loadFinished starts true so that scrolling cannot page before the first page reply sets
      // it.
      this.loadEnabled = true;
      this.loadFinished = true;
   }

   private void setLoadingVisible(boolean visible) {
      // On an empty layout getChildAt(-1) returns null, which is never the spinner, so the spinner
      // gets added.
      View lastView = this.alikeItemsLayout.getChildAt(this.alikeItemsLayout.getChildCount() - 1);
      if(visible) {
         // Checking the last child keeps the spinner from being added twice, which would throw
         // because a view can have only one parent.
         if(lastView != this.loadingProgress) {
            this.loadingProgress.setVisibility(View.VISIBLE);
            this.alikeItemsLayout.addView(this.loadingProgress);
         }
      } else if(lastView == this.loadingProgress) {
         this.loadingProgress.setVisibility(View.GONE);
         this.alikeItemsLayout.removeView(this.loadingProgress);
      }

   }

   private void requestItemDetail() {
      // Sends only the shop name; the reply is read in handleMessage as two longs, the goods
      // version and the shop version.
      if(this.networkClient.getPendingRequest() == -1 && AppState.selectedShopName != null) {
         if(AppState.selectedShopName != null) {
            this.networkClient.setPendingRequest(0);
            Vector pairs = new Vector();
            pairs.add(new String[]{"2", "0"});
            pairs.add(new String[]{AppState.selectedShopName, "41"});
            this.networkClient.send("http://huipinyouxuan.sinaapp.com/Home", pairs, this.responseHandler);
         }

      }
   }

   private void requestItemUpdate() {
      if(this.networkClient.getPendingRequest() == -1 && AppState.selectedShopName != null) {
         this.networkClient.setPendingRequest(1);
         Vector pairs = new Vector();
         pairs.add(new String[]{"6", "0"});
         pairs.add(new String[]{AppState.selectedShopName, "41"});
         // Asks for this item by ID; the reply is parsed back into this.item.
         pairs.add(new String[]{Integer.valueOf(this.item.getID()).toString(), "39"});
         this.networkClient.send("http://huipinyouxuan.sinaapp.com/Home", pairs, this.responseHandler);
      }

   }

   private void requestStock() {
      if(this.networkClient.getPendingRequest() == -1 && AppState.selectedShopName != null) {
         // The reply may lower the shown quantity and, when no similar items are held, leads to
         // loading them.
         this.networkClient.setPendingRequest(4);
         Vector pairs = new Vector();
         pairs.add(new String[]{"8", "0"});
         pairs.add(new String[]{AppState.selectedShopName, "41"});
         pairs.add(new String[]{Integer.valueOf(this.item.getID()).toString(), "39"});
         this.networkClient.send("http://huipinyouxuan.sinaapp.com/Home", pairs, this.responseHandler);
      }

   }
}
