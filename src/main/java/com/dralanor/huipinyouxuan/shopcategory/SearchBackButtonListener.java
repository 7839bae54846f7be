/*
 * Click listener that leaves all back handling to onBackClick on the search and exhibition
 * controller. The clicked view is never examined.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class SearchBackButtonListener implements View.OnClickListener {
   final ShopSearchAndExhibitionController controller;

   SearchBackButtonListener(ShopSearchAndExhibitionController controller) {
      this.controller = controller;
   }

   /**
    * Forwards back button clicks to the controller.
    */
   @Override
   public void onClick(View view) {
      this.controller.onBackClick();
   }
}
