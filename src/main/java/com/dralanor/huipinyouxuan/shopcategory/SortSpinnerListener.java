/*
 * Spinner listener for the sort choice that passes the picked position, unchanged, to
 * reloadOnSelect.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;
import android.widget.AdapterView;

/**
 * The first selection callback is swallowed, so only later picks reload the list.
 */
class SortSpinnerListener implements AdapterView.OnItemSelectedListener {
   final ShopSearchAndExhibitionController controller;
   /**
    * Starts true. The first onItemSelected only clears it, because a spinner reports its initial
    * selection without a user pick.
    */
   private boolean skipInitialSelection;

   SortSpinnerListener(ShopSearchAndExhibitionController controller) {
      this.controller = controller;
      this.skipInitialSelection = true;
   }

   @Override
   public void onItemSelected(AdapterView parent, View view, int position, long id) {
      if(this.skipInitialSelection) {
         this.skipInitialSelection = false;
      } else {
         // The position's meaning depends on the order of the spinner's entries. BrowseTest
         // selects entry 2 and expects a reordered first page.
         this.controller.reloadOnSelect(position);
      }

   }

   @Override
   public void onNothingSelected(AdapterView parent) {
   }
}
