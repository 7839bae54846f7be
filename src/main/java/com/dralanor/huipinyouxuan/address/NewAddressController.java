/*
 * Screen for creating or editing one delivery address; the static editingAddress set before
 * opening picks the mode, where null means a new address and otherwise its fields prefill the form
 * and a delete button appears. Choosing a zone rebuilds the detail row from that zone's cell
 * layout, and collectDetailAddress joins the cells' texts with '∴' into one detail string. Save
 * and delete share one SignedRequest whose pending number (0 save, 1 delete, -1 idle) tells
 * handleMessage which reply came back; on success the list is changed through AddressController's
 * static methods and the screen closes.
 */
package com.dralanor.huipinyouxuan.address;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.net.SignedRequest;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.location.LocationDataManager;
import com.dralanor.huipinyouxuan.location.ShopInfo;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;

import java.util.Vector;

public class NewAddressController extends BaseActivity implements Handler.Callback
{
	/**
	 * Shared with the list screen: set or cleared before the editor opens, read by
	 * clearNavigating, and reset in onDestroy.
	 */
	private static Address editingAddress;
	public static void setEditingAddress(Address address)
	{
		editingAddress = address;
	}
	
	/**
	 * Package-visible because ZoneItemListener compares the chosen zone with this button's text.
	 */
	Button zoneButton;
	private ShopInfo selectedZone;
	private LinearLayout detailLayout;
	private EditText receiverName;
	private EditText phoneNumber;
	private Button saveButton;
	private ConfirmDialog saveDialog;
	private ConfirmDialog deleteDialog;
	private SignedRequest netTask = new SignedRequest();
	private Handler handler = new Handler(this);
	private LocationDataManager zoneData = ShopRecommendationAndCategoryController.getLocationHelper();
	private InputMethodManager inputMethodManager;	
	/**
	 * The detail row's input views in cell order, excluding suffix labels; each is a TextView
	 * subclass, which collectDetailAddress relies on when it casts them.
	 */
	private Vector detailViews = new Vector();
	
	/**
	 * A null name falls back to the selected shop name; the text is then looked up among the known
	 * zones, and when none matches the button is cleared and selectedZone stays null, which
	 * disables saving in rebuildDetailFields.
	 */
	void setZone(String zoneName)
	{
		if(zoneName != null) zoneButton.setText(zoneName);
		else zoneButton.setText(AppState.selectedShopName);
		selectedZone = zoneData.findShop(zoneButton.getText().toString());
		if(selectedZone == null)
		{
			zoneButton.setText(null);
		}
		rebuildDetailFields();
	}

	/**
	 * True exactly when the text has a character other than a space: splitting on " " drops
	 * trailing empty pieces and never yields " ", so any non-empty result means some other
	 * character exists; e.g. " a" gives ["", "a"] and true, while "   " gives an empty array and
	 * false.
	 */
	private boolean isNotBlank(String str)
	{
		if(str == null || str.length() == 0 || str.equals(" "))
		{
			return false;
		}
		String[] tmpStr = str.split(" ");
		if(tmpStr.length == 0)
		{
			return false;
		}
		for(int i=0; i<tmpStr.length; i++)
		{
			if(!tmpStr[i].equals(" "))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears and refills the detail row; each cell gets a share of the usable width in proportion
	 * to its weight, and a number cell counts twice because its suffix label takes the same width
	 * again. Example: a number cell of weight 1 and a text cell of weight 2 give a total of 4, so
	 * on 400 px the button and its label get 100 px each and the text field 200 px.
	 */
	private void rebuildDetailFields()
    {
		int i;
		detailLayout.removeAllViews();
		detailViews.removeAllElements();
		if(selectedZone != null)
		{
			saveButton.setEnabled(true);
			String[] details = null;
			// Saved texts are reused only when the edited address is in the zone now shown; they
			// are read by cell index, so the saved detail needs one '∴'-separated part per cell.
			if(editingAddress != null && editingAddress.zone.equals(zoneButton.getText().toString()))
			{
				details = editingAddress.detail.split("∴");
			}
			// cell types: 0 = number picker with a suffix label, 1 = option picker, 2 = free text
			float totalWeight = 0;
			for(i=0; i<selectedZone.cellCount; i++)
			{
				switch(selectedZone.cellTypes[i])
				{
				case 0:
					totalWeight += selectedZone.cellWeights[i]*2;
					break;
				case 1:
					totalWeight += selectedZone.cellWeights[i];
					break;
				case 2:
					totalWeight += selectedZone.cellWeights[i];
					break;
				}
			}
			// Usable width is the screen width minus the padding on both sides.
			float width = AppState.screenWidth - getResources().getDimension(R.dimen.address_edittext_left_right_padding)*2;
			for(i=0; i<selectedZone.cellCount; i++)
			{
				float actualWidth = width/totalWeight * selectedZone.cellWeights[i];
				switch(selectedZone.cellTypes[i])
				{
				case 0:
					Button button = new Button(this);
					button.setLayoutParams(new LayoutParams((int)actualWidth, LayoutParams.MATCH_PARENT));
					if(details != null) button.setText(details[i]);
					else button.setText(((Integer)selectedZone.cellMins[i]).toString());
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.address_cell_suffix_textsize));
					button.setTextColor(getResources().getColor(R.color.color_gray_130));
					button.setLines(1);
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_205));
					// The tag carries the inclusive range read by NumberRangeListener; with no
					// saved text the minimum is shown.
					button.setTag(new Integer[] { selectedZone.cellMins[i], selectedZone.cellMaxes[i] });
					button.setOnClickListener(new NumberRangeListener(this, button));
					detailViews.add(button);
					detailLayout.addView(button);
					TextView tView = new TextView(this);
					tView.setLayoutParams(new LayoutParams((int)actualWidth, LayoutParams.MATCH_PARENT));
					tView.setGravity(Gravity.CENTER);
					tView.setText(selectedZone.cellSuffixes[i]);
					tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.address_cell_suffix_textsize));
					tView.setTextColor(getResources().getColor(R.color.color_gray_130));
					tView.setLines(1);
					detailLayout.addView(tView);					
					break;
				case 1:
					button = new Button(this);
					button.setLayoutParams(new LayoutParams((int)actualWidth, LayoutParams.MATCH_PARENT));
					if(details != null) button.setText(details[i]);
					else button.setText(selectedZone.cellOptions[i][0]);
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.address_cell_suffix_textsize));
					button.setTextColor(getResources().getColor(R.color.color_gray_130));
					button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_205));
					button.setLines(1);
					// The full option list becomes the tag read by OptionsListener; with no saved
					// text the first option is shown.
					button.setTag(selectedZone.cellOptions[i]);
					button.setOnClickListener(new OptionsListener(this, button));
					detailViews.add(button);
					detailLayout.addView(button);
					break;
				case 2:
					EditText editText = new EditText(this);
					editText.setLayoutParams(new LayoutParams((int)actualWidth, LayoutParams.MATCH_PARENT));
					if(details != null) editText.setText(details[i]);
					else editText.setHint(getResources().getString(R.string.detail_address));
					editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.edittext_textsize));
					editText.setTextColor(getResources().getColor(R.color.color_gray_130));
					editText.setLines(1);
					detailViews.add(editText);
					detailLayout.addView(editText);
					break;
				}
			}
		}
		else
		{
			// Without a zone the row is one full-width text field limited to 25 characters, and
			// saving stays disabled.
			saveButton.setEnabled(false);
			EditText editText = new EditText(this);
			editText.setLayoutParams(new LayoutParams((int)(AppState.screenWidth-getResources().getDimension(R.dimen.address_edittext_left_right_padding)*2), LayoutParams.MATCH_PARENT));
			editText.setHint(getResources().getString(R.string.detail_address));
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.edittext_textsize));
			editText.setTextColor(getResources().getColor(R.color.color_gray_130));
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
			editText.setLines(1);
			detailViews.add(editText);
			detailLayout.addView(editText);
		}
    }
    
    /**
     * Joins the texts of all detail views with '∴', the separator rebuildDetailFields splits on;
     * e.g. texts "3" and "A" give "3∴A". Returns null if any view is blank or there are no views.
     */
    private String collectDetailAddress()
    {
    	StringBuffer strBuffer = new StringBuffer();
    	for(int i=0; i<detailViews.size(); i++)
    	{
    		TextView curView  = (TextView)detailViews.elementAt(i);
    		if(curView.getText() == null || !isNotBlank(curView.getText().toString())) return null;
    		strBuffer.append(curView.getText());
    		if(i != detailViews.size()-1) strBuffer.append("∴");
    	}
    	if(strBuffer.length() > 0) return strBuffer.toString();
    	else return null;
    }
    
    /**
     * Shows every known zone name in a choice dialog; ZoneItemListener handles the pick, and the
     * return value is always false.
     */
    final boolean showZonePicker()
    {
    	String[] names = new String[zoneData.getShopCount()];
    	for(int i=0; i<names.length; i++)
    	{
    		names[i] = zoneData.getShop(i).shopName;
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("请选择送货区域");
    	builder.setItems(names, new ZoneItemListener(this, names));
    	builder.create().show();
    	return false;
    }
    
    /**
     * Does nothing when no view has focus, since the focused view's window token is needed to hide
     * the keyboard.
     */
    final void hideKeyboard()
    {
    	if(getCurrentFocus() != null)
    	{
    		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }
    
    /**
     * Requires a zone, a non-blank text in every detail cell, a receiver name and a phone number
     * accepted by AppUtils.isPhoneNumber, showing a warning otherwise; then sends the save request
     * with pending number 0 and shows the saving dialog. Ignored while another request is pending.
     */
    final void submitAddress()
    {
    	hideKeyboard();
    	if(netTask.getPendingRequest() == -1)
		{
    		String detail = collectDetailAddress();
    		if(zoneButton.getText().length() == 0 || detail == null || receiverName.getText().length() == 0 || !AppUtils.isPhoneNumber(phoneNumber.getText().toString()))
    		{
    			ConfirmDialog dialog = new ConfirmDialog(this, null, "警告", "请完整填写收货地址", new String[] { "确定" });
    			dialog.show();
    			return;
    		}
			netTask.setPendingRequest(0);
			Vector vector = new Vector();
			vector.add(new String[]{"20","0"});
			vector.add(new String[]{AppState.loggedInUser, "45"});
			if(editingAddress != null)
			{
				vector.add(new String[]{((Integer)editingAddress.id).toString(), "39"});
			}
			else
			{
				// Id -1 marks a new address; an edit sends the existing address's id.
				vector.add(new String[]{((Integer)(-1)).toString(), "39"});
			}
			vector.add(new String[]{zoneButton.getText().toString(), "47"});
			vector.add(new String[]{detail, "48"});
			vector.add(new String[]{receiverName.getText().toString(), "49"});
			vector.add(new String[]{phoneNumber.getText().toString(), "50"});
			netTask.send("http://shop.example/Home", vector, handler);
			saveDialog.show();
		}
    }
    
    /**
     * Sends the delete request with pending number 1; editingAddress must be non-null, which holds
     * because the delete button is only wired in edit mode.
     */
    final void deleteAddress()
    {
    	if(netTask.getPendingRequest() == -1)
		{
			netTask.setPendingRequest(1);
			Vector vector = new Vector();
			vector.add(new String[]{"21","0"});
			vector.add(new String[]{AppState.loggedInUser, "45"});
			vector.add(new String[]{((Integer)editingAddress.id).toString(), "39"});
			netTask.send("http://shop.example/Home", vector, handler);
			deleteDialog.show();
		}
    }
    
	/**
	 * Inflates the layout and keeps the views, dialogs and listeners that clearNavigating and the
	 * rest of the screen use later.
	 */
	@Override
	public void initViews()
	{
		super.initViews();
		setContentView(R.layout.new_address_layout);
		inputMethodManager= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Button button = (Button)findViewById(R.id.navigation_left_button);
		button.setOnClickListener(new NewAddressBackListener(this));
		findViewById(R.id.background_view).setOnTouchListener(new BackgroundTouchListener(this));
		saveDialog = new ConfirmDialog(this, null, null, "保存中", new String[] { "取消" });
		deleteDialog = new ConfirmDialog(this, null, null, "删除中", new String[] { "取消" });
		zoneButton = (Button)findViewById(R.id.address_zone);
		// TYPE_NULL stops the zone button from taking text input; a click opens the zone picker
		// instead.
		zoneButton.setInputType(InputType.TYPE_NULL);
		zoneButton.setOnClickListener(new ZonePickerListener(this));
		detailLayout = (LinearLayout)findViewById(R.id.detail_address);
		receiverName = (EditText)findViewById(R.id.receiver_name);
		phoneNumber = (EditText)findViewById(R.id.phonenumber);
		saveButton = (Button)findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveAddressListener(this));
	}

	/**
	 * Fills the form from editingAddress and shows the delete button, or resets it for a new
	 * address with the default zone and the logged-in user name as the phone number.
	 */
	@Override
	public void clearNavigating()
	{
		super.clearNavigating();
		if(editingAddress != null)
		{
			setZone(editingAddress.zone);
			receiverName.setText(editingAddress.receiverName);
			phoneNumber.setText(editingAddress.phone);
			Button button = (Button)findViewById(R.id.delete);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new DeleteAddressListener(this));
		}
		else
		{
			setZone((String)null);
			receiverName.setText(null);
			phoneNumber.setText(AppState.loggedInUser);
		}
	}	
	
	@Override
	public boolean handleMessage(Message msg)
	{
		byte[] data = msg.getData().getByteArray("data");
		StringBuffer indicator = new StringBuffer("0");
		int type = netTask.getPendingRequest();
		// Reset to -1 before parsing so a new save or delete can be sent once this reply is
		// handled.
		netTask.setPendingRequest(-1);
		switch(type)
		{
		case 0:
			// A save reply starts with the stored id; a new address is built from the form with
			// that id and added to the list, while an edit updates the shared object in place so
			// the list sees the change.
			int id = AppUtils.readInt(data, indicator);
			if(editingAddress == null)
			{
				Address address = new Address(id);
				address.zone = zoneButton.getText().toString();
				address.detail = collectDetailAddress();
				address.receiverName = receiverName.getText().toString();
				address.phone = phoneNumber.getText().toString();
				AddressController.addAddress(address);
			}
			else
			{
				editingAddress.zone = zoneButton.getText().toString();
				editingAddress.detail = collectDetailAddress();
				editingAddress.receiverName = receiverName.getText().toString();
				editingAddress.phone = phoneNumber.getText().toString();
			}
			saveDialog.dismiss(0);
			closeSelf();
			break;
		case 1:
			// The delete reply is an int status where 1 means success; on failure only the
			// progress dialog closes and the editor stays open.
			boolean success = AppUtils.readInt(data, indicator)==1;
			if(success)
			{
				AddressController.removeAddress(editingAddress);
				deleteDialog.dismiss(0);
				closeSelf();
			}
			else
			{
				deleteDialog.dismiss(0);
			}
			break;
		}
		return false;
	}
	
	/**
	 * Cancels any running request and clears editingAddress so the next opening of the editor does
	 * not inherit this edit.
	 */
	@Override
	protected void onDestroy()
	{
		netTask.cancel();
		editingAddress = null;
		super.onDestroy();
	}	
}
