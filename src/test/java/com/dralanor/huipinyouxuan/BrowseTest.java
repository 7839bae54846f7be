/*
 * Robolectric tests of browsing goods from the home screen: category pages with their subcategory
 * and sort spinners, paging, quick add to cart, the banner's exhibition page, and stock refresh.
 * Each test opens home with a shop, taps into a page and compares the goods cells' ids, in order,
 * with the stub server's data. The static helpers are shared with other tests. openCategory and
 * waitForGoods wait for the page to render, and cells rebuilds every list row through the adapter
 * to read its goods views.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;
import com.zentelin.ImageExhibitionView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class BrowseTest extends AppTestBase {
	/**
	 * Category 0's image opens 水果 with six goods. The first cell shows a struck-through original
	 * price and the discount price. Child 6 is hidden on the first cell but shown on the fifth.
	 */
	@Test
	public void categoryShowsSubCategoriesSortsPagesAndAddsToCart() throws Exception {
		openHomeWithShop("春熙路店");
		ShopSearchAndExhibitionController page = openCategory(this, 0, 0);
		waitForGoods(page, List.of(101, 102, 103, 104, 105, 106));
		assertEquals("水果", text(page, R.id.navigation_center_textview));
		Spinner subs = (Spinner) page.findViewById(R.id.subcategory_spinner);
		assertEquals(List.of("全部子类", "苹果梨", "柑橘", "浆果"), rows(subs));
		List<GoodsItemView> cells = cells(page);
		GoodsItemView apple = cells.get(0);
		assertEquals("烟台苹果", ((TextView) apple.getChildAt(1)).getText().toString());
		assertEquals("￥12.8", apple.oriPriceView.getText().toString());
		assertTrue((apple.oriPriceView.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("￥9.9", apple.discountPriceView.getText().toString());
		assertEquals(View.INVISIBLE, apple.getChildAt(6).getVisibility());
		assertEquals(View.VISIBLE, cells.get(4).getChildAt(6).getVisibility());

		ListView list = (ListView) page.findViewById(R.id.shopitems_view);
		// Scrolling to the last row loads the next page, bringing the list to eight goods. A
		// second scroll leaves four rows, so no further page arrived.
		scrollToEnd(list);
		waitForGoods(page, List.of(101, 102, 103, 104, 105, 106, 107, 108));
		scrollToEnd(list);
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(page.isPageRendered());

		((Spinner) page.findViewById(R.id.sorttype_spinner)).setSelection(2);
		// Sort entry 2 reloads from the first page in a new order, giving six goods again.
		waitForGoods(page, List.of(106, 103, 105, 101, 102, 104));

		// Each tap on + adds one, so two taps give a total and badge of 2. The home badge shows
		// the same number after going back.
		findByText(cells(page).get(0), "+").performClick();
		findByText(cells(page).get(0), "+").performClick();
		assertEquals(2, ShopCartController.getTotalCount());
		assertEquals("2", text(page, R.id.badge));
		click(page, R.id.navigation_left_button);
		assertTrue(page.isFinishing());
		homeController.pause().resume();
		assertEquals("2", text(home, R.id.badge));
		assertEquals(View.VISIBLE, home.findViewById(R.id.badge).getVisibility());
	}

	/**
	 * Child 2 of the category opens with subcategory 2 already selected, and choosing 3 filters
	 * again. Child 3 from home gives goods spread over several subcategories.
	 */
	@Test
	public void subCategoryAndKeywordButtonsFilterGoods() throws Exception {
		openHomeWithShop("春熙路店");
		ShopSearchAndExhibitionController page = openCategory(this, 0, 2);
		waitForGoods(page, List.of(104, 105, 106));
		Spinner subs = (Spinner) page.findViewById(R.id.subcategory_spinner);
		assertEquals(2, subs.getSelectedItemPosition());
		subs.setSelection(3);
		waitForGoods(page, List.of(107, 108));
		click(page, R.id.navigation_left_button);
		homeController.pause().resume();
		waitForGoods(openCategory(this, 0, 3), List.of(102, 106, 108));
	}

	@Test
	public void bannerOpensExhibitionWithItsHeadImage() throws Exception {
		openHomeWithShop("春熙路店");
		ImageExhibitionView banner = (ImageExhibitionView) home.findViewById(R.id.recommendation_view);
		// The banner has two pages once loaded. The shown page is tapped, and the page it opens
		// uses that same bitmap as its head image, with the subcategory and sort bar gone.
		waitUntil(() -> banner.getPageCount() == 2);
		ImageView shown = shownPage(banner);
		shown.performClick();
		ShopSearchAndExhibitionController page = next(home, ShopSearchAndExhibitionController.class).get();
		assertEquals("新鲜水果节", text(page, R.id.navigation_center_textview));
		ImageView head = (ImageView) page.findViewById(R.id.headimage_view);
		assertEquals(View.VISIBLE, head.getVisibility());
		assertEquals(((BitmapDrawable) shown.getDrawable()).getBitmap(), ((BitmapDrawable) head.getDrawable()).getBitmap());
		assertEquals(View.GONE, page.findViewById(R.id.subcategory_sorttype_bar).getVisibility());
		waitForGoods(page, List.of(101, 103, 104, 107));
	}

	@Test
	public void stockIsRefreshedOnReturn() throws Exception {
		openHomeWithShop("春熙路店");
		((ViewGroup) ((ViewGroup) home.findViewById(R.id.category_linearview)).getChildAt(1)).getChildAt(0).performClick();
		ActivityController<ShopSearchAndExhibitionController> page = next(home, ShopSearchAndExhibitionController.class);
		waitForGoods(page.get(), List.of(101, 102, 103, 104, 105, 106));
		GoodsItemView pear = cells(page.get()).get(2);
		int stock = pear.getStock();
		// Sends an order straight to the stub server, bypassing the screens. After the page is
		// paused and resumed, the pear's stock must drop by one, showing the page reloads stock on
		// resume.
		PlaceOrderTest.ask("0", "24", "41", "春熙路店", "45", "13800000000", "51", "1", "52", "0", "39", "1", "53", "103 1 8.5");
		page.pause().resume();
		waitUntil(() -> pear.getStock() == stock - 1);
	}

	/**
	 * Puts the first goods of category 0 into the cart and returns to home, resuming it so its
	 * badge updates.
	 */
	static void addFirstGoodsToCart(AppTestBase test) {
		ShopSearchAndExhibitionController page = openCategory(test, 0, 0);
		findByText(cells(page).get(0), "+").performClick();
		click(page, R.id.navigation_left_button);
		test.homeController.pause().resume();
	}

	/** Taps a home category's image (child 0) or one of its buttons (child 1…) and waits for the first goods. */
	static ShopSearchAndExhibitionController openCategory(AppTestBase test, int category, int child) {
		ViewGroup categories = (ViewGroup) test.home.findViewById(R.id.category_linearview);
		// Category i sits at child i+1 of the list, so the wait is for that child to exist.
		waitUntil(() -> categories.getChildCount() > category + 1);
		((ViewGroup) categories.getChildAt(category + 1)).getChildAt(child).performClick();
		ShopSearchAndExhibitionController page = next(test.home, ShopSearchAndExhibitionController.class).get();
		waitUntil(() -> page.isPageRendered() && cells(page).size() > 0);
		return page;
	}

	static void waitForGoods(ShopSearchAndExhibitionController page, List<Integer> ids) {
		// The whole ordered id list must match, so extra, missing or reordered goods keep it
		// waiting until waitUntil fails.
		waitUntil(() -> page.isPageRendered() && ids.equals(ids(cells(page))));
	}

	static List<GoodsItemView> cells(ShopSearchAndExhibitionController page) {
		ListView list = (ListView) page.findViewById(R.id.shopitems_view);
		List<GoodsItemView> cells = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds fresh views rather than returning the ones on
			// screen. Clicks on them still reach the cart, as the tests above rely on.
			View row = list.getAdapter().getView(i, null, list);
			for (int j = 0; row instanceof ViewGroup && j < ((ViewGroup) row).getChildCount(); j++) {
				cells.add((GoodsItemView) ((ViewGroup) row).getChildAt(j));
			}
		}
		return cells;
	}

	static List<Integer> ids(List<GoodsItemView> cells) {
		List<Integer> ids = new ArrayList<>();
		for (GoodsItemView cell : cells) {
			ids.add(cell.getID());
		}
		return ids;
	}

	private static List<String> rows(Spinner spinner) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Each entry is read through the adapter's getView, and the result must be a TextView.
			rows.add(((TextView) spinner.getAdapter().getView(i, new View(spinner.getContext()), spinner)).getText().toString());
		}
		return rows;
	}

	private static void scrollToEnd(ListView list) {
		// Selects the last row, then idles the looper for 300 ms so a next-page request can be
		// sent and answered.
		list.setSelection(list.getAdapter().getCount() - 1);
		settle(300);
	}

	private static ImageView shownPage(ImageExhibitionView banner) {
		ViewGroup pager = (ViewGroup) banner.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shown page is the child whose left edge equals the pager's scroll offset.
			// Returns null if the pager rests between pages.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ImageView) pager.getChildAt(i);
			}
		}
		return null;
	}
}
