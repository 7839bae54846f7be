/*
 * Backs the spinner, history and hint lists with TextViews built anew on each getView call, and
 * turns a click on a hint or history row into a search with the default list layout. Row counts
 * and texts come from the items vector; history mode adds a title at position 0 and shifts the
 * other rows by one.
 */
package com.dralanor.huipinyouxuan.shopcategory;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentelin.AppUtils;
import com.dralanor.huipinyouxuan.LayoutMetrics;
import com.dralanor.huipinyouxuan.R;

import java.util.Vector;

/**
 * Builds plain TextView rows in three styles chosen by mode: 0 spinner rows, 1 search history with
 * a title row, 2 hint rows. It also handles clicks on the hint and history lists.
 */
public class ShopSearchSuggestionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	/**
	 * Set through setHintText; in spinner mode a row built without a convertView shows it in place
	 * of its item, and SubcategorySpinnerListener clears it.
	 */
	private String hintText;
    
    private final int mode;
    
    /**
     * Stored by reference, so later changes to the caller's vector show up after
     * notifyDataSetChanged.
     */
    private Vector<String> items;
    private Activity activity;
    
    final ShopSearchAndExhibitionController controller;
    
    public ShopSearchSuggestionAdapter (ShopSearchAndExhibitionController controller, 
    									Activity activity, 
    									int displayMode, 
    									Vector<String> items) {
    	super();
    	this.controller = controller;
    	this.activity = activity;
    	
    	this.mode = displayMode;
    	this.items = items;
    }
    
    private View buildSpinnerItem (int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(activity);
        AppUtils.setTextStyle(view, TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.spinner_textsize), 
        		activity.getResources().getColor(R.color.color_gray_130));
        view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        int height;
        height = (int)activity.getResources().getDimension(R.dimen.spinner_height);

        if (convertView == null && hintText != null) {
        	view.setText(hintText);
        } 
        else {
        	view.setText(items.elementAt(position));
        	// A single-space entry becomes a row one pixel high, hiding placeholder entries;
        	// SubcategorySpinnerListener also ignores them.
        	if (items.elementAt(position).equals(" ")) {
        		height = 1;
        	}
        }
        
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        view.setPadding(AppUtils.dipToPx(controller, activity.getResources().getDimension(R.dimen.spinner_left_margin)), 
        				0, 0, 0);
        return view;
    }
    
    private View buildHistoryItem (int position, View convertView, ViewGroup parent) {
    	
        TextView view = new TextView(activity);

    	// Position 0 is the fixed title row, disabled and unfocusable so it cannot be picked; it
    	// keeps default layout params and uses the title text size.
    	if (position == 0) {
    		view.setText("搜索历史");
    		AppUtils.setTextStyle (view, TypedValue.COMPLEX_UNIT_PX, 
    						activity.getResources().getDimension(R.dimen.search_history_title_textsize),
    						activity.getResources().getColor(R.color.color_gray_130));
    		view.setEnabled(false);
    		view.setFocusable(false);
    	}
    	else {
    		// Rows shift by one for the title, so position 3 shows items[2].
    		view.setText(items.elementAt(position-1));
    		AppUtils.setTextStyle (view, TypedValue.COMPLEX_UNIT_PX, 
    				activity.getResources().getDimension(R.dimen.spinner_textsize),
    				activity.getResources().getColor(R.color.color_gray_130));

    		int height = (int)activity.getResources().getDimension(R.dimen.spinner_height);
    		int leftPadding = AppUtils.dipToPx(controller, activity.getResources().getDimension(R.dimen.spinner_left_margin));
    		AbsListView.LayoutParams viewParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
    				height);
    		view.setGravity(Gravity.CENTER_VERTICAL);
    		view.setLayoutParams(viewParam);
    		view.setPadding(leftPadding, 0, 0, 0);
    	}
    	
        return view;
    }

    /**
     * Hint rows use the same size, color, height and padding as history rows, with no title row.
     */
    private View buildHintItem (int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(activity);
        view.setText(items.elementAt(position));
        AppUtils.setTextStyle (view, TypedValue.COMPLEX_UNIT_PX, 
				activity.getResources().getDimension(R.dimen.spinner_textsize),
				activity.getResources().getColor(R.color.color_gray_130));

		int height = (int)activity.getResources().getDimension(R.dimen.spinner_height);
		int leftPadding = AppUtils.dipToPx(controller, activity.getResources().getDimension(R.dimen.spinner_left_margin));
		AbsListView.LayoutParams viewParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
				height);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setLayoutParams(viewParam);
		view.setPadding(leftPadding, 0, 0, 0);
        return view;
    }

    public void setHintText (String text) {
    	this.hintText = text;
    }
    
	@Override
	public int getCount() {
		
		// Example: four history entries give five rows.
		if (mode == 1) {
			return this.items.size() + 1; // including search history title
		}
		return this.items.size();
	}

	/**
	 * Rows carry no item object or id: getItem gives null and getItemId -1, and onItemClick reads
	 * texts from the controller's lists.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		// Mode is fixed at construction, so every row of one adapter uses the same builder.
		switch (mode) {
		case 0:
			view = buildSpinnerItem (position, convertView, parent);
			break;
		case 1:
			view = buildHistoryItem (position, convertView, parent);
			break;
		case 2:
			view = buildHintItem (position, convertView, parent);
			break;
		default:
			break;
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		
		String keyword = null;
		// Keywords come from the controller's hintList and static searchHistory, not from items,
		// so those lists must hold the rows in the same order.
		if (parent == controller.hintListView) {
			keyword = controller.hintList.elementAt(position);
		}
		else if (parent == controller.historyListView) {
			if (position == 0) {//search history title item, ignore
				return;
			}
			
			// History position 2 maps to searchHistory entry 1, matching the shift in
			// buildHistoryItem.
			keyword = ShopSearchAndExhibitionController.searchHistory.elementAt(position-1);
		}
		
		LayoutMetrics shopInfo = ShopRecommendationAndCategoryController.getDefaultListLayout ();
		// The search text is set before searching, so the box shows the chosen keyword beside the
		// results.
		controller.setSearchText(keyword);
		controller.searchKeyword (keyword, shopInfo, null);
		controller.showExhibition ();
	}

}
