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

    public ShopCartAdapter(ShopCartController shopcartcontroller, Vector vector)
    {
        cartController = shopcartcontroller;
        items = vector;
        viewCache = new Hashtable();
        inflater = LayoutInflater.from(shopcartcontroller);
        editMode = false;
    }

    public void setEditMode(boolean flag)
    {
        editMode = flag;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    public void clearViewCache()
    {
        viewCache.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        cartController.refreshTotals();
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        ViewGroup viewgroup1 = (ViewGroup)viewCache.get(Integer.valueOf(i));
        if(viewgroup1 == null)
        {
            GoodsItemView goodsitemview = (GoodsItemView)items.elementAt(i);
            viewgroup1 = (ViewGroup)inflater.inflate(R.layout.cart_favorite_cell_layout, null, false);
            viewCache.put(Integer.valueOf(i), viewgroup1);
            LoginSessionManager.bindCartItemView(viewgroup1, goodsitemview, true, editMode, cartController.isStockChecked());
            viewgroup1.setOnClickListener(new CartItemClickListener(this, goodsitemview));
            Button button = (Button)viewgroup1.findViewById(R.id.count_field);
            button.setTag(goodsitemview);
            button.setOnClickListener(new CountPickerClickListener(this, button));
            Button button1 = (Button)viewgroup1.findViewById(R.id.delete_button);
            button1.setTag(goodsitemview);
            button1.setOnClickListener(new DeleteClickListener(this));
        }
        return viewgroup1;
    }

    private final Hashtable viewCache;
    private final LayoutInflater inflater;
    private Vector items;
    private boolean editMode;
    ShopCartController cartController;
}
