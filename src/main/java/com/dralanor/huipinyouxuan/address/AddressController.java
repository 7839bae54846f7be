/*
 * Lists the delivery addresses in the static AddressManager store as checkbox rows: ticking one
 * selects it and closes the screen shortly after, and tapping a row opens it for editing. The
 * static helpers read and change the same list and AddressManager.selectedIndex, so they work
 * while no screen exists, and removeAddress keeps the selection on the same address as indexes
 * shift. initViews must run before refreshList, which rebuilds every row from the list.
 */
package com.dralanor.huipinyouxuan.address;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;

import java.util.Timer;

public class AddressController extends BaseActivity
{
	/**
	 * Shared by every instance and the static helpers; it must be assigned before the constructor
	 * runs, since that registers the screen with it.
	 */
	public static AddressManager store;
	
	Timer hideTimer;
	private LayoutInflater inflater;
    private LinearLayout listContainer;
    private Button backButton;
    private Button addButton;
    private CheckBox selectedCheckBox = null;
    
    /**
     * Matches by reference, not equals, and returns -1 when absent.
     */
    public static int indexOf (Address address)
    {
    	for (int i = 0; i < store.addresses.size(); ++ i)
    		if (address == store.addresses.elementAt (i)) return i;
    	
    	return -1;
    }
    
    public static Address getAddress (int index) { return store.addresses.elementAt (index); }
    
    /**
     * Tags hold row indexes, which stay valid only until the list changes and refreshList rebuilds
     * the rows.
     */
    void onCheckBoxSelected (CheckBox checkBoxView)
    {
    	if (selectedCheckBox == checkBoxView)
    		return;
    	
    	int addressIndex = (Integer)checkBoxView.getTag();
		final Address address = store.addresses.elementAt (addressIndex);
    	
		// 限制配送范围
		if (AppState.selectedShopName != null && !AppState.selectedShopName.equals (address.zone))
		{
			// When AppState.selectedShopName is set and differs from address.zone, the box is
			// unticked again and the choice refused; with no name set, any address is accepted.
			checkBoxView.setChecked (false);
            new ConfirmDialog (this, null, "警告", "该地址不在配送范围内，请重新选择，或点击右上角按钮添加新收货地址",
	                new String[] { "确定" }).show();			
			return;
		}
		
    	checkBoxView.setChecked (true);
    	
    	// Unticks the previous row so only one box stays checked.
    	if (selectedCheckBox != null)
	    	selectedCheckBox.setChecked (false);
	    	
    	selectedCheckBox = checkBoxView;
    	
		store.setSelectedIndex ((Integer)checkBoxView.getTag());
    	
    	// Closes the screen after 200 ms; the task then cancels the timer.
    	hideTimer = new Timer();
    	hideTimer.schedule (new AddressHideTask (this), 200, 200);
    }
    
    void editAddress (int index)
    {
    	// Set before opening so the edit screen finds the address.
    	NewAddressController.setEditingAddress (store.addresses.elementAt (index));
    	openActivity (NewAddressController.class);
    }

	private ViewGroup createCell (int index)
    { 
        ViewGroup layout = (ViewGroup)inflater.inflate (R.layout.address_cell, listContainer, false);
        
        layout.setTag (index);
        layout.setOnClickListener (new AddressEditListener (this));
        
        CheckBox checkBox = (CheckBox)layout.findViewById (R.id.checkbox);
        checkBox.setTag (index);
   
        // Remembers the preselected box so a later tap on another row can untick it.
        if (index == AddressManager.selectedIndex)
        {
        	selectedCheckBox = checkBox;
        	checkBox.setChecked (true);
        }
        else
        	checkBox.setChecked (false);

        checkBox.setOnClickListener (new AddressCheckListener (this));
        
        Address address = store.addresses.elementAt (index);
        
        TextView addressView = (TextView)layout.findViewById (R.id.address);
        String addressLabel = LoginSessionManager.buildAddressLabel (address.zone, address.detail);
        addressView.setText (address.zone + " " + addressLabel + "\n" + address.receiverName + " " + address.phone);
        
        // Rows whose label comes back as the shop-not-open text hide their checkbox, so they
        // cannot be ticked.
        if (addressLabel.equals ("该商店非营业状态"))
        	checkBox.setVisibility (View.INVISIBLE);
        
        return layout;
    }
	
	public AddressController()
	{
		store.setController (this);
	}
	
	public static void addAddress (Address address)
	{
		store.addresses.addElement (address);
	}
	
	public static void removeAddress (Address address)
	{
		int index = indexOf (address);
		int selectedIndex = getSelectedIndex();
	
		// Keeps the selection on the same address: with 3 selected, removing 1 gives 2, removing 3
		// clears it to -1, and removing 5 leaves 3.
		if (index == selectedIndex)
			store.setSelectedIndex (-1);
		else if (index < selectedIndex)
		    store.setSelectedIndex (--selectedIndex);
	
		store.addresses.removeElementAt (index);
	}
	
	public static Address getSelectedAddress()
	{
		// Null when nothing is selected.
		return getSelectedIndex() == -1 ? null : store.addresses.elementAt (getSelectedIndex());
	}
	
	public static int getSelectedIndex()
	{
		return AddressManager.selectedIndex;
	}
	
	@Override
	public void initViews()
	{
	    super.initViews();
	    
		// Content is set before the findViewById calls, which find nothing without it.
		setContentView (R.layout.address_layout);
		
		backButton = (Button)findViewById (R.id.navigation_left_button);
		backButton.setOnClickListener (new AddressBackListener (this));
		
		addButton = (Button)findViewById (R.id.navigation_right_button);
		addButton.setOnClickListener (new AddAddressListener (this));
		
		inflater = LayoutInflater.from (this);
		listContainer = (LinearLayout)findViewById (R.id.address);
	}
	
	@Override
	public void clearNavigating()
	{
	    super.clearNavigating();
		store.requestAddressListKey();
	}
	
	public void refreshList()
	{
		// Cleared because the old boxes are discarded; createCell sets it again for the selected
		// row.
		selectedCheckBox = null;
		
		listContainer.removeAllViews();
		
		for (int i = 0; i < store.addresses.size(); ++ i)
			listContainer.addView (createCell (i));
	}
}
