/*
 * Supplies the cart list with one cell per cart entry, built once per position and kept in
 * viewCache, never reusing convertView. Each cell is bound with the edit mode and stock-check
 * state current when it is built, so any change to items, counts or mode must go through
 * clearViewCache to rebuild every cell.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;

import java.util.Hashtable;
import java.util.Vector;

public class ShopCartAdapter extends BaseAdapter
{

    public ShopCartAdapter(ShopCartController controller, Vector items)
    {
        cartController = controller;
        this.items = items;
        viewCache = new Hashtable();
        inflater = LayoutInflater.from(controller);
        editMode = false;
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    /**
     * Dropping every cached cell before notifying makes getView rebuild and rebind each visible
     * position.
     */
    public void clearViewCache()
    {
        viewCache.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Each list refresh also recomputes the controller's totals and empty-state views.
        cartController.refreshTotals();
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cache is keyed by position, so after a removal it must be cleared or cells would
        // show the wrong entries.
        ViewGroup cell = (ViewGroup)viewCache.get(Integer.valueOf(position));
        if(cell == null)
        {
            GoodsItemView item = (GoodsItemView)items.elementAt(position);
            cell = (ViewGroup)inflater.inflate(R.layout.cart_favorite_cell_layout, null, false);
            viewCache.put(Integer.valueOf(position), cell);
            LoginSessionManager.bindCartItemView(cell, item, true, editMode, cartController.isStockChecked());
            cell.setOnClickListener(new CartItemClickListener(this, item));
            Button countButton = (Button)cell.findViewById(R.id.count_field);
            // Tags carry the item so the count and delete listeners know which entry to change.
            countButton.setTag(item);
            countButton.setOnClickListener(new CountPickerClickListener(this, countButton));
            Button deleteButton = (Button)cell.findViewById(R.id.delete_button);
            deleteButton.setTag(item);
            deleteButton.setOnClickListener(new DeleteClickListener(this));
        }
        return cell;
    }

    private final Hashtable viewCache;
    private final LayoutInflater inflater;
    private Vector items;
    private boolean editMode;
    ShopCartController cartController;
}
