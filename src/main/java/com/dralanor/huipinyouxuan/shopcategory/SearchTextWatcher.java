/*
 * Relays each edit of the search box to its controller: in shop-search mode it refreshes the hint
 * list from the current text and, while the exhibition view is visible, redisplays history.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class SearchTextWatcher implements TextWatcher {
    final ShopSearchAndExhibitionController controller;

    SearchTextWatcher(ShopSearchAndExhibitionController controller) {
        this.controller = controller;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Edits made in any other page mode are ignored.
        if (this.controller.pageMode == ShopSearchAndExhibitionController.SEARCH_SHOP) {
            this.controller.updateHintList(this.controller.searchEdit.getText().toString());
            if (this.controller.exhibitionView.getVisibility() == View.VISIBLE) {
                this.controller.showHistory();
                // Clearing the box to empty resets resultsShown to false.
                if (this.controller.searchEdit.getText().toString().length() == 0) {
                    this.controller.resultsShown = false;
                }
                // Called again once resultsShown may have changed.
                this.controller.showHistory();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
