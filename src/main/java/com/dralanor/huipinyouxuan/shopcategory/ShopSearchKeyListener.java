/*
 * Runs a search when Enter goes down in search-shop mode: it hides the keyboard and hint list,
 * searches the typed text with the default list layout and shows the results.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.KeyEvent;
import android.view.View;

import com.dralanor.huipinyouxuan.LayoutMetrics;

class ShopSearchKeyListener implements View.OnKeyListener {
	
	final ShopSearchAndExhibitionController searchController;
	
	ShopSearchKeyListener (final ShopSearchAndExhibitionController controller) {
		this.searchController = controller;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Only the down event acts, so one press searches once; the up event and other keys return
		// false and pass on.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				
					if (searchController.pageMode != ShopSearchAndExhibitionController.SEARCH_SHOP) {
						return false;
					}

					searchController.hideKeyboard ();
					searchController.hintListView.setVisibility(View.GONE);

					LayoutMetrics shopInfo = ShopRecommendationAndCategoryController.getDefaultListLayout ();
					String keyword = searchController.searchEdit.getText().toString();

					searchController.searchKeyword (keyword, shopInfo, null);
					searchController.showExhibition ();
					return true;
			}
		}
		return false;
	}

}
