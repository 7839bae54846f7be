/*
 * Keeps the user's favorite goods in one static Vector and shows them in a list. The Vector is
 * saved per logged-in user as a file holding a count, then the id, name and image count of each
 * item. clearNavigating asks the server for goods and shop versions. If they changed, each
 * favorite's status is fetched one at a time and then missing images are loaded one at a time; if
 * not, a single stock check runs. One SignedRequest carries all of this, and its pending index (0
 * versions, 1 item status, 2 image, 3 stock, -1 idle) tells handleMessage which reply arrived, so
 * at most one request is in flight.
 */
package com.dralanor.huipinyouxuan.myshop.favorite;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.ListView;

import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class FavoriteController extends BaseActivity implements Handler.Callback {
	/**
	 * Static, so the list outlives this activity; the static add, remove and load methods change
	 * it without a screen, and the adapter wraps this same instance.
	 */
	private static final Vector favoriteItems = new Vector();

	/**
	 * Appends each stored record to the in-memory list without clearing it first, so a second call
	 * adds every entry again. A missing file leaves the list unchanged; a read error stops at the
	 * record reached and keeps the records already added.
	 */
	public static void loadFavoritesFromFile(Context context) {
		File file = AppUtils.getSubFile(AppState.loggedInUser,
				"FavoriteItems");
		if (file != null && file.exists()) {
			try (DataInputStream dis = new DataInputStream(new FileInputStream(
						file))) {
				int cnt = dis.readInt();
				for (int i = 0; i < cnt; i++) {
					int id = dis.readInt();
					String name = dis.readUTF();
					int imageCount = dis.readInt();
					GoodsItemView item = new GoodsItemView(context);
					item.setID(id);
					item.setName(name);
					item.setImageCount(imageCount);

					// Passing false avoids rewriting the file while it is being read.
					addFavorite(item, false);
				}
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends without checking for the same id, so keeping out duplicates is up to the caller, for
	 * example through containsFavorite.
	 */
	public static void addFavorite(GoodsItemView item, boolean save) {
		favoriteItems.addElement(item);
		if (save) {
			saveFavorites();
		}
	}

	/**
	 * Matches by id only, not by object identity, so a newly built item for the same goods counts
	 * as present.
	 */
	public static boolean containsFavorite(GoodsItemView item) {
		boolean found = false;
		for (int i = 0; i < favoriteItems.size(); i++) {
			GoodsItemView oldItem = (GoodsItemView) favoriteItems
					.elementAt(i);
			if (oldItem.getID() == item.getID()) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Removes only the first entry with a matching id; an id not in the list changes nothing, but
	 * the file is still rewritten when save is true.
	 */
	public static void removeFavorite(GoodsItemView item, boolean save) {
		for (int i = 0; i < favoriteItems.size(); i++) {
			GoodsItemView oldItem = (GoodsItemView) favoriteItems
					.elementAt(i);
			if (oldItem.getID() == item.getID()) {
				favoriteItems.removeElement(oldItem);
				break;
			}
		}
		if (save) {
			saveFavorites();
		}
	}

	public static int getFavoriteCount() {
		return favoriteItems.size();
	}

	/**
	 * Only the in-memory list is cleared; the file keeps its contents until the next save.
	 */
	public static void clearFavorites() {
		favoriteItems.clear();
	}

	/**
	 * Rewrites the whole file from the current list: delete it, then write the count followed by
	 * id, UTF name and image count for each item, the same order loadFavoritesFromFile reads. Two
	 * items, for example, give a 4-byte count and then two records. Exceptions are printed and
	 * swallowed, so an error after the delete can leave a partial or missing file.
	 */
	public static void saveFavorites() {
		File file = AppUtils.getSubFile(AppState.loggedInUser,
				"FavoriteItems");
		if (file != null) {
			if (file.exists()) {
				file.delete();
			}
			try (DataOutputStream dos = new DataOutputStream(
						new FileOutputStream(file))) {
				file.createNewFile();
				int cnt = favoriteItems.size();
				dos.writeInt(cnt);
				for (int i = 0; i < cnt; i++) {
					GoodsItemView item = (GoodsItemView) favoriteItems
							.elementAt(i);
					int id = item.getID();
					int imageCount = item.getImageCount();

					dos.writeInt(id);
					dos.writeUTF(item.getName());
					dos.writeInt(imageCount);
				}
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The last shop version reported by the server; 0 means no reply yet this visit.
	 */
	private long shopVersion = 0;

	/**
	 * The last goods version reported by the server, also 0 until the first reply.
	 */
	private long goodsVersion = 0;
	/**
	 * Set once every favorite's status has been fetched; the adapter passes it on to
	 * bindCartItemView.
	 */
	private boolean loaded = false;
	private SignedRequest request = new SignedRequest();
	private Handler handler = new Handler(this);

	// on a version change the status of every favorite is fetched again
	private boolean updateVersions(long goodsVersion, long shopVersion) {
		boolean updated = false;
		if (this.goodsVersion != goodsVersion || this.shopVersion != shopVersion) {
			// The dialog shows only when earlier versions were known: a first reply of goods 5 and
			// shop 3 against the initial 0 and 0 refreshes quietly, while a later change from 5 to
			// 6 also raises the dialog.
			if (favoriteItems.size() > 0
					&& (this.goodsVersion != 0 || this.shopVersion != 0)) {
				updateDialog.show();
			}

			this.goodsVersion = goodsVersion;
			this.shopVersion = shopVersion;
			if (favoriteItems.size() > 0) {
				// Restart the shared cursor so requestItemStatus walks the list from the first
				// favorite.
				currentIndex = 0;
				requestItemStatus();
			}
			// True makes handleMessage skip the stock check for this reply.
			updated = true;
		}
		return updated;
	}

	/**
	 * Flips the adapter's flag and redraws the rows, then relabels the button as finished or edit
	 * to match the new mode.
	 */
	final void toggleEditMode() {
		adapter.setEditMode(!adapter.isEditMode());
		adapter.notifyDataSetChanged();
		if (adapter.isEditMode()) {
			editButton.setText(getResources().getText(R.string.finished));
		} else {
			editButton.setText(getResources().getText(R.string.edit));
		}
	}

	private void requestVersions() {
		// It needs an idle request and a selected shop; otherwise nothing is sent and this visit
		// starts no refresh.
		if (request.getPendingRequest() == -1 && AppState.selectedShopName != null) {
			request.setPendingRequest(0);
			Vector vals = new Vector();
			vals.add(new String[] { "2", "0" });
			vals.add(new String[] { AppState.selectedShopName, "41" });
			request.send("http://shop-api.example/Home", vals, handler);
		}
	}

	/**
	 * Shared cursor into favoriteItems for the status and image passes; replies of type 1 and 2
	 * use the item at this index, so it must not move while such a request is in flight.
	 */
	private int currentIndex;

	private void requestItemStatus() {
		// Once the cursor is past the end of the list, nothing is sent.
		if (request.getPendingRequest() == -1 && AppState.selectedShopName != null
				&& currentIndex < favoriteItems.size()) {
			GoodsItemView item = (GoodsItemView) favoriteItems
					.elementAt(currentIndex);
			request.setPendingRequest(1);
			Vector vals = new Vector();
			vals.add(new String[] { "6", "0" });
			vals.add(new String[] { AppState.selectedShopName, "41" });
			vals.add(new String[] { Integer.valueOf(item.getID()).toString(),
					"39" });
			request.send("http://shop-api.example/Home", vals, handler);
		}
	}

	/**
	 * Walks forward from currentIndex and uses a cached bitmap when one exists for the item id and
	 * its first timestamp. The first item that needs a download sends one image request and stops,
	 * and the reply handler calls back here to continue. Items with id -1, or marked removed, are
	 * passed over without a request.
	 */
	private void loadItemImages() {
		if (request.getPendingRequest() == -1) {
			while (currentIndex < favoriteItems.size()) {
				GoodsItemView item = (GoodsItemView) favoriteItems
						.elementAt(currentIndex);
				Bitmap bitmap = LoginSessionManager.getCachedBitmap(Integer
						.valueOf(item.getID()).toString(), item.getTimestamp(0));
				if (bitmap != null) {
					item.setMainImage(bitmap);
					adapter.notifyDataSetChanged();
				} else if (item.getID() != -1) {
					if (!item.isRemovedFromServer()) {
						request.setPendingRequest(2);
						Vector vals = new Vector();
						vals.add(new String[] { "4", "0" });
						vals.add(new String[] { Integer.valueOf(item.getID())
								.toString(), "39" });
						request
								.send("http://shop-api.example/Home",
										vals, handler);
						// Breaking before currentIndex++ keeps the cursor on this item, so the
						// reply is stored under the right id.
						break;
					} else {
						adapter.notifyDataSetChanged();
					}
				}
				currentIndex++;
			}
		}
	}

	/**
	 * Sends every favorite id in one space-separated string, so ids 12 and 40 become "12 40 ",
	 * asking for all stock levels in a single request.
	 */
	private void requestStockCheck() {
		if (request.getPendingRequest() == -1 && AppState.selectedShopName != null
				&& favoriteItems.size() > 0) {
			request.setPendingRequest(3);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < favoriteItems.size(); i++) {
				sb.append(((GoodsItemView) favoriteItems.elementAt(i)).getID());
				sb.append(" ");
			}
			Vector vals = new Vector();
			vals.add(new String[] { "8", "0" });
			vals.add(new String[] { AppState.selectedShopName, "41" });
			vals.add(new String[] { sb.toString(), "39" });
			request.send("http://shop-api.example/Home", vals, handler);
		}
	}

	@Override
	public void initViews() {
		super.initViews();
		setContentView(R.layout.favorite_layout);

		((Button) findViewById(R.id.navigation_left_button))
				.setOnClickListener(new FavoriteBackListener(this));

		editButton = (Button) findViewById(R.id.navigation_right_button);
		editButton.setOnClickListener(new EditToggleListener(this));

		listView = (ListView) findViewById(R.id.favorite_items_view);
		// The adapter shares the static list, so changes made through the static methods appear
		// after a notify.
		adapter = new FavoriteAdapter(this, favoriteItems);
		listView.setAdapter(adapter);

		updateDialog = new ConfirmDialog(this, null, "警告", "部分收藏商品信息有更新",
				new String[] { "确定" });
	}

	@Override
	public void clearNavigating() {
		super.clearNavigating();
		// Each time this hook runs, the refresh chain starts again with a version query.
		requestVersions();
	}

	public long getShopVersion() {
		return shopVersion;
	}

	public long getGoodsVersion() {
		return goodsVersion;
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	protected void onDestroy() {
		request.cancel();
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {
		int dataSize = msg.getData().getInt("dataSize");
		// An empty reply returns before the pending index is reset, so that request type stays
		// marked busy.
		if (dataSize == 0) {
			return false;
		}
		byte[] data = msg.getData().getByteArray("data");
		StringBuffer pos = new StringBuffer("0");
		// the request index tells which request this response answers
		int pendingRequest = request.getPendingRequest();
		request.setPendingRequest(-1);
		switch (pendingRequest) {
		case 0:
			long goodsVersion = AppUtils.readLong(data, pos);
			long shopVersion = AppUtils.readLong(data, pos);
			if (!updateVersions(goodsVersion, shopVersion)) {
				// Unchanged versions lead to the bulk stock check instead of a per-item refresh.
				requestStockCheck();
			}
			break;
		case 1:
			GoodsItemView item = (GoodsItemView) favoriteItems
					.elementAt(currentIndex);

			int available = AppUtils.readInt(data, pos);
			// 1 means the goods still exist and the rest of the reply describes them; any other
			// value marks the item removed.
			if (available == 1) {
				LoginSessionManager.parseItem(item, data, pos);
				item.setRemovedFromServerTag(false);
			} else {
				LoginSessionManager.markRemoved(item);
			}
			currentIndex++;
			// With three favorites, replies arrive for indexes 0, 1 and 2; the cursor then reaches
			// 3, loaded becomes true, and the image pass restarts from 0.
			if (currentIndex < favoriteItems.size()) {
				requestItemStatus();
			} else {
				loaded = true;
				currentIndex = 0;
				loadItemImages();
			}
			break;
		case 2:
			item = (GoodsItemView) favoriteItems.elementAt(currentIndex);
			// The whole reply and its size are cached under the item id and first timestamp, and
			// the walk then resumes at the same index.
			LoginSessionManager.cacheBitmap(Integer.valueOf(item.getID())
					.toString(), data, dataSize, item.getTimestamp(0));
			loadItemImages();
			break;
		case 3:
			int itemCount = AppUtils.readInt(data, pos);
			// The count must match the local list, because stock values are read in list order and
			// assigned by position.
			if (itemCount == favoriteItems.size()) {
				boolean changed = false;
				for (int i = 0; i < itemCount; i++) {
					item = (GoodsItemView) favoriteItems.elementAt(i);
					int stock = AppUtils.readInt(data, pos);
					// Only a crossing between in stock and out of stock triggers a redraw, so 5 to
					// 2 stays quiet while 5 to 0 redraws; every new value is still stored.
					if (item.getStock() > 0 && stock <= 0
							|| item.getStock() <= 0 && stock > 0) {
						changed = true;
					}
					item.setStock(stock);
				}
				if (changed) {
					adapter.notifyDataSetChanged();
				}
			} else {
				AppUtils.printThenCrash("itemTypeCount error!");
			}
			break;
		}
		return false;
	}

	private ConfirmDialog updateDialog;

	private ListView listView;

	private FavoriteAdapter adapter;

	private Button editButton;
}
