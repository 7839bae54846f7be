/*
 * Logs in through the LoginTest helpers and checks the my-shop screen: logout with a cart
 * confirmation, the remembered phone on the next login, and sending a message. press clicks a
 * button of the newest dialog, then drains the main looper so the work the click posts has run
 * before the next assertion. cartFileIds reads a cart file back field by field, in the order
 * saveFile writes the fields.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.myshop.MyShopController;
import com.dralanor.huipinyouxuan.myshop.UserMessageController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;
import com.zentelin.AppUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MyShopTest extends AppTestBase {
	static void press(int button) {
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MyShopController openMyShop() {
		// Needs home to be open already, which is why each test calls openHome or openHomeWithShop
		// first.
		LoginController login = LoginTest.openLogin(this);
		LoginTest.submit(login, LoginTest.USER, "123456");
		waitUntil(() -> login.isFinishing());
		MyShopController myShop = next(login, MyShopController.class).get();
		assertEquals("账号 " + LoginTest.USER, text(myShop, R.id.account));
		return myShop;
	}

	@Test
	public void logoutAsksFirstWhenTheCartHasGoods() throws Exception {
		// An unprefixed name is the visitor's cart: one entry, id 101, count 1, so the total below
		// is 1.
		LoginTest.saveFile("InCartShopItems", 1, 101, 1, "烟台苹果", 3);
		openHomeWithShop("春熙路店");
		assertEquals(1, ShopCartController.getTotalCount());
		MyShopController myShop = openMyShop();

		click(myShop, R.id.logout);
		assertEquals("退出将清空购物车中的物品，继续吗？", dialogMessage());
		// The negative button dismisses the dialog and keeps the session; the neutral button, used
		// next, logs out and empties the cart.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(LoginSessionManager.getInstance().isLoggedIn());
		assertFalse(myShop.isFinishing());

		click(myShop, R.id.logout);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(LoginSessionManager.getInstance().isLoggedIn());
		assertTrue(myShop.isFinishing());
		assertEquals(0, ShopCartController.getTotalCount());

		homeController.pause().resume();
		click(home, R.id.login_myshop_tab);
		LoginController login = next(home, LoginController.class).get();
		// The login screen refills the last phone but leaves the password empty.
		assertEquals(LoginTest.USER, text(login, R.id.phonenumber));
		assertEquals("", text(login, R.id.password));
		LoginTest.submit(login, LoginTest.USER, "123456");
		waitUntil(() -> login.isFinishing());
		MyShopController again = next(login, MyShopController.class).get();
		// With the cart now empty, no dialog is raised, so the newest dialog stays the one
		// captured here and logout finishes at once.
		AlertDialog asked = latestDialog();
		click(again, R.id.logout);
		assertTrue(asked == latestDialog() && again.isFinishing());
		assertFalse(LoginSessionManager.getInstance().isLoggedIn());

		// A visitor's cart goes to the visitor's own file, not the account's.
		homeController.pause().resume();
		ShopSearchAndExhibitionController grid = ItemDetailTest.openFruit(home).get();
		ItemDetailTest.tap(ItemDetailTest.goods(grid.findViewById(R.id.shopitems_view), 103), true);
		assertEquals(Arrays.asList(103), cartFileIds("InCartShopItems"));
		assertEquals(Arrays.asList(), cartFileIds(LoginTest.USER + "InCartShopItems"));
	}

	/** The goods ids in a cart file, as the cart saves them: count, then id, count, name, images. */
	private static List<Integer> cartFileIds(String name) throws Exception {
		// DataInputStream has no field markers, so the id is read and the count, name and images
		// are skipped in write order. The loop stops after the stored count, so a count of 0
		// yields an empty list, and the file planted in the logout test yields [101].
		DataInputStream in = new DataInputStream(new FileInputStream(AppUtils.getBasePath() + name));
		List<Integer> ids = new ArrayList<>();
		int kinds = in.readInt();
		while (ids.size() < kinds) {
			ids.add(in.readInt());
			in.readInt();
			in.readUTF();
			in.readInt();
		}
		in.close();
		return ids;
	}

	@Test
	public void leavesAMessage() throws Exception {
		openHome();
		MyShopController myShop = openMyShop();
		// An empty message gets the failure dialog and the screen stays open; a real message gets
		// the thank-you dialog and the screen closes.
		click(myShop, R.id.leave_message);
		ActivityController<UserMessageController> message = next(myShop, UserMessageController.class);
		((EditText) message.get().findViewById(R.id.leave_message)).setText("");
		click(message.get(), R.id.submit);
		waitUntil(() -> "提交失败，请换个时间再试".equals(dialogMessage()));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(message.get().isFinishing());
		((EditText) message.get().findViewById(R.id.leave_message)).setText("送货很快，谢谢");
		click(message.get(), R.id.submit);
		waitUntil(() -> "提交成功，感谢你的反馈".equals(dialogMessage()));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(message.get().isFinishing());
	}
}
