/*
 * Robolectric tests of the shop search page: typed text fills a hint list, and Enter or a tapped
 * hint runs a search whose goods fill the results view. Each search is also saved to a history
 * list, which the page shows when the box is empty and which savedHistory reads back from disk.
 * openSearch keeps the page's ActivityController in searchPage so a test can pause and resume the
 * page after visiting the cart. The second test checks that a logged-in user gets a history file
 * of its own from AppUtils.getSubFile, separate from the anonymous one.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;
import com.zentelin.AppUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SearchTest extends AppTestBase {
	/**
	 * Runs every way of starting a search in one page session: a typed keyword with Enter, a
	 * tapped hint, a tapped history entry, then cancelling typed text, clearing the history and a
	 * search with no match.
	 */
	@Test
	public void typedHintAndHistorySearchesClearAndCancel() throws Exception {
		openHomeWithShop("春熙路店");
		ShopSearchAndExhibitionController page = openSearch();
		EditText box = (EditText) page.findViewById(R.id.navigation_search_view);
		// A new page shows the search box and the history block, and keeps the results view hidden
		// until a search runs.
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.searchhistory_layout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.exhibition_view).getVisibility());

		box.setText("苹果");
		// Typing refreshes the hint list with item names that contain the text, read here from row
		// 0.
		assertEquals(List.of("烟台苹果", "进口青苹果", "苹果汁"), rows(page, R.id.searchhint_view, 0));
		assertEquals(View.VISIBLE, page.findViewById(R.id.searchhint_view).getVisibility());
		// After Enter the keyword is the only entry on file, so there were no earlier entries.
		search(page, "苹果", List.of(101, 102, 112));
		assertEquals(List.of("苹果"), savedHistory(AppUtils.getFile("SearchHistory")));

		box.setText("橙");
		assertEquals(List.of("赣南脐橙", "鲜榨橙汁"), rows(page, R.id.searchhint_view, 0));
		// A tapped hint searches for the whole hint name, so only item 104 comes back rather than
		// every match for 橙.
		tapRow(page, R.id.searchhint_view, 0);
		waitForResults(page, List.of(104));

		box.setText("");
		assertEquals(View.VISIBLE, page.findViewById(R.id.searchhistory_layout).getVisibility());
		// History rows are read from position 1, so position 0 is not compared, and the newer
		// keyword comes first.
		assertEquals(List.of("赣南脐橙", "苹果"), rows(page, R.id.searchhistory_view, 1));
		// Because of that offset, adapter position 2 is the second entry, 苹果; tapping it puts the
		// keyword back in the box and searches again.
		tapRow(page, R.id.searchhistory_view, 2);
		assertEquals("苹果", box.getText().toString());
		waitForResults(page, List.of(101, 102, 112));
		// Adding item 101 from the results makes the page's badge read 1, which the cancel step
		// below checks again after the cart is emptied.
		ItemDetailTest.tap(ItemDetailTest.goods(page.findViewById(R.id.shopitems_view), 101), true);
		assertEquals("1", ((TextView) page.findViewById(R.id.badge)).getText().toString());
		click(page, R.id.navigation_right_button);
		ShopCartController cart = next(page, ShopCartController.class).get();
		// The test presses the cart's right button only after stock is checked, then waits for the
		// first row's delete button to show before clicking it, which leaves the cart empty.
		waitUntil(cart::isStockChecked);
		click(cart, R.id.navigation_right_button);
		View row = ((ListView) cart.findViewById(R.id.shopitems_view)).getChildAt(0);
		waitUntil(() -> row.findViewById(R.id.delete_button).getVisibility() == View.VISIBLE);
		row.findViewById(R.id.delete_button).performClick();
		click(cart, R.id.navigation_left_button);
		searchPage.pause().resume();
		finishReplies();

		box.setText("香梨");
		// While text is typed the results are hidden, and the right button brings back the last
		// results (101, 102, 112) instead of opening the cart or searching for 香梨.
		assertEquals(View.GONE, page.findViewById(R.id.exhibition_view).getVisibility());
		click(page, R.id.navigation_right_button);
		assertEquals(View.VISIBLE, page.findViewById(R.id.exhibition_view).getVisibility());
		assertEquals(List.of(101, 102, 112), BrowseTest.ids(BrowseTest.cells(page)));
		assertNotEquals(View.VISIBLE, page.findViewById(R.id.badge).getVisibility());

		box.setText("");
		// Clearing all history empties both the list and the file, whose stored count is then 0.
		click(page, R.id.delete_all_history_button);
		assertEquals(List.of(), rows(page, R.id.searchhistory_view, 1));
		assertEquals(List.of(), savedHistory(AppUtils.getFile("SearchHistory")));
		finishReplies();
		box.setText("榴莲");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A keyword with no match leaves one placeholder row in the results list.
		waitUntil(() -> rows(page, R.id.shopitems_view, 0).equals(List.of("没有搜索结果")));
		click(page, R.id.navigation_left_button);
		assertTrue(page.isFinishing());
	}

	/**
	 * An anonymous search and a logged-in search must go to different history files.
	 */
	@Test
	public void historyIsKeptPerUser() throws Exception {
		openHomeWithShop("春熙路店");
		ShopSearchAndExhibitionController page = openSearch();
		search(page, "绿茶", List.of(114));
		click(page, R.id.navigation_left_button);
		homeController.pause().resume();
		click(home, R.id.login_myshop_tab);
		LoginController login = next(home, LoginController.class).get();
		((EditText) login.findViewById(R.id.phonenumber)).setText("13800000000");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		click(login, R.id.login);
		waitUntil(login::isFinishing);
		homeController.pause().resume();
		page = openSearch();
		// The logged-in user starts with an empty list even though 绿茶 was just searched
		// anonymously.
		assertEquals(List.of(), rows(page, R.id.searchhistory_view, 1));
		search(page, "乌龙茶", List.of(113));
		assertEquals(List.of("乌龙茶"), savedHistory(AppUtils.getSubFile("13800000000", "SearchHistory")));
		assertEquals(List.of("绿茶"), savedHistory(AppUtils.getFile("SearchHistory")));
	}

	/**
	 * Searches as a user would, by typing the keyword and sending Enter as a key-down event, then
	 * waits for exactly the given goods ids.
	 */
	private static void search(ShopSearchAndExhibitionController page, String keyword, List<Integer> ids) {
		EditText box = (EditText) page.findViewById(R.id.navigation_search_view);
		box.setText(keyword);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitForResults(page, ids);
	}

	/**
	 * Controller of the most recently opened search page; the first test uses it to pause and
	 * resume that page.
	 */
	private ActivityController<ShopSearchAndExhibitionController> searchPage;

	/**
	 * Returns only once the search box has focus, so text set afterwards reaches a ready page.
	 */
	private ShopSearchAndExhibitionController openSearch() {
		click(home, R.id.search_button);
		searchPage = next(home, ShopSearchAndExhibitionController.class);
		ShopSearchAndExhibitionController page = searchPage.get();
		waitUntil(() -> page.findViewById(R.id.navigation_search_view).isFocused());
		return page;
	}

	private static void waitForResults(ShopSearchAndExhibitionController page, List<Integer> ids) {
		BrowseTest.waitForGoods(page, ids);
		assertEquals(View.VISIBLE, page.findViewById(R.id.exhibition_view).getVisibility());
	}

	/**
	 * Collects row text from position from onward; each row is built with getView and no recycled
	 * view, so rows that are off screen count too, and a row that is not a TextView gives an empty
	 * string.
	 */
	private static List<String> rows(ShopSearchAndExhibitionController page, int id, int from) {
		ListView list = (ListView) page.findViewById(id);
		List<String> rows = new ArrayList<>();
		for (int i = from; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : "");
		}
		return rows;
	}

	private static void tapRow(ShopSearchAndExhibitionController page, int id, int position) {
		ListView list = (ListView) page.findViewById(id);
		// The position also serves as the row id, and settle(0) runs before the next assertion.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle(0);
	}

	/**
	 * Reads an int count followed by that many strings in the format readUTF expects; a count of 0
	 * or less gives an empty list.
	 */
	private static List<String> savedHistory(File file) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		List<String> entries = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--) {
			entries.add(in.readUTF());
		}
		in.close();
		return entries;
	}
}
