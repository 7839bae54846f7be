/*
 * Tests for the home screen: the hint shown and search bar hidden when no shop is chosen; the
 * banners, categories and tabs for a chosen shop; and the download prompt that one shop's server
 * response triggers.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dralanor.huipinyouxuan.login.LoginController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.zentelin.ImageExhibitionView;

import org.junit.Test;

public class HomeTest extends AppTestBase {
	@Test
	public void withoutShopShowsHintAndNoSearchBar() {
		openHome();
		// Lets startup work run before the visibility checks.
		settle(500);
		assertEquals(View.VISIBLE, home.findViewById(R.id.need_selected_shop_hint_view).getVisibility());
		assertNotEquals(View.VISIBLE, home.findViewById(R.id.search_button_layout).getVisibility());
	}

	@Test
	public void chosenShopShowsServerBannersCategoriesAndTabs() throws Exception {
		openHomeWithShop("春熙路店");
		ViewGroup categories = (ViewGroup) home.findViewById(R.id.category_linearview);
		waitUntil(() -> categories.getChildCount() == 4);
		assertEquals("春熙路店", text(home, R.id.navigation_center_textview));
		assertEquals(View.GONE, home.findViewById(R.id.need_selected_shop_hint_view).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.search_button_layout).getVisibility());
		assertEquals(2, ((ImageExhibitionView) home.findViewById(R.id.recommendation_view)).getPageCount());
		// Expected button counts for category rows 1 to 3. Child 0 of the list is skipped, and
		// each row has an image at child 0 followed by its buttons, so a row with 3 buttons has 4
		// children.
		int[] buttons = {3, 2, 2};
		for (int i = 0; i < 3; i++) {
			ViewGroup category = (ViewGroup) categories.getChildAt(i + 1);
			assertNotNull(((ImageView) category.getChildAt(0)).getDrawable());
			assertEquals(1 + buttons[i], category.getChildCount());
		}
		// This shop raises no dialog, unlike the shop used in the download test.
		assertNull(latestDialog());
		assertNotEquals(View.VISIBLE, home.findViewById(R.id.badge).getVisibility());

		click(home, R.id.cart_tab);
		// getNextStartedActivity removes the intent from the queue, and home is resumed before the
		// next tab is tapped.
		assertEquals(ShopCartController.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		homeController.pause().resume();
		click(home, R.id.login_myshop_tab);
		// Not logged in, so the My Shop tab opens the login screen.
		assertEquals(LoginController.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerAppVersionOffersDownload() throws Exception {
		openHomeWithShop("天府广场店");
		assertEquals("有最新版本，去升级？", dialogMessage());
		// The neutral button accepts the update and starts an ACTION_VIEW intent for the download
		// page.
		latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle(0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://shop-api.example/eshop", intent.getDataString());
	}
}
