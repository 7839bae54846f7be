/*
 * Detail-screen tests, plus shared helpers that other test classes use. openFruit opens the first
 * category's grid, goods finds a cell by id, tap presses it, drag makes a swipe, and login signs
 * in the test account. itemDetail covers prices, the count controls, the similar-goods row and the
 * web view. buyNowFromSearch finds goods by search and shows the stock check clamping the count
 * before the order opens.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.placeorder.PlaceOrderController;
import com.dralanor.huipinyouxuan.shopcategory.ShopItemDetailController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;
import com.zentelin.ImageExhibitionView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ItemDetailTest extends AppTestBase {
	static ActivityController<ShopSearchAndExhibitionController> openFruit(Activity home) {
		// Child 1 is the first category row, because child 0 of the list is skipped as in
		// HomeTest. Clicking the row's image at child 0 opens that category's grid.
		ViewGroup category = (ViewGroup) ((ViewGroup) home.findViewById(R.id.category_linearview)).getChildAt(1);
		category.getChildAt(0).performClick();
		return next(home, ShopSearchAndExhibitionController.class);
	}

	/** Waits for a goods cell in a list or row, scrolling a list down until it shows. */
	static GoodsItemView goods(ViewGroup list, int id) {
		// A one-element array lets the lambda pass the found cell out.
		GoodsItemView[] found = new GoodsItemView[1];
		waitUntil(() -> {
			found[0] = find(list, id);
			// Only a ListView that has rows is scrolled, 100 px per poll, to bring later cells
			// into view; other groups are just searched again each poll.
			if (found[0] == null && list instanceof ListView && list.getChildCount() > 0)
				drag(list, 0, -100);
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * A depth-first search that returns the first match in child order, or null if nothing
	 * matches.
	 */
	private static GoodsItemView find(View view, int id) {
		if (view instanceof GoodsItemView && ((GoodsItemView) view).getID() == id)
			return (GoodsItemView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GoodsItemView found = find(((ViewGroup) view).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps a goods cell, or its "+" button. */
	static void tap(GoodsItemView cell, boolean plus) {
		for (int i = 0; i < cell.getChildCount(); i++) {
			View child = cell.getChildAt(i);
			// With plus set, it matches the button whose text is "+"; otherwise it matches the
			// button the cell reports as its click button. If nothing matches, it returns without
			// tapping.
			if (child instanceof Button && (plus ? "+".equals(((Button) child).getText().toString()) : cell.isClickButton((Button) child))) {
				child.performClick();
				// Runs the main looper so the work the click posts is done before the caller
				// checks results.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
	}

	static ActivityController<ShopItemDetailController> openDetail(Activity home, int id) {
		ShopSearchAndExhibitionController grid = openFruit(home).get();
		tap(goods(grid.findViewById(R.id.shopitems_view), id), false);
		return next(grid, ShopItemDetailController.class);
	}

	/**
	 * Sends a down at the view's centre, ten moves 10 ms apart each covering a tenth of the
	 * offset, and an up at 200 ms. For example, dy = -100 moves y by -10, -20 and so on to -100,
	 * which drags the content upward.
	 */
	static void drag(View view, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** On the login screen the activity opened: the test account logs in, and the screen below resumes. */
	static void login(ActivityController<? extends Activity> below) {
		// Signs in with the fixed test account on the login screen that was just started.
		PlaceOrderTest.logIn(next(below.get(), LoginController.class).get(), "13800000000", "123456");
		below.pause().resume();
	}

	@Test
	public void itemDetail() throws Exception {
		openHomeWithShop("春熙路店");
		ActivityController<ShopItemDetailController> screen = openDetail(home, 101);
		ShopItemDetailController detail = screen.get();
		ImageExhibitionView images = detail.findViewById(R.id.image_exhibition_view);
		ViewGroup similar = detail.findViewById(R.id.alikeitems_linearview);
		// Waits for 3 images and 4 similar goods before reading the page.
		waitUntil(() -> images.getPageCount() == 3 && similar.getChildCount() == 4);
		assertEquals("烟台苹果", text(detail, R.id.name_textview));
		assertEquals("山东烟台产\n脆甜多汁", text(detail, R.id.briefinfo_textview));
		assertEquals("￥9.9", text(detail, R.id.discountprice));
		TextView original = detail.findViewById(R.id.oriprice_with_discount);
		assertEquals("￥12.8", original.getText().toString());
		assertTrue((original.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.soldout_bar).getVisibility());
		assertEquals(R.drawable.favorite_tag2, shadowOf(detail.findViewById(R.id.add_favorite_button).getBackground()).getCreatedFromResId());

		// The count starts at 1 and two increments make 3. Three decrements bring it back to 1, so
		// decrementing stops at 1.
		click(detail, R.id.item_add_count_button);
		click(detail, R.id.item_add_count_button);
		assertEquals("3", text(detail, R.id.item_count_button));
		for (int i = 0; i < 3; i++)
			click(detail, R.id.item_minus_count_button);
		assertEquals("1", text(detail, R.id.item_count_button));
		click(detail, R.id.item_count_button);
		// The chooser lists 99 counts, and index 97 picks count 98 because indexes start at count
		// 1. One more increment reaches 99.
		assertEquals(99, shadowOf(latestDialog()).getItems().length);
		shadowOf(latestDialog()).clickOnItem(97);
		assertEquals("98", text(detail, R.id.item_count_button));
		click(detail, R.id.item_add_count_button);
		assertEquals("99", text(detail, R.id.item_count_button));

		screen.pause().resume();
		View row = detail.findViewById(R.id.alikeitems_scrollview);
		// Swiping the similar row to its end, letting replies finish, and swiping back and forth
		// again grows the row from 4 goods to 7.
		drag(row, -2000, 0);
		finishReplies();
		drag(row, 2000, 0);
		drag(row, -2000, 0);
		waitUntil(() -> similar.getChildCount() == 7);

		// Scrolling the page up reveals the web view, whose loaded URL ends with a suffix
		// containing the id 101.
		drag(detail.findViewById(R.id.detail_scrollview), 0, -2000);
		WebView web = detail.findViewById(R.id.item_detailinfo_webview);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&39=101"));

		tap(goods(similar, 105), false);
		ShopItemDetailController soldOut = next(detail, ShopItemDetailController.class).get();
		assertEquals("砂糖橘", text(soldOut, R.id.name_textview));
		// Sold-out 105 shows its price in the no-discount field and shows the sold-out bar.
		assertEquals("￥8.8", text(soldOut, R.id.oriprice_without_discount));
		assertEquals(View.VISIBLE, soldOut.findViewById(R.id.soldout_bar).getVisibility());
	}

	@Test
	public void buyNowFromSearch() throws Exception {
		openHomeWithShop("春熙路店");
		ShopSearchAndExhibitionController grid = openFruit(home).get();
		// Puts 101 in the cart first; the order later contains only the bought-now goods.
		tap(goods(grid.findViewById(R.id.shopitems_view), 101), true);
		click(grid, R.id.navigation_left_button);
		assertTrue(grid.isFinishing());
		homeController.pause().resume();
		click(home, R.id.search_button);
		ShopSearchAndExhibitionController search = next(home, ShopSearchAndExhibitionController.class).get();
		EditText edit = search.findViewById(R.id.navigation_search_view);
		edit.setText("蓝莓");
		ViewGroup list = search.findViewById(R.id.shopitems_view);
		// The enter key runs the search, and true means the key event was handled.
		assertTrue(edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		GoodsItemView blueberry = goods(list, 108);
		tap(blueberry, false);
		ActivityController<ShopItemDetailController> detail = next(search, ShopItemDetailController.class);
		waitUntil(() -> ((ViewGroup) detail.get().findViewById(R.id.alikeitems_linearview)).getChildCount() > 0);
		assertEquals("进口蓝莓", text(detail.get(), R.id.name_textview));
		click(detail.get(), R.id.item_count_button);
		// Index 19 picks count 20, which is above the stock.
		shadowOf(latestDialog()).clickOnItem(19);
		click(detail.get(), R.id.buy_it_now_button);
		// Buy now opens login first. After login, the stock check warns and lowers the count to
		// the stock.
		login(detail);
		waitUntil(() -> "该商品库存不足，已调整您的购买数量，请核对".equals(dialogMessage()));
		assertTrue(blueberry.getStock() < 20);
		assertEquals(String.valueOf(blueberry.getStock()), text(detail.get(), R.id.item_count_button));
		click(detail.get(), R.id.buy_it_now_button);
		PlaceOrderController order = next(detail.get(), PlaceOrderController.class).get();
		ViewGroup items = order.findViewById(R.id.items_linearview);
		assertEquals(1, items.getChildCount());
		assertEquals("x " + blueberry.getStock(), ((TextView) items.getChildAt(0).findViewById(R.id.count)).getText().toString());
		// Expected total = 29.0 × stock rounded to a tenth, without the cart's 101; for example,
		// stock 7 gives 203.0.
		assertEquals("￥" + LoginSessionManager.roundToTenth(29.0f * blueberry.getStock()), text(order, R.id.total_price));
	}
}
