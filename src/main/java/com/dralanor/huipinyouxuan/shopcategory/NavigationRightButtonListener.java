/*
 * The right navigation button acts by displayState. In state 1 it shows the exhibition and hides
 * the keyboard, but only in search mode while the exhibition is hidden. In state 2 it opens the
 * cart. Other states do nothing.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

import com.dralanor.huipinyouxuan.shopcart.ShopCartController;

class NavigationRightButtonListener implements View.OnClickListener {
   final ShopSearchAndExhibitionController controller;

   NavigationRightButtonListener(ShopSearchAndExhibitionController controller) {
      this.controller = controller;
   }

   @Override
   public void onClick(View view) {
      switch(this.controller.displayState) {
      case 1:
         if(this.controller.pageMode == ShopSearchAndExhibitionController.SEARCH_SHOP && this.controller.exhibitionView.getVisibility() == View.GONE) {
            this.controller.showExhibition();
            this.controller.hideKeyboard();
         }
         break;
      case 2:
         this.controller.openActivity(ShopCartController.class);
      }

   }
}
