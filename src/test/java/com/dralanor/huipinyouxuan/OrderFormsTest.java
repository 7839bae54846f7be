/*
 * Checks the order lists under my shop: switching between the in-process and finished lists, how
 * one order row is drawn, and pull-to-refresh with paging for a freshly registered account. myShop
 * and openOrders walk from home through login and my shop to the list screen. cell maps an adapter
 * position to the child view on screen. pullDown and scrollToEnd feed synthetic touch gestures and
 * advance the main looper's clock so animations and loads can finish.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.login.RegisterController;
import com.dralanor.huipinyouxuan.myshop.MyShopController;
import com.dralanor.huipinyouxuan.myshop.orderform.OrderFormAdapter;
import com.dralanor.huipinyouxuan.myshop.orderform.OrderFormsController;
import com.zentelin.AppUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import shopserver.ShopServer;

public class OrderFormsTest extends AppTestBase {
	/**
	 * Under a German locale, locale-aware number formatting would print a decimal comma, so the
	 * price check below also shows that prices keep a dot.
	 */
	@Test
	@Config(qualifiers = "de-rDE")
	public void ordersOfTestAccount() throws Exception {
		openHomeWithShop("春熙路店");
		OrderFormsController orders = openOrders(myShop(this, PlaceOrderTest.USER, "123456"));
		ListView finished = (ListView) orders.findViewById(R.id.finished_orderforms);
		click(orders, R.id.finished_button);
		assertEquals(View.VISIBLE, finished.getVisibility());
		assertEquals(View.INVISIBLE, orders.findViewById(R.id.inprocess_orderforms).getVisibility());
		// The row appears before its goods lines, so the wait also needs an item count text.
		waitUntil(() -> cell(finished, 0) != null && findByText(cell(finished, 0), "x 1") != null);
		View cell = cell(finished, 0);
		// The address text has three lines: a 16-digit order number, the receiver with phone, then
		// the shop with the detail address.
		String[] lines = text(cell, R.id.address).split("\n");
		assertTrue(lines[0].matches("\\d{16}"));
		assertEquals("张三 13800000000", lines[1]);
		assertEquals("春熙路店 3栋二单元1201室", lines[2]);
		assertEquals("完\n成", text(cell, R.id.state));
		assertEquals("总计￥41.6(到付)", text(cell, R.id.price));
		ViewGroup goods = cell.findViewById(R.id.order_form_items_linearview);
		assertEquals(2, goods.getChildCount());
		assertEquals("x 2", text(goods.getChildAt(0), R.id.count));
		assertNotNull(((BitmapDrawable) ((ImageView) goods.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap());
		// Counts include the pull-down header, so one order row gives 2.
		assertEquals(2, finished.getCount());
		click(orders, R.id.inprocess_button);
		assertEquals(View.VISIBLE, orders.findViewById(R.id.inprocess_orderforms).getVisibility());
		assertEquals(View.INVISIBLE, finished.getVisibility());
	}

	@Test
	public void emptyThenPullDownThenMorePages() throws Exception {
		openHomeWithShop("春熙路店");
		// Builds an 11-digit number that is unlikely to be registered yet: 139 plus eight digits
		// from nanoTime, so a remainder of 12345 gives 13900012345.
		String phone = String.format("139%08d", System.nanoTime() % 100000000);
		click(home, R.id.login_myshop_tab);
		ActivityController<LoginController> login = next(home, LoginController.class);
		click(login.get(), R.id.navigation_right_button);
		RegisterController register = next(login.get(), RegisterController.class).get();
		((EditText) register.findViewById(R.id.phonenumber)).setText(phone);
		click(register, R.id.get_security_code);
		waitUntil(() -> ShopServer.smsCode(phone) != null);
		((EditText) register.findViewById(R.id.security_code)).setText(ShopServer.smsCode(phone));
		((EditText) register.findViewById(R.id.password)).setText("654321");
		register.findViewById(R.id.agreement_checkbox).performClick();
		waitUntil(() -> {
			click(register, R.id.register);
			return register.isFinishing();
		});
		login.pause().resume();
		PlaceOrderTest.logIn(login.get(), phone, "654321");
		OrderFormsController orders = openOrders(next(login.get(), MyShopController.class).get());
		ListView inProcess = (ListView) orders.findViewById(R.id.inprocess_orderforms);
		ListView finished = (ListView) orders.findViewById(R.id.finished_orderforms);
		// A new account has no orders, so each list holds the header and one empty-result row.
		waitUntil(() -> inProcess.getCount() == 2 && finished.getCount() == 2);
		assertEquals("没有搜索结果", PlaceOrderTest.text(cell(inProcess, 0)));
		click(orders, R.id.finished_button);
		assertEquals("没有搜索结果", PlaceOrderTest.text(cell(finished, 0)));
		click(orders, R.id.inprocess_button);
		pullDown(inProcess, MotionEvent.ACTION_UP);
		waitUntil(() -> findByText(inProcess, "正在刷新") == null);

		// Creates an address for the new phone directly on the server, as another client would,
		// and reads its id from the reply for the orders below.
		byte[] address = PlaceOrderTest.ask("0", "20", "45", phone, "39", "-1", "47", "春熙路店", "48", "1∴一单元∴1号", "49", "赵六", "50", phone);
		String id = String.valueOf(AppUtils.readInt(address, new StringBuffer("0")));
		// Places eleven orders: after a refresh the list counts 11 (the header plus ten orders),
		// and only reaching the end brings the twelfth entry.
		for (int i = 0; i < 11; i++) {
			PlaceOrderTest.ask("0", "24", "41", "春熙路店", "45", phone, "51", "1", "52", "0", "39", id, "53", "113 1 4.5");
		}
		// Releasing with ACTION_CANCEL must not refresh, so the header drops back to its pull-down
		// text.
		pullDown(inProcess, MotionEvent.ACTION_CANCEL);
		assertEquals("下拉刷新", text(inProcess.getChildAt(0), R.id.state));
		pullDown(inProcess, MotionEvent.ACTION_UP);
		waitUntil(() -> inProcess.getCount() == 11);
		scrollToEnd(inProcess, 300, -20);
		waitUntil(() -> inProcess.getCount() == 12);
		OrderFormAdapter adapter = (OrderFormAdapter) ((HeaderViewListAdapter) inProcess.getAdapter()).getWrappedAdapter();
		// Calling onRefresh directly and then dragging down brings the list back to the first ten
		// orders.
		adapter.onRefresh();
		ItemDetailTest.drag(inProcess, 0, 300);
		waitUntil(() -> inProcess.getCount() == 11);
		scrollToEnd(inProcess, 20, 20);
		scrollToEnd(inProcess, 300, -20);
		scrollToEnd(inProcess, 20, 20);
		pullDown(inProcess, MotionEvent.ACTION_UP);
		waitUntil(() -> inProcess.getCount() == 11);
	}

	/** Home's my-shop tab, then the login screen, which opens my shop. */
	static MyShopController myShop(AppTestBase test, String phone, String password) {
		click(test.home, R.id.login_myshop_tab);
		ActivityController<LoginController> login = next(test.home, LoginController.class);
		PlaceOrderTest.logIn(login.get(), phone, password);
		return next(login.get(), MyShopController.class).get();
	}

	static OrderFormsController openOrders(MyShopController myShop) {
		click(myShop, R.id.orderforms);
		return next(myShop, OrderFormsController.class).get();
	}

	/** The shown row of the adapter's position, or null. */
	static View cell(ListView list, int position) {
		// Subtracts the first visible position because the list only keeps views for rows on
		// screen. With one header and the list at the top, position 0 is child 1; a scrolled-off
		// row gives an index outside the children, for which getChildAt returns null.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	private static void pullDown(ListView list, int lastAction) {
		// Every event carries the same time t; the finger goes down at y 50 and moves in 30-pixel
		// steps from 60 to 450, which is fourteen moves, before the final event at 450.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 450; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, lastAction, 100, 450, 0));
		// Advancing the main looper by 300 ms lets the header's release handling and any refresh
		// start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Drags the list up (dy below 0) until its last row shows, or down until its first row shows. */
	private static void scrollToEnd(ListView list, int from, int dy) {
		// Makes at most 20 drags. Each drag makes 14 moves of dy at 20 ms spacing and lifts at 400
		// ms, so a dy of -20 from 300 ends at 20, a 280-pixel swipe up. The 500 ms idle lets any
		// fling and page load settle before the end is checked again.
		for (int i = 0; i < 20 && (dy < 0 ? list.getLastVisiblePosition() < list.getCount() - 1 : list.getFirstVisiblePosition() > 0); i++) {
			long t = SystemClock.uptimeMillis();
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
			for (int k = 1; k <= 14; k++) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, 100, from + dy * k, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, from + dy * 14, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	private static String text(View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}
}
