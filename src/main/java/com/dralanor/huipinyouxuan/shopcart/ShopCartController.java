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

    public static GoodsItemView findCartItem(GoodsItemView goodsitemview)
    {
        int i = 0;
        GoodsItemView goodsitemview1;
        do
        {
            if(i >= cartItems.size())
                return null;
            goodsitemview1 = (GoodsItemView)cartItems.elementAt(i);
            if(goodsitemview1.getID() == goodsitemview.getID())
                break;
            i++;
        } while(true);
        return goodsitemview1;
    }

    public static void loadCart(Context context)
    {
        File file;
        if(AppState.loggedInUser != null)
            file = AppUtils.getSubFile(AppState.loggedInUser, "InCartShopItems");
        else
            file = AppUtils.getFile("InCartShopItems");
        if(file == null || !file.exists())
            return;
        cartItems.clear();
        try(DataInputStream datainputstream = new DataInputStream(new FileInputStream(file)))
        {
            int i = datainputstream.readInt();
            for(int j = 0; j < i; j++)
            {
                int k = datainputstream.readInt();
                int l = datainputstream.readInt();
                String s = datainputstream.readUTF();
                int i1 = datainputstream.readInt();
                GoodsItemView goodsitemview = new GoodsItemView(context);
                goodsitemview.setID(k);
                goodsitemview.setName(s);
                goodsitemview.setImageCount(i1);
                goodsitemview.setCount(l);
                addCartItem(goodsitemview, false);
            }

            datainputstream.close();
            ShopRecommendationAndCategoryController.setBadgeCount(getTotalCount());
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void addCartItem(GoodsItemView goodsitemview, boolean flag)
    {
        GoodsItemView goodsitemview1 = findCartItem(goodsitemview);
        if(goodsitemview1 != null)
            goodsitemview1.setCount(goodsitemview1.getCount() + goodsitemview.getCount());
        else
            cartItems.addElement(goodsitemview);
        if(flag)
            saveCart();
    }

    private boolean updateVersions(long goodsVersion, long shopVersion)
    {
        if(this.goodsVersion == goodsVersion && this.shopVersion == shopVersion)
        {
            return false;
        } else
        {
            if(cartItems.size() > 0 && (this.goodsVersion != 0L || this.shopVersion != 0L))
                stockWarningDialog.show();
            this.goodsVersion = goodsVersion;
            this.shopVersion = shopVersion;
            if(cartItems.size() > 0)
            {
                currentItemIndex = 0;
                requestItemStatus();
                if(checkoutPending)
                    checkoutPending = false;
            }
            return true;
        }
    }

    public static void removeCartItem(GoodsItemView goodsitemview)
    {
        GoodsItemView goodsitemview1 = findCartItem(goodsitemview);
        if(goodsitemview1 != null)
            cartItems.removeElement(goodsitemview);
        else
            AppUtils.printThenCrash("aShopItem not exists !");
        saveCart();
    }

    public static boolean returnToCart(BaseActivity baseactivity)
    {
        if(visibleInstance != null)
        {
            finishUntil(baseactivity, visibleInstance);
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

    public static int getTotalCount()
    {
        int i = 0;
        for(int j = 0; j < cartItems.size(); j++)
            i += ((GoodsItemView)cartItems.elementAt(j)).getCount();

        return i;
    }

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

    public static void saveCart()
    {
        File file;
        boolean flag;
        if(AppState.loggedInUser != null)
            file = AppUtils.getSubFile(AppState.loggedInUser, "InCartShopItems");
        else
            file = AppUtils.getFile("InCartShopItems");
        flag = false;
        if(file == null)
            flag = true;
        if(!flag)
        {
            if(file.exists())
                file.delete();
            try
            {
                file.createNewFile();
                DataOutputStream dataoutputstream = new DataOutputStream(new FileOutputStream(file));
                int i = cartItems.size();
                dataoutputstream.writeInt(i);
                for(int j = 0; j < i; j++)
                {
                    GoodsItemView goodsitemview = (GoodsItemView)cartItems.elementAt(j);
                    int k = goodsitemview.getID();
                    int l = goodsitemview.getCount();
                    String s = goodsitemview.getName();
                    int i1 = goodsitemview.getImageCount();
            
                    dataoutputstream.writeInt(k);
                    dataoutputstream.writeInt(l);
                    dataoutputstream.writeUTF(s);
                    dataoutputstream.writeInt(i1);
                   
                }

                dataoutputstream.close();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    final void toggleEditMode()
    {
        adapter.setEditMode(!adapter.isEditMode());
        adapter.clearViewCache();
        if(adapter.isEditMode())
            editButton.setText(getResources().getText(R.string.finished));
        else
            editButton.setText(getResources().getText(R.string.edit));
    }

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
                openActivity(com.dralanor.huipinyouxuan.login.LoginController.class);
            }
    }

    private void requestVersions()
    {
        if(httpClient.getPendingRequest() != -1 || AppState.selectedShopName == null)
        {
            return;
        } else
        {
            httpClient.setPendingRequest(0);
            Vector vector = new Vector();
            vector.add(new String[] {
                "2", "0"
            });
            vector.add(new String[] {
                AppState.selectedShopName, "41"
            });
            httpClient.send("http://api.example/Home", vector, responseHandler);
            return;
        }
    }

    private void requestItemStatus()
    {
        if(httpClient.getPendingRequest() != -1)
            return;
        if(AppState.selectedShopName != null && currentItemIndex < cartItems.size())
        {
            GoodsItemView goodsitemview = (GoodsItemView)cartItems.elementAt(currentItemIndex);
            httpClient.setPendingRequest(1);
            Vector vector = new Vector();
            vector.add(new String[] {
                "6", "0"
            });
            vector.add(new String[] {
                AppState.selectedShopName, "41"
            });
            vector.add(new String[] {
                Integer.valueOf(goodsitemview.getID()).toString(), "39"
            });
            httpClient.send("http://api.example/Home", vector, responseHandler);
            return;
        }
    }

    private void loadItemImages()
    {
label0:
        {
            if(httpClient.getPendingRequest() != -1)
                break label0;
            if(currentItemIndex >= cartItems.size())
                break label0;
            GoodsItemView goodsitemview;
            Bitmap bitmap;
            goodsitemview = (GoodsItemView)cartItems.elementAt(currentItemIndex);
            bitmap = LoginSessionManager.getCachedBitmap(Integer.valueOf(goodsitemview.getID()).toString(), goodsitemview.getTimestamp(0));
            if(bitmap != null)
            {
                goodsitemview.setMainImage(bitmap);
                adapter.clearViewCache();
            } else
            if(goodsitemview.getID() != -1 && !goodsitemview.isRemovedFromServer())
            {
                httpClient.setPendingRequest(2);
                Vector vector = new Vector();
                vector.add(new String[] {
                    "4", "0"
                });
                vector.add(new String[] {
                    Integer.valueOf(goodsitemview.getID()).toString(), "39"
                });
                httpClient.send("http://api.example/Home", vector, responseHandler);
                return;
            }
            currentItemIndex = 1 + currentItemIndex;
            loadItemImages();
            return;
        }
    }

    private void requestStockCheck()
    {
        if(httpClient.getPendingRequest() != -1 || AppState.selectedShopName == null || cartItems.size() <= 0)
        {
            return;
        } else
        {
            StringBuffer stringbuffer = new StringBuffer();
            int i = 0;
            do
            {
                if(i >= cartItems.size())
                {
                    httpClient.setPendingRequest(3);
                    Vector vector = new Vector();
                    vector.add(new String[] {
                        "8", "0"
                    });
                    vector.add(new String[] {
                        AppState.selectedShopName, "41"
                    });
                    vector.add(new String[] {
                        stringbuffer.toString(), "39"
                    });
                    httpClient.send("http://api.example/Home", vector, responseHandler);
                    return;
                }
                stringbuffer.append(((GoodsItemView)cartItems.elementAt(i)).getID());
                stringbuffer.append(" ");
                i++;
            } while(true);
        }
    }

    private boolean adjustStockLimits()
    {
        int i = 0;
        Vector vector = null;
        do
        {
            if(i >= cartItems.size())
                break;
            GoodsItemView goodsitemview = (GoodsItemView)cartItems.elementAt(i);
            if(goodsitemview.getStock() > 0 && goodsitemview.getStock() < goodsitemview.getCount())
            {
                if(vector == null)
                    vector = new Vector();
                vector.add(goodsitemview.getName());
                goodsitemview.setCount(goodsitemview.getStock());
            }
            i++;
        } while(true);
        if(vector != null)
        {
            saveCart();
            StringBuffer stringbuffer = new StringBuffer();
            for(int j = 0; j < vector.size(); j++)
            {
                stringbuffer.append((String)vector.elementAt(j));
                if(j < -1 + vector.size())
                    stringbuffer.append("\uFF0C");
            }

            stringbuffer.append("\u5E93\u5B58\u4E0D\u8DB3\uFF0C\u5DF2\u8C03\u6574\u60A8\u7684\u8D2D\u4E70\u6570\u91CF\uFF0C\u8BF7\u6838\u5BF9");
            (new ConfirmDialog(this, null, "\u8B66\u544A", stringbuffer.toString(), new String[] {
                "\u786E\u5B9A"
            })).show();
            return true;
        } else
        {
            return false;
        }
    }

    private void goToPlaceOrder()
    {
        if(!isNavigating())
        {
            PlaceOrderController.clearCartItems();
            for(int i = 0; i < cartItems.size(); i++)
            {
                GoodsItemView goodsitemview = (GoodsItemView)cartItems.elementAt(i);
                if(!goodsitemview.isRemovedFromServer() && goodsitemview.getStock() > 0)
                    PlaceOrderController.addCartItem(goodsitemview);
            }

            PlaceOrderController.setOrderType(1);
            PlaceOrderController.setVersions(shopVersion, goodsVersion);
            openActivity(PlaceOrderController.class);
        }
    }

    @Override
    public void initViews()
    {
        super.initViews();
        carriagePriceView = (TextView)findViewById(R.id.carrige_price);
        carriageNoteView = (TextView)findViewById(R.id.carriage_note);
        noPurchaseNoteView = (LinearLayout)findViewById(R.id.no_purchase_note);
        checkoutButton = (Button)findViewById(R.id.checkout_button);
        checkoutButton.setOnClickListener(new com.dralanor.huipinyouxuan.shopcart.CheckoutClickListener(this));
        stockWarningDialog = new ConfirmDialog(this, null, "\u8B66\u544A", "\u5546\u54C1\u4FE1\u606F\u6709\u66F4\u65B0\uFF0C\u8BF7\u6838\u5BF9", new String[] {
            "\u786E\u5B9A"
        });
        itemList = (ListView)findViewById(R.id.shopitems_view);
        adapter = new ShopCartAdapter(this, cartItems);
        itemList.setAdapter(adapter);
    }

    @Override
    public void onReceiveData(Hashtable hashtable)
    {
        setContentView(R.layout.shop_cart_layout);
        backButton = (Button)findViewById(R.id.navigation_left_button);
        backButton.setOnClickListener(new com.dralanor.huipinyouxuan.shopcart.BackClickListener(this));
        editButton = (Button)findViewById(R.id.navigation_right_button);
        editButton.setOnClickListener(new com.dralanor.huipinyouxuan.shopcart.EditClickListener(this));
    }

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

    @Override
    public boolean handleMessage(Message message)
    {
        int i = message.getData().getInt("dataSize");
        byte abyte0[] = message.getData().getByteArray("data");
        StringBuffer stringbuffer = new StringBuffer("0");
        int j = httpClient.getPendingRequest();
        httpClient.setPendingRequest(-1);
        switch(j)
        {
        case 0:
            if(!updateVersions(AppUtils.readLong(abyte0, stringbuffer), AppUtils.readLong(abyte0, stringbuffer)))
                requestStockCheck();
            break;

        case 1:
            GoodsItemView goodsitemview = (GoodsItemView)cartItems.elementAt(currentItemIndex);
            if(AppUtils.readInt(abyte0, stringbuffer) == 1)
            {
                LoginSessionManager.parseItem(goodsitemview, abyte0, stringbuffer);
            } else
            {
                LoginSessionManager.markRemoved(goodsitemview);
            }
            currentItemIndex = 1 + currentItemIndex;
            if(currentItemIndex < cartItems.size())
            {
                requestItemStatus();
                break;
            }
            adjustStockLimits();
            stockChecked = true;
            currentItemIndex = 0;
            loadItemImages();
            break;

        case 2:
            GoodsItemView goodsitemview1 = (GoodsItemView)cartItems.elementAt(currentItemIndex);
            LoginSessionManager.cacheBitmap(Integer.valueOf(goodsitemview1.getID()).toString(), abyte0, i, goodsitemview1.getTimestamp(0));
            loadItemImages();
            break;

        case 3:
            int k = AppUtils.readInt(abyte0, stringbuffer);
            if(k == cartItems.size())
            {
                boolean flag = false;
                boolean flag1 = true;
                for(int l = 0; l < k; l++)
                {
                    GoodsItemView goodsitemview2 = (GoodsItemView)cartItems.elementAt(l);
                    int i1 = AppUtils.readInt(abyte0, stringbuffer);
                    if(goodsitemview2.getStock() > 0 && i1 <= 0 || goodsitemview2.getStock() <= 0 && i1 > 0)
                        flag = true;
                    if(goodsitemview2.getStock() > 0)
                        flag1 = false;
                    goodsitemview2.setStock(i1);
                }

                boolean flag2 = adjustStockLimits();
                if(flag || flag2)
                {
                    adapter.clearViewCache();
                    checkoutPending = false;
                    if(!flag2)
                        stockWarningDialog.show();
                } else
                if(checkoutPending)
                {
                    checkoutPending = false;
                    if(flag1)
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

    public void refreshTotals()
    {
        if(cartItems.size() != 0)
        {
            noPurchaseNoteView.setVisibility(View.INVISIBLE);
            float f = LoginSessionManager.computeTotalPrice(cartItems);
            ((TextView)findViewById(R.id.incart_item_totalprice)).setText((new StringBuilder("\uFFE5")).append(f).toString());
            if(f < ShopRecommendationAndCategoryController.getFreeCarriageThreshold())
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

    @Override
    protected void onDestroy()
    {
        instance = null;
        httpClient.cancel();
        visibleInstance = null;
        super.onDestroy();
    }

    private static final Vector cartItems = new Vector();
    private static ShopCartController instance;
    private static ShopCartController visibleInstance = null;
    private ShopCartAdapter adapter;
    private Button backButton;
    private TextView carriageNoteView;
    private TextView carriagePriceView;
    private int currentItemIndex;
    private Button editButton;
    private LinearLayout noPurchaseNoteView;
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
