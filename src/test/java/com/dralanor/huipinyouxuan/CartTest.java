/*
 * Robolectric tests for the shopping cart: adding goods from the fruit grid and the detail screen,
 * the cap on distinct kinds, editing and deleting cart rows with their price and carriage totals,
 * checkout, and the stock check that trims saved counts. The tests drive screens with helpers from
 * ItemDetailTest (openFruit, goods, tap, login) and from AppTestBase (home, click, next,
 * waitUntil). Tests that need a cart already filled call rememberCart before openHomeWithShop, and
 * the first badge check then counts those seeded items.
 */
package com.dralanor.huipinyouxuan;

import static com.dralanor.huipinyouxuan.ItemDetailTest.goods;
import static com.dralanor.huipinyouxuan.ItemDetailTest.openFruit;
import static com.dralanor.huipinyouxuan.ItemDetailTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralanor.huipinyouxuan.placeorder.PlaceOrderController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopItemDetailController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CartTest extends AppTestBase {
	/** A cart saved by an earlier run: id and count pairs. */
	private static void rememberCart(int... idCounts) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(
				RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath() + "InCartShopItems"));
		// Writes the record count first, then one record per pair. The arguments must come in
		// pairs: with an odd length the loop reads past the end and throws. For example,
		// rememberCart(101, 1, 105, 1, 108, 20) writes 3 and then three records.
		out.writeInt(idCounts.length / 2);
		for (int i = 0; i < idCounts.length; i += 2) {
			out.writeInt(idCounts[i]);
			out.writeInt(idCounts[i + 1]);
			// Each record is the id, the count, a name built from the id and a trailing int 1, in
			// that order.
			out.writeUTF("goods " + idCounts[i]);
			out.writeInt(1);
		}
		out.close();
	}

	/**
	 * Robolectric does not resume the activity below on its own, so the lower screen is paused and
	 * resumed by hand before the tests read its refreshed badge.
	 */
	private static void back(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> below) {
		click(screen.get(), R.id.navigation_left_button);
		assertTrue(screen.get().isFinishing());
		below.pause().resume();
	}

	private ActivityController<ShopCartController> openCart() {
		click(home, R.id.cart_tab);
		ActivityController<ShopCartController> cart = next(home, ShopCartController.class);
		// Waits for the stock check, so rows and totals read afterwards already reflect any
		// adjustment it makes.
		waitUntil(() -> cart.get().isStockChecked());
		return cart;
	}

	/** Taps checkout until a screen opens: taps while the cart's refresh is under way are ignored. */
	private static void checkout(ShopCartController cart) {
		waitUntil(() -> {
			// Peeking leaves the started intent queued, so a later next() or login() can still
			// claim it.
			if (shadowOf(cart).peekNextStartedActivity() != null)
				return true;
			// The tap may be ignored while the cart refreshes, so it returns false and waitUntil
			// polls and taps again.
			click(cart, R.id.checkout_button);
			return false;
		});
	}

	private static View row(ShopCartController cart, int index) {
		// getChildAt returns laid-out child views, so the index counts visible rows, not adapter
		// positions.
		return ((ListView) cart.findViewById(R.id.shopitems_view)).getChildAt(index);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void addToCart() throws Exception {
		openHomeWithShop("春熙路店");
		ActivityController<ShopSearchAndExhibitionController> grid = openFruit(home);
		// The "+" button adds one unit, so the badge shows 1.
		tap(goods(grid.get().findViewById(R.id.shopitems_view), 101), true);
		assertEquals("1", text(grid.get(), R.id.badge));
		tap(goods(grid.get().findViewById(R.id.shopitems_view), 101), false);
		ActivityController<ShopItemDetailController> detail = next(grid.get(), ShopItemDetailController.class);
		assertEquals("1", text(detail.get(), R.id.badge));
		// The detail count starts at 1, and two increments make 3. Adding to the cart then gives 1
		// + 3 = 4 on every badge, while the kind count stays 1 because both adds use id 101.
		click(detail.get(), R.id.item_add_count_button);
		click(detail.get(), R.id.item_add_count_button);
		click(detail.get(), R.id.addto_cart_button);
		assertEquals("4", text(detail.get(), R.id.badge));
		back(detail, grid);
		assertEquals("4", text(grid.get(), R.id.badge));
		back(grid, homeController);
		assertEquals("4", text(home, R.id.badge));
		assertEquals(1, ShopCartController.getItemTypeCount());
	}

	@Test
	public void atMostThirtyKinds() throws Exception {
		// Thirty pairs: id 101, then ids 2001 to 2029, each with count 1, so the badge starts at
		// 30.
		int[] cart = new int[60];
		for (int i = 0; i < 30; i++) {
			cart[2 * i] = i == 0 ? 101 : 2000 + i;
			cart[2 * i + 1] = 1;
		}
		rememberCart(cart);
		openHomeWithShop("春熙路店");
		assertEquals("30", text(home, R.id.badge));
		ActivityController<ShopSearchAndExhibitionController> grid = openFruit(home);
		ViewGroup list = grid.get().findViewById(R.id.shopitems_view);
		// Goods 102 is not in the cart, so it would be a 31st kind and is refused with a warning.
		tap(goods(list, 102), true);
		assertEquals("您购物车中商品种类已达最大值", dialogMessage());
		// Goods 101 is already in the cart, so the total rises to 31 without adding a kind.
		tap(goods(list, 101), true);
		assertEquals("31", text(grid.get(), R.id.badge));
		tap(goods(list, 103), false);
		ShopItemDetailController detail = next(grid.get(), ShopItemDetailController.class).get();
		// Closes the grid's warning before the detail screen tries to add a new kind (103).
		latestDialog().dismiss();
		click(detail, R.id.addto_cart_button);
		assertEquals("您购物车中商品种类已达最大值", dialogMessage());
		assertEquals(30, ShopCartController.getItemTypeCount());
		assertEquals(31, ShopCartController.getTotalCount());
	}

	@Test
	public void cart() throws Exception {
		openHomeWithShop("春熙路店");
		ActivityController<ShopSearchAndExhibitionController> grid = openFruit(home);
		// Adds 101 and 102 once each. The later totals imply 102 costs 15.0, since 9.9 + 15.0 =
		// 24.9, which is below the 49.0 free-carriage threshold, so carriage costs 5.0.
		tap(goods(grid.get().findViewById(R.id.shopitems_view), 101), true);
		tap(goods(grid.get().findViewById(R.id.shopitems_view), 102), true);
		back(grid, homeController);
		ActivityController<ShopCartController> cartController = openCart();
		grid.destroy();
		ShopCartController cart = cartController.get();
		// Waits for the second row's image so that both rows are bound before their texts are
		// read.
		waitUntil(() -> ((ImageView) row(cart, 1).findViewById(R.id.item_imageview)).getDrawable() != null);
		assertEquals("烟台苹果", text(row(cart, 0), R.id.name_textview));
		assertEquals("1", text(row(cart, 0), R.id.count_field));
		assertEquals("￥9.9", text(row(cart, 0), R.id.item_totalprice));
		assertEquals("进口青苹果", text(row(cart, 1), R.id.name_textview));
		assertEquals("￥24.9", text(cart, R.id.incart_item_totalprice));
		assertEquals("￥5.0", text(cart, R.id.carrige_price));
		assertEquals("(购物满49.0元免运费)", text(cart, R.id.carriage_note));

		row(cart, 0).findViewById(R.id.count_field).performClick();
		// Chooser item 4 picks count 5, because item indexes start at count 1. Then 5 × 9.9 = 49.5
		// and 49.5 + 15.0 = 64.5, which reaches 49.0, so carriage becomes free and the note is
		// hidden.
		shadowOf(latestDialog()).clickOnItem(4);
		waitUntil(() -> "5".equals(text(row(cart, 0), R.id.count_field)));
		assertEquals("￥49.5", text(row(cart, 0), R.id.item_totalprice));
		assertEquals("￥64.5", text(cart, R.id.incart_item_totalprice));
		assertEquals("免运费", text(cart, R.id.carrige_price));
		assertEquals(View.INVISIBLE, cart.findViewById(R.id.carriage_note).getVisibility());

		// The right navigation button turns on edit mode, which shows the delete buttons; the
		// second tap below turns it off again.
		click(cart, R.id.navigation_right_button);
		waitUntil(() -> row(cart, 1).findViewById(R.id.delete_button).getVisibility() == View.VISIBLE);
		// Deleting 102 leaves only 101's 49.5.
		row(cart, 1).findViewById(R.id.delete_button).performClick();
		waitUntil(() -> ((ListView) cart.findViewById(R.id.shopitems_view)).getChildCount() == 1);
		assertEquals("￥49.5", text(cart, R.id.incart_item_totalprice));
		click(cart, R.id.navigation_right_button);

		row(cart, 0).performClick();
		ActivityController<ShopItemDetailController> detail = next(cart, ShopItemDetailController.class);
		assertEquals("烟台苹果", text(detail.get(), R.id.name_textview));
		// Opens goods 105 from the similar row. The right button on that second detail finishes
		// both detail screens, as the next assertion checks.
		tap(goods(detail.get().findViewById(R.id.alikeitems_linearview), 105), false);
		ShopItemDetailController similar = next(detail.get(), ShopItemDetailController.class).get();
		click(similar, R.id.navigation_right_button);
		assertTrue(similar.isFinishing() && detail.get().isFinishing());
		click(detail.get(), R.id.navigation_right_button);
		assertTrue(detail.get().isFinishing());
		cartController.pause().resume();

		// Not yet logged in, so this first checkout opens the login screen. login() logs in and
		// resumes the cart, and the second checkout opens the order screen.
		checkout(cart);
		ItemDetailTest.login(cartController);
		checkout(cart);
		PlaceOrderController order = next(cart, PlaceOrderController.class).get();
		ViewGroup items = order.findViewById(R.id.items_linearview);
		assertEquals(1, items.getChildCount());
		assertEquals("x 5", ((TextView) items.getChildAt(0).findViewById(R.id.count)).getText().toString());
		assertEquals("￥49.5", text(order, R.id.total_price));
	}

	@Test
	public void stockRefreshWarns() throws Exception {
		// Seeds 101×1, 105×1 and 108×20, so the badge shows 1 + 1 + 20 = 22.
		rememberCart(101, 1, 105, 1, 108, 20);
		openHomeWithShop("春熙路店");
		assertEquals("22", text(home, R.id.badge));
		ShopCartController cart = openCart().get();
		waitUntil(() -> "进口蓝莓库存不足，已调整您的购买数量，请核对".equals(dialogMessage()));
		// Builds a view that carries only id 108 and uses it as the key for findCartItem.
		GoodsItemView key = new GoodsItemView(cart);
		key.setID(108);
		GoodsItemView blueberry = ShopCartController.findCartItem(key);
		// The stock check clamped the count down to the available stock, which lies between 1 and
		// 19.
		assertTrue(blueberry.getStock() > 0 && blueberry.getStock() < 20);
		assertEquals(blueberry.getStock(), blueberry.getCount());
		waitUntil(() -> "砂糖橘".equals(text(row(cart, 1), R.id.name_textview)));
		// Row 1 holds 105, shown with the sold-out icon.
		assertEquals(View.VISIBLE, row(cart, 1).findViewById(R.id.soldout_icon).getVisibility());
		waitUntil(() -> ((ImageView) row(cart, 2).findViewById(R.id.item_imageview)).getDrawable() != null);
		assertEquals(String.valueOf(blueberry.getStock()), text(row(cart, 2), R.id.count_field));
		// Expected total = 9.9 + 29 × stock, with each step rounded to a tenth; 105 adds nothing.
		// For example, stock 5 gives 145.0 + 9.9 = 154.9.
		assertEquals("￥" + LoginSessionManager.roundToTenth(9.9f + LoginSessionManager.roundToTenth(29f * blueberry.getStock())), text(cart, R.id.incart_item_totalprice));
	}
}
