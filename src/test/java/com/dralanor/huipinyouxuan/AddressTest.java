/*
 * Robolectric tests of the address book reached from the my-shop screen. They cover adding,
 * validating, editing, deleting and selecting addresses, and show how a shop change clears the
 * selection. Each test logs in, opens the book and drives its forms through the helpers below,
 * which click views, wait on the main looper and pick items from list dialogs. The detail-address
 * cells depend on the chosen zone, so the zone is settled before the cells are filled.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dralanor.huipinyouxuan.address.AddressController;
import com.dralanor.huipinyouxuan.address.NewAddressController;
import com.dralanor.huipinyouxuan.location.LocationShopController;
import com.dralanor.huipinyouxuan.myshop.MyShopController;

import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AddressTest extends AppTestBase {
	/**
	 * Takes one address through add, edit and delete. The new form starts with the home shop as
	 * its zone and the user's number. Choosing zone item 1 rebuilds the detail cells (three cells,
	 * the second reading 号楼). Choosing item 0 again restores 栋, so the picks below use the first
	 * zone's cells.
	 */
	@Test
	public void addressBook() throws Exception {
		openHomeWithShop("春熙路店");
		MyShopController myShop = OrderFormsTest.myShop(this, PlaceOrderTest.USER, "123456");
		ActivityController<AddressController> book = openBook(myShop);
		View first = waitForRow(book.get(), "张三");
		assertTrue(text(first, R.id.address).endsWith("春熙路店 3栋二单元1201室\n张三 13800000000"));

		NewAddressController form = openForm(book, null);
		form.findViewById(R.id.background_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("春熙路店", text(form, R.id.address_zone));
		assertEquals(PlaceOrderTest.USER, text(form, R.id.phonenumber));
		ViewGroup cells = (ViewGroup) form.findViewById(R.id.detail_address);
		click(form, R.id.address_zone);
		assertEquals("请选择送货区域", shadowOf(latestDialog()).getTitle().toString());
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals("天府广场店", text(form, R.id.address_zone));
		assertEquals("号楼", text(cells.getChildAt(1)));
		assertEquals(3, cells.getChildCount());
		click(form, R.id.address_zone);
		shadowOf(latestDialog()).clickOnItem(0);
		assertEquals("栋", text(cells.getChildAt(1)));

		// Item 4 of the first cell and item 2 of the third give 5栋 and 三单元, as the saved row
		// checks below. The room cell is still empty, so the first save is refused.
		pick(cells.getChildAt(0), 4);
		pick(cells.getChildAt(2), 2);
		click(form, R.id.save);
		assertEquals("请完整填写收货地址", dialogMessage());
		((EditText) cells.getChildAt(3)).setText("502室");
		((EditText) form.findViewById(R.id.receiver_name)).setText("李四");
		((EditText) form.findViewById(R.id.phonenumber)).setText("1390000000");
		// A 10-digit phone number is refused with the same message. The 11-digit number below is
		// accepted.
		click(form, R.id.save);
		assertEquals("请完整填写收货地址", dialogMessage());
		((EditText) form.findViewById(R.id.phonenumber)).setText("13900000000");
		save(book, form, R.id.save);
		View added = waitForRow(book.get(), "李四");
		assertTrue(text(added, R.id.address).endsWith("春熙路店 5栋三单元502室\n李四 13900000000"));

		form = openForm(book, added);
		assertEquals("李四", text(form, R.id.receiver_name));
		assertEquals("三单元", text(((ViewGroup) form.findViewById(R.id.detail_address)).getChildAt(2)));
		((EditText) form.findViewById(R.id.receiver_name)).setText("李五");
		save(book, form, R.id.save);
		View edited = waitForRow(book.get(), "李五");
		// The edit replaced the row's contents: no view in the list has the old name as its whole
		// text.
		assertNull(findByText(book.get().findViewById(R.id.address), "李四"));

		form = openForm(book, edited);
		// The delete button also ends the form, so save serves for it too. The row counts as gone
		// once the list text no longer contains the name.
		save(book, form, R.id.delete);
		waitUntil(() -> !PlaceOrderTest.text(book.get().findViewById(R.id.address)).contains("李五"));

		tick(book, "张三");
		assertEquals("张三", AddressController.getSelectedAddress().receiverName);
	}

	/**
	 * Selects 张三 in one shop, then chooses another shop on the map, which clears the selection
	 * (index -1). The same address now lies outside the new shop's zone, so ticking it shows a
	 * dialog, leaves the box unchecked and keeps the book open.
	 */
	@Test
	public void outOfZoneAndShopChange() throws Exception {
		openHomeWithShop("春熙路店");
		MyShopController myShop = OrderFormsTest.myShop(this, PlaceOrderTest.USER, "123456");
		ActivityController<AddressController> book = openBook(myShop);
		tick(book, "张三");
		assertEquals("张三", AddressController.getSelectedAddress().receiverName);

		homeController.pause().resume();
		LocationShopController map = chooseShop("天府广场店", false).get();
		waitUntil(() -> map.isFinishing());
		assertEquals(-1, AddressController.getSelectedIndex());
		homeController.pause().resume();
		click(home, R.id.login_myshop_tab);
		ActivityController<AddressController> again = openBook(next(home, MyShopController.class).get());
		CheckBox tick = waitForRow(again.get(), "张三").findViewById(R.id.checkbox);
		assertFalse(tick.isChecked());
		tick.performClick();
		assertEquals("该地址不在配送范围内，请重新选择，或点击右上角按钮添加新收货地址", dialogMessage());
		assertFalse(tick.isChecked());
		assertFalse(again.get().isFinishing());
	}

	/**
	 * Clicks the addresses entry and builds the screen that click started.
	 */
	private static ActivityController<AddressController> openBook(MyShopController myShop) {
		click(myShop, R.id.addresses);
		return next(myShop, AddressController.class);
	}

	/** The row's form to edit it, or with no row the add button's empty one. */
	static NewAddressController openForm(ActivityController<AddressController> book, View row) {
		if (row != null) {
			row.performClick();
		} else {
			click(book.get(), R.id.navigation_right_button);
		}
		return next(book.get(), NewAddressController.class).get();
	}

	/**
	 * Clicks a form button that ends the form and waits for the form to finish. It then pauses and
	 * resumes the book, so the book's resume handling runs as when the user comes back to it.
	 */
	static void save(ActivityController<AddressController> book, NewAddressController form, int button) {
		click(form, button);
		waitUntil(() -> form.isFinishing());
		book.pause().resume();
	}

	/**
	 * Ticking closes the book through a timer. The threads are snapshotted before the click, and
	 * the wait lasts until the timer threads started since then have ended, which keeps them out
	 * of later tests.
	 */
	static void tick(ActivityController<AddressController> book, String words) {
		View box = waitForRow(book.get(), words).findViewById(R.id.checkbox);
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		box.performClick();
		waitUntil(() -> book.get().isFinishing());
		waitForNewTimersToEnd(threads);
	}

	static View waitForRow(AddressController book, String words) {
		ViewGroup list = (ViewGroup) book.findViewById(R.id.address);
		// A one-slot array lets the lambda hand back the match. The first child whose text
		// contains words wins, and waitUntil fails at its deadline if no such child appears.
		View[] row = new View[1];
		waitUntil(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (PlaceOrderTest.text(list.getChildAt(i)).contains(words)) {
					row[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	/**
	 * Clicking a cell opens a list dialog. item is a zero-based index into its entries.
	 */
	private static void pick(View cell, int item) {
		cell.performClick();
		shadowOf(latestDialog()).clickOnItem(item);
	}

	private static String text(View view, int id) {
		return text(view.findViewById(id));
	}

	/**
	 * Throws ClassCastException when the view is not a TextView.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
