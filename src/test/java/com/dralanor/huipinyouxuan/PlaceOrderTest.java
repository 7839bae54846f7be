/*
 * Places orders end to end: fills the cart from a shop's category grid, logs in when the cart
 * asks, picks an address and a pay type, then pays. The tests cover cash on delivery, a failed
 * payment followed by a stock change on the server, and a shop outside business hours. stock and
 * ask talk to the shop server directly, as a second client would, so the tests can read and change
 * stock behind the app's back. Each test starts with checkout, which opens home with the shop and
 * returns the order screen.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dralanor.huipinyouxuan.address.AddressController;
import com.dralanor.huipinyouxuan.address.NewAddressController;
import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.myshop.MyShopController;
import com.dralanor.huipinyouxuan.placeorder.ChoosePayTypeController;
import com.dralanor.huipinyouxuan.placeorder.PlaceOrderController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;
import com.net.SignedRequest;
import com.zentelin.AppUtils;

import java.util.Set;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PlaceOrderTest extends AppTestBase {
	/**
	 * Must be an account the server accepts with the tests' password and that already has saved
	 * addresses.
	 */
	static final String USER = "13800000000";

	@Test
	public void cashOnDeliveryOrder() throws Exception {
		ActivityController<PlaceOrderController> order = checkout("春熙路店", 2, "苏打饼干", 1);
		PlaceOrderController screen = order.get();
		assertEquals("x 1", text(screen, R.id.count));
		assertEquals("￥12.9", text(screen, R.id.total_price));
		assertEquals("(含送货费5.0元)", text(screen, R.id.carriage_fee_hint));
		// Read before paying, so the test can show that the cash order takes exactly one piece of
		// item 123 off the server stock.
		int stock = stock("春熙路店", 123);

		// Paying checks the address first and then the pay type, each with its own dialog, and
		// both are asserted without waiting for a server reply.
		click(screen, R.id.pay);
		assertEquals("请选择收货地址", dialogMessage());
		chooseAddress(order, "张三");
		assertTrue(text(screen, R.id.address).contains("3栋二单元1201室\n张三 13800000000"));
		click(screen, R.id.pay);
		assertEquals("请选择付款方式", dialogMessage());
		choosePayType(order, R.id.daofu_checkbox);
		assertEquals("货到付款", text(screen, R.id.paytype));

		click(screen, R.id.pay);
		waitUntil(() -> "购买成功，请到订单中查看".equals(dialogMessage()));
		assertEquals(0, ShopCartController.getItemTypeCount());
		assertEquals(stock - 1, stock("春熙路店", 123));
		pressOk();
		assertTrue(screen.isFinishing());

		homeController.pause().resume();
		click(home, R.id.login_myshop_tab);
		ActivityController<MyShopController> myShop = next(home, MyShopController.class);
		ListView orders = OrderFormsTest.openOrders(myShop.get()).findViewById(R.id.inprocess_orderforms);
		waitUntil(() -> OrderFormsTest.cell(orders, 0) != null && findByText(OrderFormsTest.cell(orders, 0), "x 1") != null);
		assertEquals("总计￥12.9(到付)", text(OrderFormsTest.cell(orders, 0).findViewById(R.id.price)));

		// Logout resets the chosen pay type to -1; logging back in restores 1 from the account's
		// saved choice.
		myShop.pause().resume();
		click(myShop.get(), R.id.logout);
		assertEquals(-1, ChoosePayTypeController.getSelectedPayType());
		homeController.pause().resume();
		OrderFormsTest.myShop(this, USER, "123456");
		assertEquals(1, ChoosePayTypeController.getSelectedPayType());
	}

	@Test
	public void paymentSdkThenStockChanged() throws Exception {
		ActivityController<PlaceOrderController> order = checkout("春熙路店", 1, "绿茶", 10);
		chooseAddress(order, "张三");
		choosePayType(order, R.id.zhifubao_client_checkbox);
		assertEquals("支付宝", text(order.get(), R.id.paytype));
		int before = stock("春熙路店", 114);
		click(order.get(), R.id.pay);
		// Payment fails here, yet the server stock has already dropped by the ten ordered, and the
		// order screen stays open.
		waitUntil(() -> "购买失败".equals(dialogMessage()));
		pressOk();
		assertFalse(order.get().isFinishing());

		int stock = stock("春熙路店", 114);
		assertEquals(before - 10, stock);
		// Another client orders the stock minus 9 of item 114, leaving 9; the app's retry for 10
		// then gets the changed-goods dialog, and the order screen closes.
		ask("0", "24", "41", "春熙路店", "45", USER, "51", "1", "52", "0", "39", "1", "53", "114 " + (stock - 9) + " 3.5");
		assertEquals(9, stock("春熙路店", 114));
		click(order.get(), R.id.pay);
		waitUntil(() -> "商品信息有更新，请核对".equals(dialogMessage()));
		pressOk();
		assertTrue(order.get().isFinishing());
	}

	@Test
	public void closedShop() throws Exception {
		ActivityController<PlaceOrderController> order = checkout("天府广场店", 0, "抽纸", 1);
		ActivityController<AddressController> book = openBook(order);
		AddressTest.waitForRow(book.get(), "张三");
		NewAddressController form = AddressTest.openForm(book, null);
		assertEquals("天府广场店", text(form, R.id.address_zone));
		((EditText) ((ViewGroup) form.findViewById(R.id.detail_address)).getChildAt(2)).setText("8单元");
		((EditText) form.findViewById(R.id.receiver_name)).setText("王五");
		AddressTest.save(book, form, R.id.save);
		AddressTest.tick(book, "王五");
		order.pause().resume();
		choosePayType(order, R.id.daofu_checkbox);
		click(order.get(), R.id.pay);
		// This shop is closed, so paying is refused; the address added for it is deleted
		// afterwards so the account's address book returns to its earlier rows.
		waitUntil(() -> "现在不是营业时间".equals(dialogMessage()));
		pressOk();
		ActivityController<AddressController> again = openBook(order);
		AddressTest.save(again, AddressTest.openForm(again, AddressTest.waitForRow(again.get(), "王五")), R.id.delete);
		waitUntil(() -> !text(again.get().findViewById(R.id.address)).contains("王五"));
	}

	private ActivityController<PlaceOrderController> checkout(String shop, int category, String item, int count) throws Exception {
		openHomeWithShop(shop);
		ViewGroup categories = (ViewGroup) home.findViewById(R.id.category_linearview);
		// Child category + 1 holds the wanted category, so the leading child is skipped; the wait
		// covers categories that load late.
		waitUntil(() -> categories.getChildCount() > category + 1);
		((ViewGroup) categories.getChildAt(category + 1)).getChildAt(0).performClick();
		ActivityController<ShopSearchAndExhibitionController> grid = next(home, ShopSearchAndExhibitionController.class);
		View root = grid.get().getWindow().getDecorView();
		waitUntil(() -> findByText(root, item) != null);
		// The + button is looked up inside the item's own row, so each click adds one piece of
		// that item.
		View plus = findByText((View) findByText(root, item).getParent(), "+");
		for (int i = 0; i < count; i++) {
			plus.performClick();
		}
		click(grid.get(), R.id.navigation_left_button);
		assertTrue(grid.get().isFinishing());
		homeController.pause().resume();

		click(home, R.id.cart_tab);
		ActivityController<ShopCartController> cart = next(home, ShopCartController.class);
		// While logged out, checkout opens the login screen; after login the cart is resumed and
		// checkout is tapped again, which opens the order screen.
		checkoutWhenIdle(cart.get());
		ActivityController<LoginController> login = next(cart.get(), LoginController.class);
		logIn(login.get(), USER, "123456");
		cart.pause().resume();
		checkoutWhenIdle(cart.get());
		return next(cart.get(), PlaceOrderController.class);
	}

	/** The cart takes the tap only between its replies, so the user taps until a screen opens. */
	private static void checkoutWhenIdle(ShopCartController cart) {
		waitUntil(() -> {
			click(cart, R.id.checkout_button);
			return shadowOf(cart).peekNextStartedActivity() != null;
		});
	}

	static void logIn(LoginController login, String phone, String password) {
		LoginTest.submit(login, phone, password);
		waitUntil(() -> LoginSessionManager.getInstance().isLoggedIn());
		assertEquals("登录成功", lastToast());
		assertTrue(login.isFinishing());
	}

	private static ActivityController<AddressController> openBook(ActivityController<PlaceOrderController> order) {
		click(order.get(), R.id.address_layout);
		return next(order.get(), AddressController.class);
	}

	private static void chooseAddress(ActivityController<PlaceOrderController> order, String words) {
		AddressTest.tick(openBook(order), words);
		order.pause().resume();
	}

	private static void choosePayType(ActivityController<PlaceOrderController> order, int box) {
		// -1 means no pay type has been chosen yet, and in that case the screen shows the hint row
		// instead of the pay-type row.
		click(order.get(), ChoosePayTypeController.getSelectedPayType() == -1 ? R.id.choosepaytype_hint_layout : R.id.paytype_layout);
		ActivityController<ChoosePayTypeController> payType = next(order.get(), ChoosePayTypeController.class);
		// Threads alive before the tap are recorded, so waitForNewTimersToEnd waits only for
		// threads started by choosing.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		payType.get().findViewById(box).performClick();
		waitUntil(() -> payType.get().isFinishing());
		waitForNewTimersToEnd(threads);
		order.pause().resume();
	}

	static void pressOk() {
		// These dialogs confirm through their negative button; idling the main looper runs what
		// its click posts.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Asks the shop server for an item's stock, as another client of it would. */
	static int stock(String shop, int id) {
		byte[] reply = ask("0", "8", "41", shop, "39", String.valueOf(id));
		StringBuffer at = new StringBuffer("4");
		return AppUtils.readInt(reply, at);
	}

	/**
	 * Arguments alternate tag and value, and each pair is stored value first; an odd count throws
	 * ArrayIndexOutOfBoundsException. The reply comes through a main-looper Handler and is kept in
	 * a one-element array, because the lambda cannot assign a local variable.
	 */
	static byte[] ask(String... tagsAndValues) {
		Vector<String[]> params = new Vector<>();
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			params.add(new String[] {tagsAndValues[i + 1], tagsAndValues[i]});
		}
		byte[][] reply = new byte[1][];
		new SignedRequest().send("http://shop.example/Home", params, new Handler(Looper.getMainLooper(), m -> {
			reply[0] = m.getData().getByteArray("data");
			return true;
		}));
		waitUntil(() -> reply[0] != null);
		return reply[0];
	}

	static String text(View view) {
		// Concatenates the text of the view and all its descendants depth first, with no
		// separator, so callers match against joined words.
		StringBuilder sb = new StringBuilder();
		if (view instanceof android.widget.TextView) {
			sb.append(((android.widget.TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
