/*
 * Shared base for the Robolectric tests. Before each test it resets static app state and starts
 * the stub shop server. It gives the device a fixed position, opens the home screen, and offers
 * helpers that click, read texts and dialogs, and follow started activities. Replies come from
 * network threads and are delivered through the main looper, so every wait idles that looper in a
 * polling loop (waitUntil, settle) rather than only sleeping. After each test, finishReplies
 * drains the sender threads so late replies do not spill into the next test.
 */
package com.dralanor.huipinyouxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.dralanor.huipinyouxuan.location.LocationShopController;
import com.net.SignedRequest;
import com.zentelin.AppUtils;

import com.dralanor.huipinyouxuan.myshop.favorite.FavoriteController;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Starts the stub shop server and the home screen as the app does, and drives screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The position handed to the device by openHome before the home screen is built.
	 */
	public static final double LATITUDE = 30.66, LONGITUDE = 104.06;

	/**
	 * Set by openHome. Tests pause and resume it to make home refresh after returning from another
	 * screen.
	 */
	protected ActivityController<ShopRecommendationAndCategoryController> homeController;
	protected ShopRecommendationAndCategoryController home;

	@Before
	public void resetApp() {
		// Static fields keep their values from test to test in the same run, so the logged-in
		// user, chosen shop, cart, favourites and request counter are reset here. The cache dir
		// becomes the app's base path for saved files.
		ShopServer.start();
		AppUtils.setBasePath(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
		SignedRequest.eidCounter = 0;
		AppState.loggedInUser = null;
		AppState.selectedShopName = null;
		ShopCartController.clearCart();
		FavoriteController.clearFavorites();
	}

	/** Lets the replies a test's screens still wait for reach them before the next test starts. */
	@After
	public void finishReplies() throws InterruptedException {
		// Runs at most 20 rounds. Each round joins every live sender thread for up to 10 s, then
		// idles the main looper so the replies they posted run. A round that finds no sender ends
		// the loop, and a later round catches senders still alive after the previous one.
		for (int round = 0; round < 20; round++) {
			boolean waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().equals("com.net.SendThread")) {
					thread.join(10000);
					waited = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (!waited) {
				return;
			}
		}
	}

	/** Gives the device a position, as its location service would. */
	protected static void setPosition(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Accuracy is in metres. simulateLocation hands the fix to the shadow location manager.
		location.setAccuracy(30);
		shadowOf(manager).simulateLocation(location);
	}

	/** A shop chosen in an earlier run, as the app saves it. */
	protected static void rememberShop(String name) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The file name is appended to the cache dir path as is, with no separator. writeUTF
		// writes a two-byte length prefix, so the value must be read back with readUTF.
		DataOutputStream out = new DataOutputStream(
				new FileOutputStream(app.getCacheDir().getAbsolutePath() + "SelectedShopName"));
		out.writeUTF(name);
		out.close();
	}

	protected ShopRecommendationAndCategoryController openHome() {
		// The position is set first so it is already known when the screen starts. setup() runs
		// create, start and resume.
		setPosition(LATITUDE, LONGITUDE);
		homeController = Robolectric.buildActivity(ShopRecommendationAndCategoryController.class).setup();
		home = homeController.get();
		return home;
	}

	/** Opens the home screen with a shop chosen and waits until its categories are shown. */
	protected ShopRecommendationAndCategoryController openHomeWithShop(String shop) throws Exception {
		rememberShop(shop);
		openHome();
		// More than one child is required because child 0 of the category list is not a category
		// (openCategory adds 1 to its index). loaded marks the shop data as read.
		waitUntil(() -> ((ViewGroup) home.findViewById(R.id.category_linearview)).getChildCount() > 1
				&& ShopRecommendationAndCategoryController.getLocationHelper().loaded);
		return home;
	}

	/** From home's location button, taps the shop's marker on the map, then its tick. */
	protected ActivityController<LocationShopController> chooseShop(String shop, boolean picture) throws Exception {
		click(home, R.id.location_button);
		ActivityController<LocationShopController> map = next(home, LocationShopController.class);
		waitUntil(() -> ShopRecommendationAndCategoryController.getLocationHelper().loaded);
		MapView mapView = map.get().mapView;
		// Markers are tried from child 1 on, clicking each ImageView until the shown shop name
		// matches. If none matches, the assert below fails.
		for (int i = 1; i < mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i) instanceof ImageView) {
				mapView.getChildAt(i).performClick();
				if (shop.equals(text(map.get(), R.id.shop_name))) {
					break;
				}
			}
		}
		assertEquals(shop, text(map.get(), R.id.shop_name));
		if (picture) {
			AppStart.show(map.get(), "map");
		}
		// The checkbox confirms the choice. Callers then wait for the map screen to finish.
		click(map.get(), R.id.checkbox);
		return map;
	}

	/** Runs the main looper until the condition holds; replies arrive from network threads. */
	public static void waitUntil(BooleanSupplier condition) {
		// The limit is 20 s. The looper is idled before each check so posted work runs, and fail
		// throws AssertionError once time is up.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the timer threads started since the given threads were taken have ended. */
	protected static void waitForNewTimersToEnd(Set<Thread> before) {
		// java.util.Timer threads are named "Timer-" plus a number by default. Only threads
		// missing from the snapshot count.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)));
	}

	/** Lets pending replies arrive for a while. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Idles every 20 ms until the time has passed, then once more for work posted during the
		// last sleep.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the screen the given one started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// taken only once. With none started it returns null and the next line throws. The same
		// intent is reused so its extras reach the new screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = latestDialog();
		// Returns null when no dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Finds a view whose text equals the given one. */
	protected static View findByText(View root, String text) {
		// Searches depth-first and needs an exact text match. Returns the first hit in child
		// order, or null if there is none.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
