/*
 * Keeps the logged-in user's address list in step with the server in two stages:
 * requestAddressListKey fetches a list key, and requestAddresses fetches the full list only when
 * that key differs from the one held. Both requests share one SignedRequest whose pending number
 * (1 key, 2 list, -1 idle) tells handleMessage how to parse the reply, so only one request runs at
 * a time. The selected index is saved in a per-user file together with its key. After each reply
 * the attached controller, if any, is refreshed.
 */
package com.dralanor.huipinyouxuan.address;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.dralanor.huipinyouxuan.AppState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class AddressManager implements Handler.Callback
{
	private SignedRequest netTask = new SignedRequest();
	/**
	 * Replies from netTask come back through this handler, which calls handleMessage on the thread
	 * that built the manager.
	 */
	private Handler handler = new Handler(this);

	public Vector<Address> addresses = new Vector<Address>();
	/**
	 * Version key of the list from the server; null means no list yet, and setSelectedIndex will
	 * not save while it is null.
	 */
	public String addressListKey = null;
	private AddressController controller;


	/**
	 * Static, so every instance shares one selection; -1 means nothing is selected.
	 */
	public static int selectedIndex = -1;
	public AddressManager(Context context)
	{
		super();
	}

	/**
	 * Resets the selection, then reads an int index and a UTF key from the user's file; the index
	 * is kept only if the saved key equals addressListKey, so a selection saved for an older list
	 * is dropped. Read errors are printed and leave the selection at -1.
	 */
	private void loadSelectedIndex()
	{
		selectedIndex = -1;
		File f = AppUtils.getSubFile(AppState.loggedInUser, "SelectedAddressIndex");
		if(f != null && f.exists())
		{
			try(DataInputStream in = new DataInputStream(new FileInputStream(f)))
			{
				f.createNewFile();
				int selected = in.readInt();
				String key = in.readUTF();
				if(key.equals(this.addressListKey))
				{
					selectedIndex = selected;
				}
				in.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private void requestAddresses()
	{
		if(netTask.getPendingRequest() == -1)
		{
			netTask.setPendingRequest(2);
			Vector vector = new Vector();
			vector.add(new String[] { "22", "0" });
			vector.add(new String[] { AppState.loggedInUser, "45" });
			netTask.send("http://shop.example/Home", vector, handler);
		}
	}

	public void cancelRequest()
	{
		netTask.cancel();
	}

	/**
	 * Skips repeat selections and calls made before a key is known; otherwise replaces the file
	 * with the index and then the key, the order loadSelectedIndex reads them back. The in-memory
	 * index changes even if writing fails.
	 */
	public void setSelectedIndex(int index)
	{
		if(selectedIndex == index || addressListKey == null)
		{
			return;
		}
		selectedIndex = index;
		File f = AppUtils.getSubFile(AppState.loggedInUser, "SelectedAddressIndex");
		if(f != null)
		{
			if(f.exists())
			{
				f.delete();
			}
			try(DataOutputStream out = new DataOutputStream(new FileOutputStream(f)))
			{
				f.createNewFile();
				out.writeInt(index);
				out.writeUTF(this.addressListKey);
				out.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void setController(AddressController controller)
	{
		this.controller = controller;
	}

	/**
	 * With the key cleared, the next key reply never matches, so it always triggers a fresh list
	 * fetch.
	 */
	public void clearAll()
	{
		addressListKey = null;
		addresses.clear();
		selectedIndex = -1;
	}

	public void requestAddressListKey()
	{
		if(netTask.getPendingRequest() == -1)
		{
			netTask.setPendingRequest(1);
			Vector vector = new Vector();
			vector.add(new String[] { "23", "0" });
			vector.add(new String[] { AppState.loggedInUser, "45" });
			netTask.send("http://shop.example/Home", vector, handler);
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		byte[] data = msg.getData().getByteArray("data");
		StringBuffer indicator = new StringBuffer("0");
		int type = netTask.getPendingRequest();
		// Reset before parsing so that requestAddresses, started from case 1 below, is not blocked
		// by the reply being handled.
		netTask.setPendingRequest(-1);
		switch(type)
		{
		case 1:
			// a changed key means the address list has to be fetched again
			if(AppUtils.readInt(data, indicator) == 1)
			{
				String key = AppUtils.readString(data, indicator);
				if(this.addressListKey == null || !key.equals(this.addressListKey))
				{
					this.addressListKey = key;
					requestAddresses();
					// The refresh is skipped here; the list reply in case 2 refreshes the
					// controller.
					break;
				}
			}
			else
			{
				addresses.clear();
			}
			// Reached when the key is unchanged, refreshing with the list already held, or when
			// the status was not 1 and the list was emptied.
			if(controller != null)
			{
				controller.refreshList();
			}
			break;
		case 2:
			// List reply: an int count, then for each address an int id and four strings in the
			// order zone, detail, receiver name, phone, read with the shared indicator.
			addresses.clear();
			int count = AppUtils.readInt(data, indicator);
			for(int i = 0; i < count; i++)
			{
				int id = AppUtils.readInt(data, indicator);
				String zone = AppUtils.readString(data, indicator);
				String detail = AppUtils.readString(data, indicator);
				String receiverName = AppUtils.readString(data, indicator);
				String phone = AppUtils.readString(data, indicator);
				Address address = new Address(id);
				address.zone = zone;
				address.detail = detail;
				address.receiverName = receiverName;
				address.phone = phone;
				addresses.addElement(address);
			}
			// Done after the list is rebuilt because the saved index is only accepted against the
			// current key.
			loadSelectedIndex();
			if(controller != null)
			{
				controller.refreshList();
			}
			break;
		}
		// Returning false lets the Handler run its own handleMessage as well.
		return false;
	}
}
