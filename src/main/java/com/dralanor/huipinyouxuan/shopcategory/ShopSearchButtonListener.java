package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class ShopSearchButtonListener implements View.OnClickListener {
   final ShopSearchAndExhibitionController controller;

   ShopSearchButtonListener(ShopSearchAndExhibitionController controller) {
      this.controller = controller;
   }

   /**
    * Forwards search button clicks to the controller.
    */
   @Override
   public void onClick(View view) {
      this.controller.onSearchClick();
   }
}
