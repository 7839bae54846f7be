/*
 * Checks that logging in validates the form, rejects a wrong password, then loads the account's
 * saved cart, favorites, pay type, search history and addresses, and that a later screen restores
 * the session by itself. saveFile plants the per-account files first, each named with USER as its
 * prefix. openLogin and submit take a test or a screen as a parameter so other tests can reuse
 * them; openLogin needs home to be open and nobody to be logged in.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dralanor.huipinyouxuan.address.AddressController;
import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.myshop.MyShopController;
import com.dralanor.huipinyouxuan.myshop.favorite.FavoriteController;
import com.dralanor.huipinyouxuan.placeorder.ChoosePayTypeController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;
import com.zentelin.AppUtils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {
	/**
	 * The login phone, which the server accepts with the tests' password, and the prefix of the
	 * account's data files.
	 */
	static final String USER = "13800000000";

	/** Files a user's earlier run left: count, then each entry's values. */
	static void saveFile(String name, Object... values) throws Exception {
		// Strings are written with writeUTF and Integers with writeInt, in argument order, so the
		// caller spells out the file layout; any other argument type fails the Integer cast. For
		// example, 1, 101, 2, name, 3 writes one cart entry for id 101 with a count of 2.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(AppUtils.getBasePath() + name));
		for (Object v : values) {
			if (v instanceof String) {
				out.writeUTF((String) v);
			} else {
				out.writeInt((Integer) v);
			}
		}
		out.close();
	}

	/** The my-shop tab while logged out opens the login screen. */
	static LoginController openLogin(AppTestBase test) {
		// While someone is logged in, the same tab opens my shop instead.
		click(test.home, R.id.login_myshop_tab);
		return next(test.home, LoginController.class).get();
	}

	static void submit(LoginController login, String phone, String password) {
		((EditText) login.findViewById(R.id.phonenumber)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login, R.id.login);
	}

	@Test
	public void logsInAndLoadsTheUsersData() throws Exception {
		openHome();
		saveFile(USER + "InCartShopItems", 1, 101, 2, "烟台苹果", 3);
		saveFile(USER + "FavoriteItems", 1, 104, "收藏的", 1);
		saveFile(USER + "SelectedPayType", 1);
		saveFile(USER + "SearchHistory", 1, "登录前的搜索");
		LoginController login = openLogin(this);

		// A ten-digit phone is refused at once, without a server round trip, so its dialog is
		// checked directly; the wrong password needs the server's answer, so the test waits for
		// it.
		submit(login, "1380000000", "123456");
		assertEquals("请正确填写电话号码", dialogMessage());
		submit(login, USER, "");
		assertEquals("密码不能为空", dialogMessage());
		submit(login, USER, "654321");
		waitUntil(() -> "密码或账号输入错误".equals(dialogMessage()));
		assertTrue(!LoginSessionManager.getInstance().isLoggedIn() && !login.isFinishing());

		submit(login, USER, "123456");
		waitUntil(() -> "登录成功".equals(lastToast()));
		assertTrue(login.isFinishing() && LoginSessionManager.getInstance().isLoggedIn());
		assertEquals(MyShopController.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(USER, AppState.loggedInUser);
		assertEquals(2, ShopCartController.getTotalCount());
		assertEquals("2", text(home, R.id.badge));
		assertEquals(1, FavoriteController.getFavoriteCount());
		assertEquals(1, ChoosePayTypeController.getSelectedPayType());
		Field history = ShopSearchAndExhibitionController.class.getDeclaredField("searchHistory");
		history.setAccessible(true);
		assertEquals(List.of("登录前的搜索"), history.get(null));
		waitUntil(() -> AddressController.store.addresses.size() == 1);
		assertEquals(1, AddressController.store.addresses.get(0).id);

		// Clearing the in-memory user and cart, then starting another screen, shows the saved
		// session logging back in and reloading the two cart items.
		AppState.loggedInUser = null;
		ShopCartController.clearCart();
		FavoriteController.clearFavorites();
		ShopRecommendationAndCategoryController again = Robolectric.buildActivity(ShopRecommendationAndCategoryController.class).setup().get();
		waitUntil(() -> LoginSessionManager.getInstance().isLoggedIn());
		assertEquals(USER, AppState.loggedInUser);
		assertEquals(2, ShopCartController.getTotalCount());
		assertTrue(!again.isFinishing());
	}
}
