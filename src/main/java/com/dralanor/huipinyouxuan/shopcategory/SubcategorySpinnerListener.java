/*
 * Turns a subcategory spinner choice into controller.onSubcategorySelected, skipping the first
 * callback and single-space placeholder entries.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.view.View;
import android.widget.AdapterView;

class SubcategorySpinnerListener implements AdapterView.OnItemSelectedListener {

	/**
	 * True until the first selection event, which is dropped, such as the one a Spinner sends for
	 * its initial position.
	 */
	private boolean ignoreFirstSelection;
	
	final ShopSearchAndExhibitionController controller;
	
	SubcategorySpinnerListener (ShopSearchAndExhibitionController controller) {
		this.controller = controller;
		
		this.ignoreFirstSelection = true;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	
		if (ignoreFirstSelection) {
			ignoreFirstSelection = false;
			return;
		}
		
		String subcategory = controller.subcategories.elementAt(position);

		if (subcategory.equals(" ") == true) { // this is an invalid category 
			return;
		}
		
		// With a keyword set, the hint is cleared and rows redrawn so the spinner shows the chosen
		// entry rather than the hint.
		if (controller.keyword != null) {
			controller.subcategoryAdapter.setHintText(null); // disable hint
			controller.subcategoryAdapter.notifyDataSetChanged();
		}

		controller.onSubcategorySelected(subcategory);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
