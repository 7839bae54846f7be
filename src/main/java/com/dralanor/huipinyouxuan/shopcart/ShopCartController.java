/*
 * Keeps the shopping cart as a static list shared by every screen, persists it to a per-user or
 * shared file, and drives the cart screen that lists, edits and checks out those goods. Network
 * work runs as a chain of single requests tagged 0 to 3 in httpClient: versions, per-item status,
 * item images and a stock check, each answered in handleMessage, which clears the tag and starts
 * the next step. A version change refetches every item and cancels any pending checkout; unchanged
 * versions lead to a stock check, and only a stock check that changes nothing while checkout is
 * pending opens the order screen.
 */
package com.dralanor.huipinyouxuan.shopcart;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.net.SignedRequest;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.GoodsItemView;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.placeorder.PlaceOrderController;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class ShopCartController extends BaseActivity
  implements android.os.Handler.Callback
{

    /**
     * Registers itself in both static references; onDestroy clears them, so static helpers see
     * null once the screen is gone. Versions start at 0, which updateVersions treats as never
     * loaded.
     */
    public ShopCartController()
    {
        instance = this;
        httpClient = new SignedRequest();
        responseHandler = new Handler(this);
        shopVersion = 0L;
        goodsVersion = 0L;
        stockChecked = false;
        visibleInstance = this;
    }

    /**
     * Linear search matching by ID rather than identity; returns the first cart entry with the
     * same ID, or null when none matches, including on an empty cart.
     */
    public static GoodsItemView findCartItem(GoodsItemView item)
    {
        int index = 0;
        GoodsItemView cartItem;
        do
        {
            if(index >= cartItems.size())
                return null;
            cartItem = (GoodsItemView)cartItems.elementAt(index);
            if(cartItem.getID() == item.getID())
                break;
            index++;
        } while(true);
        return cartItem;
    }

    /**
     * Reads the file written by saveCart field by field in the same order (item count, then ID,
     * count, name and image count per item), so both must change together. The file is per user
     * when logged in and shared otherwise; a missing file leaves the in-memory cart untouched.
     */
    public static void loadCart(Context context)
    {
        File file;
        if(AppState.loggedInUser != null)
            file = AppUtils.getSubFile(AppState.loggedInUser, "InCartShopItems");
        else
            file = AppUtils.getFile("InCartShopItems");
        if(file == null || !file.exists())
            return;
        // Cleared only once a file exists, so the loaded entries replace the in-memory cart rather
        // than add to it.
        cartItems.clear();
        try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            int itemCount = in.readInt();
            for(int index = 0; index < itemCount; index++)
            {
                int id = in.readInt();
                int count = in.readInt();
                String name = in.readUTF();
                int imageCount = in.readInt();
                GoodsItemView item = new GoodsItemView(context);
                item.setID(id);
                item.setName(name);
                item.setImageCount(imageCount);
                item.setCount(count);
                // Goes through addCartItem without saving, which merges repeated IDs by summing
                // counts and avoids rewriting the file while it is being read.
                addCartItem(item, false);
            }

            in.close();
            // The badge is updated only after a full read; an exception leaves the items read so
            // far in the cart and the badge unchanged.
            ShopRecommendationAndCategoryController.setBadgeCount(getTotalCount());
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Merges by ID: with ID 5 at count 2 already in the cart, adding an item with ID 5 and count 3
     * gives count 5, and the passed object itself is not stored.
     */
    public static void addCartItem(GoodsItemView item, boolean save)
    {
        GoodsItemView cartItem = findCartItem(item);
        if(cartItem != null)
            cartItem.setCount(cartItem.getCount() + item.getCount());
        else
            cartItems.addElement(item);
        if(save)
            saveCart();
    }

    /**
     * Returns false when both versions match the stored ones, telling the caller to go on to a
     * stock check; otherwise stores them and restarts item status loading from the first item.
     */
    private boolean updateVersions(long goodsVersion, long shopVersion)
    {
        if(this.goodsVersion == goodsVersion && this.shopVersion == shopVersion)
        {
            return false;
        } else
        {
            // The warning shows only for a non-empty cart whose versions were set before, so the
            // first load after construction or clearCart, with both at 0, stays silent.
            if(cartItems.size() > 0 && (this.goodsVersion != 0L || this.shopVersion != 0L))
                stockWarningDialog.show();
            this.goodsVersion = goodsVersion;
            this.shopVersion = shopVersion;
            if(cartItems.size() > 0)
            {
                currentItemIndex = 0;
                requestItemStatus();
                // A version change cancels a checkout in progress, so the user must press checkout
                // again and pass a stock check against the new data.
                if(checkoutPending)
                    checkoutPending = false;
            }
            return true;
        }
    }

    /**
     * Persists the cart file after every removal attempt.
     */
    public static void removeCartItem(GoodsItemView item)
    {
        GoodsItemView cartItem = findCartItem(item);
        if(cartItem != null)
            cartItems.removeElement(item);
        else
            AppUtils.printThenCrash("aShopItem not exists !");
        saveCart();
    }

    /**
     * Returns true when a cart screen is alive, after handing it and the given activity to
     * finishUntil; returns false when none exists.
     */
    public static boolean returnToCart(BaseActivity activity)
    {
        if(visibleInstance != null)
        {
            finishUntil(activity, visibleInstance);
            return true;
        } else
        {
            return false;
        }
    }

    public static int getItemTypeCount()
    {
        return cartItems.size();
    }

    /**
     * Sums counts, unlike getItemTypeCount which counts entries: entries with counts 2 and 3 give
     * 5 here and 2 there.
     */
    public static int getTotalCount()
    {
        int total = 0;
        for(int index = 0; index < cartItems.size(); index++)
            total += ((GoodsItemView)cartItems.elementAt(index)).getCount();

        return total;
    }

    /**
     * Resetting the versions to 0 makes the next version reply count as a first load, so no update
     * warning follows.
     */
    public static void clearCart()
    {
        if(instance != null)
        {
            instance.shopVersion = 0L;
            instance.goodsVersion = 0L;
        }
        cartItems.removeAllElements();
        saveCart();
    }

    /**
     * Rewrites the whole file in the format loadCart reads. Nothing is written when no file
     * location is available, and write errors are only printed, leaving whatever was written
     * before the failure.
     */
    public static void saveCart()
    {
        File file;
        boolean noFile;
        if(AppState.loggedInUser != null)
            file = AppUtils.getSubFile(AppState.loggedInUser, "InCartShopItems");
        else
            file = AppUtils.getFile("InCartShopItems");
        noFile = false;
        if(file == null)
            noFile = true;
        if(!noFile)
        {
            if(file.exists())
                file.delete();
            try
            {
                file.createNewFile();
                DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
                int itemCount = cartItems.size();
                out.writeInt(itemCount);
                for(int index = 0; index < itemCount; index++)
                {
                    GoodsItemView item = (GoodsItemView)cartItems.elementAt(index);
                    int id = item.getID();
                    int count = item.getCount();
                    String name = item.getName();
                    int imageCount = item.getImageCount();
            
                    out.writeInt(id);
                    out.writeInt(count);
                    out.writeUTF(name);
                    out.writeInt(imageCount);
                   
                }

                out.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The view cache must be cleared because each cell is bound once with the edit flag in force
     * at that time; the button label then follows the new mode.
     */
    final void toggleEditMode()
    {
        adapter.setEditMode(!adapter.isEditMode());
        adapter.clearViewCache();
        if(adapter.isEditMode())
            editButton.setText(getResources().getText(R.string.finished));
        else
            editButton.setText(getResources().getText(R.string.edit));
    }

    /**
     * Ignored while any request is in flight or a checkout is already pending. A logged-in user
     * starts the version check that may end in goToPlaceOrder; otherwise the login screen opens
     * instead.
     */
    final void onCheckoutClicked()
    {
        if(httpClient.getPendingRequest() == -1 && !checkoutPending)
            if(LoginSessionManager.getInstance().isLoggedIn())
            {
                checkoutPending = true;
                requestVersions();
            }
            else
            {
                LoginController.setNavigateToMyShop(false);
                openActivity(LoginController.class);
            }
    }

    /**
     * Sends request 0 only when idle and a shop is selected; case 0 of handleMessage handles the
     * reply.
     */
    private void requestVersions()
    {
        if(httpClient.getPendingRequest() != -1 || AppState.selectedShopName == null)
        {
            return;
        } else
        {
            httpClient.setPendingRequest(0);
            Vector params = new Vector();
            params.add(new String[] {
                "2", "0"
            });
            params.add(new String[] {
                AppState.selectedShopName, "41"
            });
            httpClient.send("http://api.example/Home", params, responseHandler);
            return;
        }
    }

    /**
     * Asks about the item at currentItemIndex as request 1; case 1 of handleMessage advances the
     * index and calls this again until every item is done.
     */
    private void requestItemStatus()
    {
        if(httpClient.getPendingRequest() != -1)
            return;
        if(AppState.selectedShopName != null && currentItemIndex < cartItems.size())
        {
            GoodsItemView item = (GoodsItemView)cartItems.elementAt(currentItemIndex);
            httpClient.setPendingRequest(1);
            Vector params = new Vector();
            params.add(new String[] {
                "6", "0"
            });
            params.add(new String[] {
                AppState.selectedShopName, "41"
            });
            params.add(new String[] {
                Integer.valueOf(item.getID()).toString(), "39"
            });
            httpClient.send("http://api.example/Home", params, responseHandler);
            return;
        }
    }

    /**
     * Walks the cart from currentItemIndex, using a cached bitmap where one exists, otherwise
     * sending request 2 for that item and stopping. Items with ID -1 or marked removed are
     * skipped. The index is not advanced after a request: case 2 caches the download and calls
     * this again, so the same item then hits the cache, gets its image and moves on.
     */
    private void loadItemImages()
    {
        if(httpClient.getPendingRequest() != -1)
            return;
        if(currentItemIndex >= cartItems.size())
            return;
        GoodsItemView item;
        Bitmap bitmap;
        item = (GoodsItemView)cartItems.elementAt(currentItemIndex);
        bitmap = LoginSessionManager.getCachedBitmap(Integer.valueOf(item.getID()).toString(), item.getTimestamp(0));
        if(bitmap != null)
        {
            item.setMainImage(bitmap);
            adapter.clearViewCache();
        } else
        if(item.getID() != -1 && !item.isRemovedFromServer())
        {
            httpClient.setPendingRequest(2);
            Vector params = new Vector();
            params.add(new String[] {
                "4", "0"
            });
            params.add(new String[] {
                Integer.valueOf(item.getID()).toString(), "39"
            });
            httpClient.send("http://api.example/Home", params, responseHandler);
            return;
        }
        // Recursion depth grows with the number of items handled in one call without a request.
        currentItemIndex++;
        loadItemImages();
        return;
    }

    /**
     * Sends every cart ID in one request 3, each followed by a space: IDs 12 and 7 give "12 7 ".
     * The reply must list one stock value per item in cart order.
     */
    private void requestStockCheck()
    {
        if(httpClient.getPendingRequest() != -1 || AppState.selectedShopName == null || cartItems.size() <= 0)
        {
            return;
        } else
        {
            StringBuffer ids = new StringBuffer();
            int index = 0;
            do
            {
                if(index >= cartItems.size())
                {
                    httpClient.setPendingRequest(3);
                    Vector params = new Vector();
                    params.add(new String[] {
                        "8", "0"
                    });
                    params.add(new String[] {
                        AppState.selectedShopName, "41"
                    });
                    params.add(new String[] {
                        ids.toString(), "39"
                    });
                    httpClient.send("http://api.example/Home", params, responseHandler);
                    return;
                }
                ids.append(((GoodsItemView)cartItems.elementAt(index)).getID());
                ids.append(" ");
                index++;
            } while(true);
        }
    }

    /**
     * Clamps each count to a positive stock below it (stock 2 with count 5 becomes count 2) and
     * collects the changed names; items with stock 0 or less keep their count. When any count
     * changed, saves the cart, shows one dialog naming every changed item and returns true.
     */
    private boolean adjustStockLimits()
    {
        int index = 0;
        Vector adjustedNames = null;
        do
        {
            if(index >= cartItems.size())
                break;
            GoodsItemView item = (GoodsItemView)cartItems.elementAt(index);
            if(item.getStock() > 0 && item.getStock() < item.getCount())
            {
                if(adjustedNames == null)
                    adjustedNames = new Vector();
                adjustedNames.add(item.getName());
                item.setCount(item.getStock());
            }
            index++;
        } while(true);
        if(adjustedNames != null)
        {
            saveCart();
            StringBuffer text = new StringBuffer();
            for(int nameIndex = 0; nameIndex < adjustedNames.size(); nameIndex++)
            {
                text.append((String)adjustedNames.elementAt(nameIndex));
                // The separator goes between names only, not after the last one.
                if(nameIndex < adjustedNames.size() - 1)
                    text.append("\uFF0C");
            }

            text.append("\u5E93\u5B58\u4E0D\u8DB3\uFF0C\u5DF2\u8C03\u6574\u60A8\u7684\u8D2D\u4E70\u6570\u91CF\uFF0C\u8BF7\u6838\u5BF9");
            (new ConfirmDialog(this, null, "\u8B66\u544A", text.toString(), new String[] {
                "\u786E\u5B9A"
            })).show();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Copies only items still on the server and in stock to the order screen, along with the
     * versions the checks ran against; does nothing while a navigation is under way.
     */
    private void goToPlaceOrder()
    {
        if(!isNavigating())
        {
            PlaceOrderController.clearCartItems();
            for(int i = 0; i < cartItems.size(); i++)
            {
                GoodsItemView item = (GoodsItemView)cartItems.elementAt(i);
                if(!item.isRemovedFromServer() && item.getStock() > 0)
                    PlaceOrderController.addCartItem(item);
            }

            PlaceOrderController.setOrderType(1);
            PlaceOrderController.setVersions(shopVersion, goodsVersion);
            openActivity(PlaceOrderController.class);
        }
    }

    /**
     * Relies on the layout set in onReceiveData, since the lookups below read its views. The
     * adapter gets the shared static list itself, so cart changes show once its cache is cleared.
     */
    @Override
    public void initViews()
    {
        super.initViews();
        carriagePriceView = (TextView)findViewById(R.id.carrige_price);
        carriageNoteView = (TextView)findViewById(R.id.carriage_note);
        noPurchaseNoteView = (LinearLayout)findViewById(R.id.no_purchase_note);
        checkoutButton = (Button)findViewById(R.id.checkout_button);
        checkoutButton.setOnClickListener(new CheckoutClickListener(this));
        stockWarningDialog = new ConfirmDialog(this, null, "\u8B66\u544A", "\u5546\u54C1\u4FE1\u606F\u6709\u66F4\u65B0\uFF0C\u8BF7\u6838\u5BF9", new String[] {
            "\u786E\u5B9A"
        });
        itemList = (ListView)findViewById(R.id.shopitems_view);
        adapter = new ShopCartAdapter(this, cartItems);
        itemList.setAdapter(adapter);
    }

    /**
     * Sets the layout whose views initViews and refreshTotals look up.
     */
    @Override
    public void onReceiveData(Hashtable data)
    {
        setContentView(R.layout.shop_cart_layout);
        backButton = (Button)findViewById(R.id.navigation_left_button);
        backButton.setOnClickListener(new BackClickListener(this));
        editButton = (Button)findViewById(R.id.navigation_right_button);
        editButton.setOnClickListener(new EditClickListener(this));
    }

    /**
     * Drops any stale pending checkout, rebuilds every cell, refreshes totals and restarts the
     * network chain from request 0.
     */
    @Override
    public void clearNavigating()
    {
        super.clearNavigating();
        checkoutPending = false;
        adapter.clearViewCache();
        refreshTotals();
        requestVersions();
    }

    @Override
    public void onPauseEnd()
    {
        super.afterResume();
        editButton.setText("\u7F16\u8F91");
    }

    public long getShopVersion()
    {
        return shopVersion;
    }

    /**
     * The pending tag is read and reset to -1 before dispatch so each branch can start the next
     * request. pos holds the read position passed to every AppUtils reader, so successive reads
     * take successive values.
     */
    @Override
    public boolean handleMessage(Message message)
    {
        int dataSize = message.getData().getInt("dataSize");
        byte data[] = message.getData().getByteArray("data");
        StringBuffer pos = new StringBuffer("0");
        int pendingRequest = httpClient.getPendingRequest();
        httpClient.setPendingRequest(-1);
        switch(pendingRequest)
        {
        case 0:
            // Arguments are evaluated left to right, so the first long in the reply becomes the
            // goods version and the second the shop version.
            if(!updateVersions(AppUtils.readLong(data, pos), AppUtils.readLong(data, pos)))
                requestStockCheck();
            break;

        // A leading 1 means the item exists and its details follow; any other value marks it
        // removed.
        case 1:
            GoodsItemView item = (GoodsItemView)cartItems.elementAt(currentItemIndex);
            if(AppUtils.readInt(data, pos) == 1)
            {
                LoginSessionManager.parseItem(item, data, pos);
            } else
            {
                LoginSessionManager.markRemoved(item);
            }
            currentItemIndex++;
            if(currentItemIndex < cartItems.size())
            {
                requestItemStatus();
                break;
            }
            // After the last item, counts are clamped to stock, cells may now show stock state,
            // and image loading starts from the first item.
            adjustStockLimits();
            stockChecked = true;
            currentItemIndex = 0;
            loadItemImages();
            break;

        // currentItemIndex still points at the item whose image was requested.
        case 2:
            GoodsItemView imageItem = (GoodsItemView)cartItems.elementAt(currentItemIndex);
            LoginSessionManager.cacheBitmap(Integer.valueOf(imageItem.getID()).toString(), data, dataSize, imageItem.getTimestamp(0));
            loadItemImages();
            break;

        // The reply must hold one stock value per cart item in cart order; a count mismatch goes
        // to printThenCrash.
        case 3:
            int itemCount = AppUtils.readInt(data, pos);
            if(itemCount == cartItems.size())
            {
                boolean stockChanged = false;
                boolean allSoldOut = true;
                for(int index = 0; index < itemCount; index++)
                {
                    GoodsItemView stockItem = (GoodsItemView)cartItems.elementAt(index);
                    int stock = AppUtils.readInt(data, pos);
                    // Flags only crossings between in stock and out of stock: 3 to 0 or 0 to 4
                    // counts, 3 to 5 does not.
                    if(stockItem.getStock() > 0 && stock <= 0 || stockItem.getStock() <= 0 && stock > 0)
                        stockChanged = true;
                    if(stockItem.getStock() > 0)
                        allSoldOut = false;
                    stockItem.setStock(stock);
                }

                boolean countsAdjusted = adjustStockLimits();
                // Any stock crossing or clamp rebuilds the cells and cancels checkout; the generic
                // warning appears only when no clamp dialog was shown.
                if(stockChanged || countsAdjusted)
                {
                    adapter.clearViewCache();
                    checkoutPending = false;
                    if(!countsAdjusted)
                        stockWarningDialog.show();
                } else
                if(checkoutPending)
                {
                    checkoutPending = false;
                    if(allSoldOut)
                        (new ConfirmDialog(this, null, "\u8B66\u544A", "\u60A8\u9009\u8D2D\u7684\u5546\u54C1\u90FD\u5356\u5149\u4E86", new String[] {
                            "\u786E\u5B9A"
                        })).show();
                    else
                        goToPlaceOrder();
                }
            } else
            {
                AppUtils.printThenCrash("itemTypeCount error!");
            }
            break;
        }
        return false;
    }

    public long getGoodsVersion()
    {
        return goodsVersion;
    }

    /**
     * Also runs from the adapter's getCount, so totals follow every list refresh. With a threshold
     * of 99 and a total of 80 the carriage fee and threshold note show; at 99 or more the
     * free-carriage text shows and the note hides. An empty cart disables edit and shows the empty
     * note.
     */
    public void refreshTotals()
    {
        if(cartItems.size() != 0)
        {
            noPurchaseNoteView.setVisibility(View.INVISIBLE);
            float totalPrice = LoginSessionManager.computeTotalPrice(cartItems);
            ((TextView)findViewById(R.id.incart_item_totalprice)).setText((new StringBuilder("\uFFE5")).append(totalPrice).toString());
            if(totalPrice < ShopRecommendationAndCategoryController.getFreeCarriageThreshold())
            {
                carriagePriceView.setText((new StringBuilder("\uFFE5")).append(ShopRecommendationAndCategoryController.getCarriageFee()).toString());
                carriageNoteView.setText((new StringBuilder("(\u8D2D\u7269\u6EE1")).append(ShopRecommendationAndCategoryController.getFreeCarriageThreshold()).append("\u5143\u514D\u8FD0\u8D39)").toString());
                carriageNoteView.setVisibility(View.VISIBLE);
            } else
            {
                carriagePriceView.setText("\u514D\u8FD0\u8D39");
                carriageNoteView.setVisibility(View.INVISIBLE);
            }
            editButton.setEnabled(true);
        } else
        {
            editButton.setEnabled(false);
            noPurchaseNoteView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isStockChecked()
    {
        return stockChecked;
    }

    /**
     * Clears the static references set in the constructor and cancels the HTTP client before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        instance = null;
        httpClient.cancel();
        visibleInstance = null;
        super.onDestroy();
    }

    /**
     * Shared by all cart screens and the static helpers; the adapter holds this same list.
     */
    private static final Vector cartItems = new Vector();
    private static ShopCartController instance;
    private static ShopCartController visibleInstance = null;
    private ShopCartAdapter adapter;
    private Button backButton;
    private TextView carriageNoteView;
    private TextView carriagePriceView;
    /**
     * Cursor for the item status and image chains; reset to 0 before each chain starts.
     */
    private int currentItemIndex;
    private Button editButton;
    private LinearLayout noPurchaseNoteView;
    /**
     * Set when checkout starts; cleared by a version change, a stock change, a finished checkout
     * attempt or re-entering the screen.
     */
    private boolean checkoutPending;
    private ListView itemList;
    private SignedRequest httpClient;
    private Handler responseHandler;
    private long shopVersion;
    private long goodsVersion;
    private ConfirmDialog stockWarningDialog;
    private Button checkoutButton;
    private boolean stockChecked;

}
