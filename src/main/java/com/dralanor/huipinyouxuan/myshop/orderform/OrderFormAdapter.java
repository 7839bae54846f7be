/*
 * Pages one kind of order list from the server into a pull-to-refresh list and fills in the goods
 * thumbnails. reload resets paging and calls loadNextPage. handleMessage decodes the page reply
 * and starts loadImages over the new page; after each image reply it caches the image and calls
 * loadImages again, which resumes where it stopped. Only one request is in flight at a time,
 * because every method that sends first checks the pending state. Reaching the bottom sets the
 * loading flag, which adds a progress row and, once the image pass ends, fetches the next page.
 */
package com.dralanor.huipinyouxuan.myshop.orderform;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentelin.AppUtils;
import com.zentelin.ListViewPro;
import com.zentelin.PullListener;
import com.net.SignedRequest;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.address.Address;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Pages orders into a ListViewPro and loads their goods images, one request at a time. The
 * requester's pending request is -1 when idle, 0 while an order page is pending and 1 while an image
 * is pending.
 */
public class OrderFormAdapter extends BaseAdapter implements Handler.Callback, PullListener
{
    /**
     * Sent as the first request parameter to select which order list this adapter pages.
     */
    private final String orderType;
    private final OrderFormsController controller;
    private ListViewPro listView;
    private LayoutInflater inflater;
    /**
     * The controller passes this Vector in; reload clears it and each page reply appends to it, so
     * list positions index it directly.
     */
    private Vector orders; // OrderForm
    private Handler handler;
    private SignedRequest requester;
    /**
     * Set by a bottom reach and cleared by the next page reply; while it is set, getCount adds a
     * trailing progress row.
     */
    private boolean loading;
    /**
     * Set when a page reports zero orders, so getCount returns one row for the no-results text.
     */
    private boolean empty;
    /**
     * ready is false while a page request is in flight; lastPageReached turns true once pageOffset
     * plus pageSize equals totalCount.
     */
    private boolean lastPageReached;
    private boolean ready;

    /**
     * Built cells keyed by position, kept until invalidateCells clears them.
     */
    private final Hashtable viewCache;
    private ProgressBar loadingBar;

	private int totalCount;
	private int pageSize;
	/**
	 * pageOffset and pageSize describe the page most recently requested; the reply can shrink
	 * pageSize for the final page.
	 */
	private int pageOffset;
	/**
	 * Holds the last result of getCount, which getView uses to locate the progress row.
	 */
	private int rowCount;
	/**
	 * currentPosition and itemIndex are the cursor of the image pass; they are kept in fields so
	 * an image reply can find the item it belongs to.
	 */
	private int currentPosition;
	private int orderItemCount;
	private int itemIndex;

    public OrderFormAdapter(OrderFormsController controller, String orderType, ListViewPro listView, Vector orders)
    {
        this.controller = controller;
        this.orderType = orderType;
        this.listView = listView;
        this.orders = orders;
        this.viewCache = new Hashtable();
        this.empty = false;
        this.loading = false;
        this.loadingBar = new ProgressBar(controller);
        this.inflater = LayoutInflater.from(controller);
        this.requester = new SignedRequest();
        this.handler = new Handler(this);
        this.ready = true;
        // Starting with lastPageReached true keeps onReachBottom idle until reload has fetched the
        // first page.
        this.lastPageReached = true;
        // Binding here means pull and scroll callbacks reach this adapter as soon as it is built.
        listView.setAdapter(this);
        listView.setListViewProListener(this);
    }

    /**
     * Returns the cached cell for a position, or inflates and fills a new one. A cell shows only
     * the images loaded when it was built, so new images appear only after invalidateCells.
     */
    private ViewGroup buildCell(int position)
    {
        ViewGroup orderFormCell = (ViewGroup)viewCache.get(position);
        if(orderFormCell == null)
        {
            orderFormCell = (ViewGroup)inflater.inflate(R.layout.order_form_cell_layout, null, false);
            OrderForm orderForm = (OrderForm)orders.elementAt(position);
            viewCache.put(position, orderFormCell);
            TextView stateText = (TextView)orderFormCell.findViewById(R.id.state);
            // A status outside 0 to 3 leaves the layout's default state text.
            switch(orderForm.status)
            {
            	case 0: // 等待
            		stateText.setText("等\n待");
                    stateText.setTextColor(controller.getResources().getColor(R.color.color_gray_130));
            		break;
            	case 1: // 派送中
            		stateText.setText("派\n送\n中");
                    stateText.setTextColor(controller.getResources().getColor(R.color.color_255_106_106));
            		break;
            	case 2: // 完成
            		stateText.setText("完\n成");
            		stateText.setTextColor(controller.getResources().getColor(R.color.color_gray_130));
            		break;
            	case 3: // 取消
            		stateText.setText("取\n消");
            		stateText.setTextColor(controller.getResources().getColor(R.color.color_gray_130));
            		break;
            }
            // Builds three lines: the order number, then the receiver name and phone, then the
            // label built from zone and detail.
            StringBuffer addressStrBuf = new StringBuffer().append(orderForm.orderNo).append("\n")
            		.append(orderForm.address.receiverName).append(" ").append(orderForm.address.phone).append("\n")
            		.append(LoginSessionManager.buildAddressLabel(orderForm.address.zone, orderForm.address.detail));
            TextView addressText = (TextView)orderFormCell.findViewById(R.id.address);
            addressText.setText(addressStrBuf.toString());
            
            String payType = "";
            switch(orderForm.payType)
            {
            	case 0:
            		payType = "(支付宝)";
            		break;
            	case 1:
            		payType = "(到付)";
            		break;
            	default:
            		payType = "(未知)";
            		break;
            }

            TextView priceText = (TextView)orderFormCell.findViewById(R.id.price);
            // The total is subtotal plus freight; for example, 12.5 and 6.0 show 总计￥18.5 followed
            // by the payment label.
            priceText.setText("总计￥" + (orderForm.goodsPrice + orderForm.freight) + payType);
            
            LinearLayout orderFormItemsLinearLayout = (LinearLayout)orderFormCell.findViewById(R.id.order_form_items_linearview);
            // Items whose image has not arrived yet are skipped, so the row fills in as later
            // invalidations rebuild it.
            for(int i = 0; i < orderForm.itemCount; ++i)
            {
            	if(orderForm.goodImages[i] != null)
	            {
            		ViewGroup itemCell = (ViewGroup)inflater.inflate(R.layout.order_form_item_layout, orderFormItemsLinearLayout, false);
            		((ImageView)itemCell.findViewById(R.id.image)).setImageBitmap(orderForm.goodImages[i]);
                	((TextView)itemCell.findViewById(R.id.count)).setText("x " + orderForm.goodCounts[i]);
            		orderFormItemsLinearLayout.addView(itemCell);
	            }
            }
        }
        return orderFormCell;
    }
    
    // Fills in the goods images of the current page, from the cache or one request at a time
    private void loadImages()
    {
    	// Does nothing while any request is pending; handleMessage calls back in once that reply
    	// arrives.
    	boolean isRequestNotSent = requester.getPendingRequest() == -1;
        if(isRequestNotSent)
        {
        	// currentPosition is not reset here, so each call resumes at the order where the
        	// previous call stopped.
        	for(; currentPosition < pageOffset + pageSize; ++currentPosition)
            {
	            OrderForm orderForm = (OrderForm)orders.elementAt(currentPosition);
	            orderItemCount = orderForm.itemCount;
	            // itemIndex restarts at 0 on every call, so images fetched earlier are found in
	            // the cache. For example, after item 1's reply, the next call reads item 0 and
	            // item 1 from the cache and then moves on to item 2.
	            for(itemIndex = 0; itemIndex < orderItemCount; ++itemIndex)
	            {
	                Bitmap cachedBitmap = LoginSessionManager.getCachedBitmap(
	                        Integer.valueOf(orderForm.goodIds[itemIndex]).toString(),
	                        orderForm.imageTimestamps[itemIndex]);
	                if(cachedBitmap != null)
	                {
	                	orderForm.goodImages[itemIndex] = cachedBitmap;
	                    setEmpty(false);
	                    invalidateCells();
	                }
	                else
	                {
	                    // Marks the request as an image before sending it, so handleMessage treats
	                    // the reply as the image for currentPosition and itemIndex.
	                    requester.setPendingRequest(1);
	                    Vector params = new Vector();
	                    params.add(new String[]{"7", "0"});
	                    params.add(new String[]{orderForm.address.zone, "41"});
	                    params.add(new String[]{Integer.valueOf(orderForm.goodIds[itemIndex]).toString(), "39"});
	                    requester.send("http://orders-api.example/Home", params, handler);
	                    invalidateCells();
	                    listView.onRefreshComplete();
	                    // Returns with the cursor left on this item; the image reply resumes the
	                    // pass.
	                    return;
	                }
	            }
            }
            // Reached only after every item of the current page has an image.
            invalidateCells();
            listView.onRefreshComplete();
            // A bottom reach that arrived during the image pass left its page load to be started
            // here.
            if(isLoading())
            {
            	loadNextPage();
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // A pull gesture restarts paging from the first page.
        reload();
    }

    public void setEmpty(boolean empty)
    {
        this.empty = empty;
    }

    @Override
    public void onLoadMore()
    {
        // do nothing
    }

    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    @Override
    public void onReachTop()
    {
        // do nothing
    }

    @Override
    public void onReachBottom()
    {
        // Ignores the reach while a page is already coming, after the last page, or before the
        // previous page reply has been decoded.
        if(loading)
            return;
        if(isLastPageReached())
            return;
        if(!isReady())
            return;
        setLoading(true);
        // Invalidating shows the progress row that getCount now counts.
        invalidateCells();
        // While images are still loading, loadImages starts the next page when it finishes.
        if(isImagePassDone())
            loadNextPage();
    }

    public boolean isImagePassDone()
    {
        // True once the cursor has passed the page's last order; for example, offset 10 and size
        // 10 need position 20.
        return currentPosition == pageOffset + pageSize;
    }

    public void cancelRequests()
    {
        requester.cancel();
    }

    public boolean isLoading()
    {
        return loading;
    }

    public void reload()
    {
        // Ignored while a request is pending, so a refresh during loading has no effect.
        boolean isRequestNotSent = requester.getPendingRequest() == -1;
        if(isRequestNotSent)
        {
            orders.clear();
            invalidateCells();
            totalCount = 0;
            pageOffset = 0;
            pageSize = controller.getResources().getInteger(R.integer.tick_request_orderforms_count);
            // Starting one page before zero lets the advance in loadNextPage land on 0; for
            // example, size 10 gives -10 here and 0 there.
            pageOffset -= pageSize;
            loadNextPage();
        }
    }

    @Override
    public int getCount()
    {
        if(orders.size() == 0)
        {
        	// With no orders the list shows either one no-results row or nothing; with orders, the
        	// loading flag adds one progress row after them.
        	if(empty)
        		rowCount = 1;
        	else
        		rowCount = 0;
        }
        else
        {
	        rowCount = orders.size();
	        if(loading)
	           ++rowCount;
        }
        return rowCount;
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
        if(orders.size() == 0)
        { // 什么都没有显示
            TextView empty = new TextView(controller);
            AppUtils.setTextStyle(empty, TypedValue.COMPLEX_UNIT_SP, 15.0F, listView.getResources().getColor(R.color.color_gray_130));
            empty.setText("没有搜索结果");
            return empty;
        }
        else if(loading && position == rowCount - 1)
        { // 显示分页进度条
            // A single ProgressBar instance is reused as the view for this row.
            if(loadingBar.getVisibility() == View.INVISIBLE)
                loadingBar.setVisibility(View.VISIBLE);
            return loadingBar;
        }
        return buildCell(position);
    }

    public void invalidateCells()
    {
        // Clearing the cache makes buildCell rebuild each row with the images loaded so far.
        viewCache.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public boolean handleMessage(Message message)
    {
        // The reply body and its size come from the message's data bundle; one index object is
        // shared by every read below, so the reads follow the reply's field order.
        int dataSize = message.getData().getInt("dataSize");
        byte[] data = message.getData().getByteArray("data");
        StringBuffer index = new StringBuffer("0");
        int pendingRequest = requester.getPendingRequest();
        // The pending state is cleared before decoding, so loadImages and loadNextPage, called
        // from here, can send the next request.
        requester.setPendingRequest(-1);
        switch(pendingRequest)
        {
        case 0: // order list page
        	setLoading(false);
        	// A negative total is treated as zero.
        	totalCount = Math.max(0, AppUtils.readInt(data, index));
            // Shrinks the final page; for example, a total of 23 at offset 20 with size 10 leaves
            // size 3.
            if(pageOffset + pageSize > totalCount)
                pageSize = totalCount - pageOffset;
            for(int i = pageOffset; i < pageOffset + pageSize; ++i)
            {
            	OrderForm orderForm = new OrderForm();
            	Address address = new Address(-1);
            	orderForm.address = address;
            	orderForm.orderId = AppUtils.readInt(data, index);
            	orderForm.orderNo = AppUtils.readString(data, index).substring(0, 16);
            	orderForm.status = AppUtils.readInt(data, index);
            	orderForm.payType = AppUtils.readInt(data, index);
            	orderForm.freight = AppUtils.readFloat(data, index);
            	int itemCount = AppUtils.readInt(data, index);
            	// An item count below zero or larger than the reply's length is treated as zero
            	// items.
            	if(itemCount < 0 || itemCount > data.length)
            		itemCount = 0;
            	orderForm.itemCount= itemCount;
            	orderForm.goodIds = new int[orderForm.itemCount];
            	orderForm.goodCounts = new int[orderForm.itemCount];
            	orderForm.imageTimestamps = new long[orderForm.itemCount];
            	orderForm.goodImages = new Bitmap[orderForm.itemCount];
            	orderForm.goodsPrice = 0f;
            	for(int j = 0; j < orderForm.itemCount; ++j)
            	{
            		orderForm.goodIds[j] = AppUtils.readInt(data, index);
            		orderForm.goodCounts[j] = AppUtils.readInt(data, index);
            		orderForm.imageTimestamps[j] = AppUtils.readLong(data, index);
            		// The subtotal sums unit price times count. imageTimestamps keeps a separate long
            		// that serves as part of the image cache key.
            		orderForm.goodsPrice += AppUtils.readFloat(data, index) * orderForm.goodCounts[j];
            	}
            	// Rounds the subtotal to one decimal place. The US symbols give a '.' separator
            	// that Float.parseFloat accepts whatever the device locale, so 12.34 becomes 12.3.
            	DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
        	    String s = df.format(orderForm.goodsPrice);
        	    orderForm.goodsPrice = Float.parseFloat(s);
            	// The four address strings come after the items in the reply.
            	address.zone = AppUtils.readString(data, index);
            	address.detail= AppUtils.readString(data, index);
            	address.receiverName= AppUtils.readString(data, index);
            	address.phone= AppUtils.readString(data, index);
            	orders.addElement(orderForm);
            }
            ready = true;
            // After the shrink above, 20 + 3 == 23 marks the final page.
            lastPageReached = pageOffset + pageSize == totalCount;
            // A zero total ends at once and shows the no-results row, with no image pass.
            if(totalCount == 0)
            {
            	setEmpty(true);
            	invalidateCells();
            	listView.onRefreshComplete();
            }
            else
            {
	            // Starts the image pass at the first order of the page just added.
	            currentPosition = pageOffset;
	            loadImages();
            }
            break;
        case 1: // goods image
            // The cursor still points at the item whose image was requested, so the reply is
            // cached under that goods id and timestamp, where loadImages will find it.
            OrderForm orderForm = (OrderForm)orders.elementAt(currentPosition);
            LoginSessionManager.cacheBitmap(Integer.valueOf(orderForm.goodIds[itemIndex]).toString(), data, dataSize, orderForm.imageTimestamps[itemIndex]);
            loadImages();
            break;
        default:
            break;
        }
        return false;
    }
    
    public void loadNextPage()
    {
    	boolean isRequestNotSent = requester.getPendingRequest() == -1;
        if(isRequestNotSent)
        {
        	// Advances by the size of the previous page.
        	pageOffset += pageSize;
            // The first page is requested even while totalCount is still zero; later pages only
            // while the offset is inside the total.
            boolean isPageEnabled = pageOffset == 0 || pageOffset < totalCount;
            if(isPageEnabled)
            {
                // Clearing ready and lastPageReached keeps onReachBottom from sending a second
                // page request while this one is out.
                ready = false;
                lastPageReached = false;
                requester.setPendingRequest(0);
                Vector params = new Vector();
                params.add(new String[]{orderType, "0"});
                params.add(new String[]{AppState.loggedInUser, "45"});
                /** Page-Offset */
                params.add(new String[]{Integer.valueOf(pageOffset).toString(), "35"});
                /** Page-Size */
                params.add(new String[]{Integer.valueOf(pageSize).toString(), "36"});
                requester.send("http://orders-api.example/Home", params, handler);
            }
        }
    }

    public boolean isReady()
    {
        return ready;
    }

    public boolean isLastPageReached()
    {
        return lastPageReached;
    }
}
