/*
 * Clears the shared static search history, saves the now-empty history, then notifies the history
 * adapter so its list redraws empty.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class ShopHistoryClearListener implements View.OnClickListener {
   final ShopSearchAndExhibitionController controller;

   ShopHistoryClearListener(ShopSearchAndExhibitionController controller) {
      this.controller = controller;
   }

   @Override
   public void onClick(View view) {
      ShopSearchAndExhibitionController.searchHistory.clear();
      this.controller.saveSearchHistory();
      this.controller.historyAdapter.notifyDataSetChanged();
   }
}
