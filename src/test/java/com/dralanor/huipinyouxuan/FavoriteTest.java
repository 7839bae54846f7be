/*
 * Tests favouriting goods 105 from its detail screen, then opening, reopening and deleting it from
 * the favourites list under My Shop. icon reads the drawable resource that the favourite button's
 * background was created from. favorite_tag1 marks a favourite and favorite_tag2 does not, as the
 * count checks in the sequence show.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralanor.huipinyouxuan.myshop.MyShopController;
import com.dralanor.huipinyouxuan.myshop.favorite.FavoriteController;
import com.dralanor.huipinyouxuan.shopcategory.ShopItemDetailController;
import com.dralanor.huipinyouxuan.shopcategory.ShopSearchAndExhibitionController;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FavoriteTest extends AppTestBase {
	private static int icon(ShopItemDetailController detail) {
		return shadowOf(detail.findViewById(R.id.add_favorite_button).getBackground()).getCreatedFromResId();
	}

	@Test
	public void favorites() throws Exception {
		openHomeWithShop("春熙路店");
		ActivityController<ShopSearchAndExhibitionController> grid = ItemDetailTest.openFruit(home);
		ItemDetailTest.tap(ItemDetailTest.goods(grid.get().findViewById(R.id.shopitems_view), 105), false);
		ActivityController<ShopItemDetailController> detail = next(grid.get(), ShopItemDetailController.class);
		// The first tap while logged out opens login, and afterwards the icon is still tag2.
		click(detail.get(), R.id.add_favorite_button);
		ItemDetailTest.login(detail);
		assertEquals(R.drawable.favorite_tag2, icon(detail.get()));
		click(detail.get(), R.id.add_favorite_button);
		assertEquals(R.drawable.favorite_tag1, icon(detail.get()));
		click(detail.get(), R.id.add_favorite_button);
		assertEquals(R.drawable.favorite_tag2, icon(detail.get()));
		// After a tag1/tag2 round trip the count is still 0; one more tap makes it 1, matching
		// tag1.
		assertEquals(0, FavoriteController.getFavoriteCount());
		click(detail.get(), R.id.add_favorite_button);
		assertEquals(1, FavoriteController.getFavoriteCount());
		click(detail.get(), R.id.navigation_left_button);
		click(grid.get(), R.id.navigation_left_button);
		// Both screens are closed, and home is resumed by hand before the My Shop tab is used.
		homeController.pause().resume();

		click(home, R.id.login_myshop_tab);
		MyShopController myShop = next(home, MyShopController.class).get();
		click(myShop, R.id.favorite);
		ActivityController<FavoriteController> favorites = next(myShop, FavoriteController.class);
		ListView list = favorites.get().findViewById(R.id.favorite_items_view);
		// Waits for the load to finish and for the single row to exist.
		waitUntil(() -> favorites.get().isLoaded() && list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("砂糖橘", ((TextView) row.findViewById(R.id.name_textview)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.soldout_icon).getVisibility());
		assertNotNull(((ImageView) row.findViewById(R.id.item_imageview)).getDrawable());
		// The delete button stays hidden until edit mode is on.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.delete_button).getVisibility());

		row.performClick();
		ShopItemDetailController again = next(favorites.get(), ShopItemDetailController.class).get();
		assertEquals("砂糖橘", text(again, R.id.name_textview));
		// Reopened from the favourites list, the goods already shows the favourite icon.
		assertEquals(R.drawable.favorite_tag1, icon(again));
		click(again, R.id.navigation_left_button);
		assertTrue(again.isFinishing());
		favorites.pause().resume();
		// Lets pending replies finish before edit mode is used.
		finishReplies();

		// The right navigation button turns on edit mode, which reveals the delete button.
		// Deleting the only row empties both the list and the count.
		click(favorites.get(), R.id.navigation_right_button);
		waitUntil(() -> list.getChildAt(0).findViewById(R.id.delete_button).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.delete_button).performClick();
		waitUntil(() -> list.getChildCount() == 0);
		assertEquals(0, FavoriteController.getFavoriteCount());
	}
}
