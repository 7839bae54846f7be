/*
 * Shows the user's orders in two tabs, in-process and finished, each a ListViewPro backed by its
 * own OrderFormAdapter and order Vector. initViews binds the layout, wires the back and tab
 * buttons to listeners that reach into the package-visible views, and builds both adapters.
 * clearNavigating reloads both lists, and onDestroy cancels their requests before the activity
 * goes away.
 */
package com.dralanor.huipinyouxuan.myshop.orderform;

import android.widget.Button;

import com.zentelin.BaseActivity;
import com.zentelin.ListViewPro;
import com.dralanor.huipinyouxuan.R;

import java.util.Vector;

/**
 * 功能描述: 订单列表（处理中 / 已完成）
 */
public class OrderFormsController extends BaseActivity
{

    /**
     * These views are package-visible so the tab listeners can switch button backgrounds and list
     * visibility directly.
     */
    ListViewPro inProcessList;
    ListViewPro finishedList;
    Button inProcessButton;
    Button finishedButton;

    private Vector inProcessOrders = new Vector(); // OrderForm
    private Vector finishedOrders = new Vector();
    private OrderFormAdapter inProcessAdapter;
    private OrderFormAdapter finishedAdapter;

    @Override
    public void initViews()
    {
        super.initViews();
        setContentView(R.layout.order_form_layout);
        Button backButton = (Button)findViewById(R.id.navigation_left_button);
        backButton.setOnClickListener(new BackClickListener(this));
        inProcessList = (ListViewPro)findViewById(R.id.inprocess_orderforms);
        finishedList = (ListViewPro)findViewById(R.id.finished_orderforms);
        inProcessButton = (Button)findViewById(R.id.inprocess_button);
        inProcessButton.setOnClickListener(new InProcessClickListener(this));
        finishedButton = (Button)findViewById(R.id.finished_button);
        finishedButton.setOnClickListener(new FinishedClickListener(this));

        // Each adapter binds itself to its list in its constructor; neither fetches a page until
        // reload runs.
        inProcessAdapter = new OrderFormAdapter(this, "25", inProcessList, inProcessOrders);
        finishedAdapter = new OrderFormAdapter(this, "26", finishedList, finishedOrders);
    }

    @Override
	public void clearNavigating()
	{
		super.clearNavigating();
		inProcessAdapter.reload();
	    finishedAdapter.reload();
	}

	@Override
	public void onDestroy()
	{
	    // Requests are cancelled before super.onDestroy so no reply is handled for a destroyed
	    // screen.
	    inProcessAdapter.cancelRequests();
	    finishedAdapter.cancelRequests();
		super.onDestroy();
	}
}
