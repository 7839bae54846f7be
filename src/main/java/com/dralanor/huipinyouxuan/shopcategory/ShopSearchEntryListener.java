package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

import com.zentelin.BaseActivity;

class ShopSearchEntryListener implements View.OnClickListener {
   final ShopSearchAndExhibitionController controller;

   ShopSearchEntryListener(ShopSearchAndExhibitionController controller) {
      this.controller = controller;
   }

   /**
    * Only page mode 0 opens a new search page. It stashes 1 under key 10 and shopVersion under key
    * 0.
    */
   @Override
   public void onClick(View view) {
      if(this.controller.pageMode == ShopSearchAndExhibitionController.EXHIBITION_SHOP) {
         BaseActivity.stashData(Integer.valueOf(ShopSearchAndExhibitionController.SEARCH_SHOP), 10);
         BaseActivity.stashData(Long.valueOf(this.controller.shopVersion), 0);
         this.controller.openActivity(ShopSearchAndExhibitionController.class);
      }

   }
}
