/*
 * Tests for choosing a delivery shop on the map screen. They check the markers and overlays,
 * ticking to confirm a shop, how the choice is saved to AppState and to a file, the confirmation
 * that clears the cart when the shop changes while goods are in it, an empty map far from any
 * shop, and the buttons that recentre the map. chooseShop, setPosition and the timer helpers come
 * from AppTestBase.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.dralanor.huipinyouxuan.location.LocationShopController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;
import com.zentelin.AppUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChooseShopTest extends AppTestBase {
	@Test
	public void tickChoosesShopAndHomeLoadsIt() throws Exception {
		openHome();
		// A snapshot of the threads taken before choosing, so that waitForNewTimersToEnd waits
		// only for threads started afterwards.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		LocationShopController map = chooseShop("春熙路店", false).get();
		int markers = 0;
		// Counts only the Marker overlays: 2 of the 4 overlays are markers.
		for (Overlay overlay : map.baiduMap.overlays) {
			markers += overlay instanceof Marker ? 1 : 0;
		}
		assertEquals(2, markers);
		assertEquals(4, map.baiduMap.overlays.size());
		waitUntil(map::isFinishing);
		click(map, R.id.checkbox);
		waitForNewTimersToEnd(threads);
		assertEquals("春熙路店", AppState.selectedShopName);
		// The chosen name is stored as a single UTF string.
		DataInputStream in = new DataInputStream(new FileInputStream(AppUtils.getFile("SelectedShopName")));
		assertEquals("春熙路店", in.readUTF());
		in.close();
		ImageView logo = (ImageView) home.findViewById(R.id.zone_logo);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertNotNull(logo.getDrawable());
		// Resuming home lets it reload for the new shop, which shows 4 children in the category
		// list.
		homeController.pause().resume();
		waitUntil(() -> ((ViewGroup) home.findViewById(R.id.category_linearview)).getChildCount() == 4);
		assertEquals("春熙路店", text(home, R.id.navigation_center_textview));
		assertEquals(View.VISIBLE, home.findViewById(R.id.search_button_layout).getVisibility());
	}

	@Test
	public void changingShopWithGoodsInCartAsksAndOkEmptiesCart() throws Exception {
		openHomeWithShop("春熙路店");
		BrowseTest.addFirstGoodsToCart(this);
		LocationShopController map = chooseShop("天府广场店", false).get();
		assertEquals("改变配送区域将清空已加入购物车中的商品", dialogMessage());
		// The negative button cancels: the cart keeps its one unit and the shop stays the same.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(0);
		assertEquals(1, ShopCartController.getTotalCount());
		assertEquals("春熙路店", AppState.selectedShopName);
		// Picks the other shop's marker again, ticks, and confirms with the neutral button, which
		// empties the cart, switches the shop and closes the map.
		tapMarker(map, "天府广场店");
		click(map, R.id.checkbox);
		latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle(0);
		assertEquals(0, ShopCartController.getItemTypeCount());
		assertEquals("天府广场店", AppState.selectedShopName);
		waitUntil(map::isFinishing);
	}

	@Test
	public void noShopNearTheDevice() {
		// The position is set before the home activity is built, and the home activity is built
		// directly instead of through openHome.
		setPosition(39.91, 116.40);
		homeController = Robolectric.buildActivity(ShopRecommendationAndCategoryController.class).setup();
		home = homeController.get();
		click(home, R.id.location_button);
		LocationShopController map = next(home, LocationShopController.class).get();
		// Gives the map time to search; no overlays at all appear.
		settle(1500);
		assertEquals(0, map.baiduMap.overlays.size());
	}

	@Test
	public void positionAndWholeCityButtonsMoveMap() throws Exception {
		openHome();
		click(home, R.id.location_button);
		LocationShopController map = next(home, LocationShopController.class).get();
		// Waiting for all 4 overlays means the map has finished loading before the buttons are
		// pressed.
		waitUntil(() -> map.baiduMap.overlays.size() == 4);
		BaiduMap baiduMap = map.baiduMap;
		click(map, R.id.user_position_button);
		assertEquals(LATITUDE, baiduMap.mapStatus.target.latitude, 1e-6);
		assertEquals(LONGITUDE, baiduMap.mapStatus.target.longitude, 1e-6);
		assertEquals(17f, baiduMap.mapStatus.zoom, 0);
		click(map, R.id.whole_city_button);
		// The whole-city button centres on fixed coordinates and zooms out below the user-position
		// zoom of 17.
		assertEquals(30.66, baiduMap.mapStatus.target.latitude, 1e-6);
		assertEquals(104.062, baiduMap.mapStatus.target.longitude, 1e-6);
		assertTrue(baiduMap.mapStatus.zoom < 17f);
	}

	/**
	 * Starts at child 1, skipping the map view's first child, and taps each ImageView child until
	 * the info shop name matches. If none matches, the test fails with the shop name as the
	 * message.
	 */
	private static void tapMarker(LocationShopController map, String shop) {
		for (int i = 1; i < map.mapView.getChildCount(); i++) {
			if (map.mapView.getChildAt(i) instanceof ImageView) {
				map.mapView.getChildAt(i).performClick();
				if (shop.equals(text(map, R.id.shop_name))) {
					return;
				}
			}
		}
		fail(shop);
	}
}
