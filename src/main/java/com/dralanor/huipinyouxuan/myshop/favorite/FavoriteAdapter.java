/*
 * List adapter over the shared favorites Vector that FavoriteController owns. It reads that Vector
 * live, so whoever adds or removes items must notify it afterwards. Each row is inflated fresh and
 * bound through LoginSessionManager.bindCartItemView with the current edit mode and load state.
 * Each row also gets one listener that opens the item and one that deletes it.
 */
package com.dralanor.huipinyouxuan.myshop.favorite;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;

import java.util.Vector;

public class FavoriteAdapter extends BaseAdapter {
	FavoriteController controller;
	private final LayoutInflater mInflater;

	private Vector items;
	private boolean editMode;

	public FavoriteAdapter(FavoriteController controller, Vector items) {
		this.controller = controller;
		this.items = items;
		mInflater = LayoutInflater.from(controller);
		editMode = false;
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	public boolean isEditMode() {
		return this.editMode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsItemView item = (GoodsItemView) items.elementAt(position);

		ViewGroup vg = (ViewGroup) mInflater.inflate(
				R.layout.cart_favorite_cell_layout, null, false);
		LoginSessionManager.bindCartItemView(vg, item, false, editMode, controller.isLoaded());
		vg.setOnClickListener(new FavoriteItemClickListener(this, item));

		Button button = (Button) vg.findViewById(R.id.delete_button);
		// The delete listener reads the item back from this tag, so a single listener type serves
		// every row.
		button.setTag(item);
		button.setOnClickListener(new FavoriteDeleteListener(this));

		return vg;
	}
}
