/*
 * Lays goods items out as list rows of layoutConfig.columnCount cells each, building each row once
 * and caching it by row position until setLayoutConfig clears the cache. An empty list shows a
 * single message row when hasFooter is set. While loadingMore is true, an extra last row holds a
 * shared spinner. onScroll asks the controller for the next page once the list sits flush at the
 * bottom and the controller reports its current page ready and rendered. Cell buttons are read
 * back as carrying their GoodsItemView in the tag.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentelin.AppUtils;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LayoutMetrics;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

import java.util.Hashtable;
import java.util.Vector;

public class ShopItemListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
   private ShopSearchAndExhibitionController controller;
   private ListView listView;
   private Vector items;
   private LayoutMetrics layoutConfig;
   /**
    * Maps a row position to its built LinearLayout; getView returns these rows and ignores
    * convertView.
    */
   private final Hashtable viewCache;
   /**
    * Set by getCount and read by getView to find the spinner row.
    */
   private int rowCount;
   private boolean hasFooter;
   private boolean loadingMore;
   private ProgressBar loadingView;

   public ShopItemListAdapter(ShopSearchAndExhibitionController controller, ListView listView, Vector items) {
      this.controller = controller;
      this.listView = listView;
      this.items = items;
      this.viewCache = new Hashtable();
      this.hasFooter = false;
      this.loadingMore = false;
      this.loadingView = new ProgressBar(controller);
   }

   /**
    * Row height is spacing plus cellHeight.
    */
   private View createRow(int position) {
      LinearLayout rowView = (LinearLayout)this.viewCache.get(position);
      if(rowView == null) {
         int verticalSpacing;
         // Multi-column rows take computed cell spacing; a single column uses a fixed spacing from
         // the config.
         if(this.layoutConfig.columnCount > 1) {
            verticalSpacing = LoginSessionManager.computeCellSpacing(this.layoutConfig);
         } else {
            verticalSpacing = this.layoutConfig.singleColumnSpacing;
         }

         rowView = new LinearLayout(this.controller);
         rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, verticalSpacing + this.layoutConfig.cellHeight));
         this.viewCache.put(position, rowView);

         for(int i = 0; i < this.layoutConfig.columnCount; ++i) {
            // Example: columnCount 2 and position 3 use items 6 and 7; the last row may hold fewer
            // cells.
            int index = this.layoutConfig.columnCount * position + i;
            if(index < this.items.size()) {
               GoodsItemView item = (GoodsItemView)this.items.elementAt(index);
               item.bind(this.layoutConfig);
               item.setPressedCallBack(new ItemPressedListener(this));
               item.setShortcutAddCartCallBack(new QuickAddToCartListener(this));
               // An item view can have only one parent, so it is detached from any older row, such
               // as one built before the cache was cleared.
               if(item.getParent() != null) {
                  ((ViewGroup)item.getParent()).removeView(item);
               }

               rowView.addView(item);
            }
         }
      }

      return rowView;
   }

   public void setLayoutConfig(LayoutMetrics config) {
      // Clearing the cache makes every row rebuild with the new metrics; layoutConfig must be set
      // before getCount runs on a non-empty list.
      this.viewCache.clear();
      this.layoutConfig = config;
      this.notifyDataSetChanged();
   }

   public void setHasFooter(boolean hasFooter) {
      this.hasFooter = hasFooter;
   }

   public boolean isLoadingMore() {
      return this.loadingMore;
   }

   public void setLoadingMore(boolean loadingMore) {
      this.loadingMore = loadingMore;
   }

   @Override
   public int getCount() {
      if(this.items.size() == 0) {
         // An empty list gives one row, the message, only when a footer is wanted.
         if(this.hasFooter) {
            this.rowCount = 1;
         } else {
            this.rowCount = 0;
         }
      } else {
         // Rounds up: 7 items in 2 columns gives 6 / 2 + 1 = 4 rows, or 5 with the spinner row.
         this.rowCount = (this.items.size() - 1) / this.layoutConfig.columnCount + 1;
         if(this.loadingMore) {
            ++this.rowCount;
         }
      }

      return this.rowCount;
   }

   @Override
   public Object getItem(int position) {
      return null;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View result;
      if(this.items.size() == 0) {
         TextView messageView = new TextView(this.controller);
         AppUtils.setTextStyle(messageView, TypedValue.COMPLEX_UNIT_SP, 15.0F, this.controller.getResources().getColor(R.color.color_gray_130));
         messageView.setText("没有搜索结果");
         result = messageView;
      } else if(this.loadingMore && position == this.rowCount - 1) {
         // The shared spinner is made visible again if it was left invisible.
         if(this.loadingView.getVisibility() == View.INVISIBLE) {
            this.loadingView.setVisibility(View.VISIBLE);
         }

         result = this.loadingView;
      } else {
         result = this.createRow(position);
      }

      return result;
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      if(position < this.items.size()) {
         GoodsItemView item = (GoodsItemView)this.items.elementAt(position);
         this.controller.openItemDetail(item);
      }

   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      boolean fullViewable = false;
      // True only when the last adapter row is on screen and its bottom sits exactly on the list's
      // bottom edge.
      if(firstVisibleItem + visibleItemCount == totalItemCount) {
         View lastChild = this.listView.getChildAt(this.listView.getChildCount() - 1);
         if(lastChild != null && this.listView.getHeight() == lastChild.getBottom()) {
            fullViewable = true;
         }
      }

      // loadNextPage is tried last, after the other checks pass. If it returns true, re-applying
      // the same config clears the cache and notifies the list, which adds the spinner row.
      if(!this.loadingMore && !this.controller.isAllLoaded() && this.controller.isPageReady() && this.controller.isPageRendered() && fullViewable && this.controller.loadNextPage()) {
         this.setLoadingMore(true);
         this.setLayoutConfig(this.layoutConfig);
      }

   }

   void openItemDetail(Button source) {
      GoodsItemView item = (GoodsItemView)source.getTag();
      this.controller.openItemDetail(item);
   }

   void addOneToCart(Button source) {
      GoodsItemView item = (GoodsItemView)source.getTag();
      // Same limit of 30 distinct types as the detail screen; the added copy always has quantity
      // 1, and the badge then shows the new total.
      if(ShopCartController.getItemTypeCount() >= 30 && ShopCartController.findCartItem(item) == null) {
         ConfirmDialog dialog = new ConfirmDialog(this.controller, null, "警告", "您购物车中商品种类已达最大值", new String[]{"确定"});
         dialog.show();
      } else {
         GoodsItemView cartItem = item.copy(this.controller);
         cartItem.setCount(1);
         ShopCartController.addCartItem(cartItem, true);
         int shoppingCount = ShopCartController.getTotalCount();
         this.controller.setBadgeCount(shoppingCount);
      }

   }
}
