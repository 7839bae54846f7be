/*
 * Acts only when the search box gains focus in search mode. The first such focus just sets
 * resultsShown. Each later one swaps a visible exhibition for the history view and refreshes the
 * hint list from the box's current text.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;

class ShopSearchFocusListener implements View.OnFocusChangeListener {
   final ShopSearchAndExhibitionController controller;

   ShopSearchFocusListener(ShopSearchAndExhibitionController controller) {
      this.controller = controller;
   }

   @Override
   public void onFocusChange(View view, boolean hasFocus) {
      if(hasFocus && this.controller.pageMode == ShopSearchAndExhibitionController.SEARCH_SHOP) {
         if(!this.controller.resultsShown) {
            this.controller.resultsShown = true;
         } else {
            if(this.controller.exhibitionView.getVisibility() == View.VISIBLE) {
               this.controller.showHistory();
            }

            this.controller.updateHintList(this.controller.searchEdit.getText().toString());
         }
      }

   }
}
