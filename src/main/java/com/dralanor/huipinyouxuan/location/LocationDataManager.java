/*
 * Gets the device position from the Baidu location client and, through a signed HTTP client,
 * downloads the nearby shop list and each shop's zone and logo images. Requests run one at a time:
 * each sender sets the client's pending mark to 0 (version check), 1 (shop list) or 2 (image), and
 * only when the mark is -1; handleMessage reads that mark to decide how to parse the reply. A
 * shop-list reply rebuilds three index-aligned vectors and the enclosing box. It then chains image
 * requests shop by shop until every image is cached, sets loaded and tells the attached controller
 * to redraw.
 */
package com.dralanor.huipinyouxuan.location;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.net.SignedRequest;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.address.DeliveryZone;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;

import java.util.Hashtable;
import java.util.Vector;

public class LocationDataManager implements Callback, BDLocationListener {
	public LocationClient locationClient;
	private SignedRequest httpClient;
	private Handler responseHandler;
	/**
	 * Version of the shop list last parsed; it starts at 0, so a first version reply other than 0
	 * triggers a list download.
	 */
	private long dataVersion = 0;
	/**
	 * Corners of the box enclosing every zone; all four values zero means no zone has been added
	 * yet.
	 */
	public Coordinate northWest = new Coordinate();
	public Coordinate southEast = new Coordinate();
	/**
	 * markerOptionsList, shopList and shopInfos hold the same shops in the same order, so one
	 * index addresses all three.
	 */
	public Vector<MarkerOptions> markerOptionsList = new Vector<MarkerOptions>();
	public Vector<DeliveryZone> shopList = new Vector<DeliveryZone>();
	/**
	 * Most recent fix; it stays null until the first callback after the base activity exists, and
	 * requestNearbyShops reads it.
	 */
	public BDLocation lastLocation;
	private Vector<ShopInfo> shopInfos = new Vector<ShopInfo>();
	/**
	 * True until the first accepted fix, which moves the map and requests the shop list without
	 * comparing distances.
	 */
	private boolean firstFix = true;
	/**
	 * Shop whose images the in-flight image request belongs to.
	 */
	private int currentIndex;
	public LocationShopController controller;
	/**
	 * Set false when a list request is sent and true only after the last shop's images are cached.
	 */
	public boolean loaded = false;
	/**
	 * Decoded images keyed by server image id, shared by zone and logo images, so a zone and a
	 * logo with the same id share one entry.
	 */
	public Hashtable<Integer, Bitmap> bitmapCache = new Hashtable<Integer, Bitmap>();
	
	/**
	 * The listener and options are set before start so the first fix uses them; the Handler binds
	 * to the calling thread's Looper, so replies are handled on that thread.
	 */
	public LocationDataManager(Activity activity){
		locationClient = new LocationClient(activity.getApplicationContext());
		locationClient.registerLocationListener(this);
		LocationClientOption locationClientOption = new LocationClientOption();
		locationClientOption.setLocationMode(LocationMode.Hight_Accuracy);
		locationClientOption.setCoorType("bd09ll");
		locationClientOption.setIsNeedAddress(false);
		locationClientOption.setNeedDeviceDirect(false);
		locationClient.setLocOption(locationClientOption);
		SDKInitializer.initialize(activity.getApplicationContext());
		locationClient.start();
		httpClient = new SignedRequest();
		responseHandler = new Handler(this);
	}
	
	/**
	 * The reply type is not in the message; it comes from the client's pending mark. Returning
	 * false lets the plain Handler's own handleMessage run, which does nothing.
	 */
	@Override
	public boolean handleMessage(Message message) {
		final int byteDataSize = message.getData().getInt("dataSize");
		byte[] result = message.getData().getByteArray("data");
		int pos = 0;
		// Read cursor passed to every AppUtils reader, so successive reads continue where the last
		// one stopped; it starts at offset 0.
		StringBuffer dataPos = new StringBuffer("0");
		int index = httpClient.getPendingRequest();
		// Cleared before dispatch so that the follow-up requests sent below find the client idle;
		// otherwise the image chain would stop after one step.
		httpClient.setPendingRequest(-1);
		ShopInfo shopInfo;
		switch(index){
		case 0:
			// A version different from the one last parsed means the list changed, so it is
			// downloaded again.
			long remoteVersion = AppUtils.readLong(result, dataPos);
			if (remoteVersion != dataVersion){
				requestNearbyShops();
			}
			break;
		case 1:
			// Resetting the box to all zeros makes expandBounds take the first zone's corners as
			// they are.
			northWest.latitude = 0;
			northWest.longitude = 0;
			southEast.latitude = 0;
			southEast.longitude = 0;
			if (controller != null && controller.baiduMap != null){
				controller.baiduMap.clear();
			}
			markerOptionsList.removeAllElements();
			shopList.removeAllElements();
			shopInfos.removeAllElements();
			bitmapCache.clear();
			// Reply layout: version as a long, shop count as an int, then that many shop records
			// read by parseShop.
			dataVersion = AppUtils.readLong(result, dataPos);
			int shopCount = AppUtils.readInt(result, dataPos);
			for(int i = 0; i < shopCount; i++){
				shopInfo = parseShop(result, dataPos);
				shopInfos.addElement(shopInfo);
				LatLng point = new LatLng(shopInfo.latitude, shopInfo.longitude);
				MarkerOptions markerOption = new MarkerOptions().position(point).title(shopInfo.shopName);
				markerOptionsList.add(markerOption);
				DeliveryZone item = new DeliveryZone();
				item.shopName = shopInfo.shopName;
				item.latitude = shopInfo.latitude;
				item.longitude = shopInfo.longitude;
				item.northWestLatitude = shopInfo.northWestLatitude;
				item.northWestLongitude = shopInfo.northWestLongitude;
				item.southEastLatitude = shopInfo.southEastLatitude;
				item.southEastLongitude = shopInfo.southEastLongitude;
				item.zoneImageId = shopInfo.zoneImageId;
				item.logoImageId = shopInfo.logoImageId;
				shopList.add(item);
				expandBounds(item);
			}
			// Image fetching starts at shop 0; with no shops nothing is requested and loaded stays
			// false.
			currentIndex = 0;
			if (currentIndex < shopList.size()){
				requestShopImage(shopList.elementAt(currentIndex).zoneImageId);
			}
			break;
		// Each shop needs its zone image and then its logo. A reply is decoded as the zone image
		// if that id is not cached yet and is then used up (result set to null); otherwise it is
		// decoded as the logo. If the logo is still missing after the reply was used, the logo is
		// requested and the index stays put, so the next reply comes back here for the same shop.
		case 2:
			DeliveryZone item = shopList.elementAt(currentIndex);
			Integer key = item.zoneImageId;
			Bitmap bitmap = bitmapCache.get(key);
			if (bitmap == null){
				bitmap = BitmapFactory.decodeByteArray(result, pos, byteDataSize);
				bitmapCache.put(key, bitmap);
				result = null;
			}
			key = item.logoImageId;
			bitmap = bitmapCache.get(key);
			if (bitmap == null){
				if (result != null){
					bitmap = BitmapFactory.decodeByteArray(result, pos, byteDataSize);
					bitmapCache.put(key, bitmap);
					// If this shop is the selected one, the newly cached logo is shown at once.
					if (AppState.selectedShopName != null && AppState.selectedShopName.equals(item.shopName)){
						ShopRecommendationAndCategoryController.showZoneLogo();
					}
				}
				else{
					requestShopImage(item.logoImageId);
					break;
				}
			}
			// Both images of this shop are cached; move on, or finish when every shop is done.
			currentIndex++;
			if (currentIndex < markerOptionsList.size()){
				requestShopImage(shopList.elementAt(currentIndex).zoneImageId);
			}
			else{
				// loaded also lets onMapLoaded draw the overlays if the map finishes loading
				// later.
				loaded = true;
				if (controller != null){
					controller.redrawOverlays();
					controller.showWholeCity();	
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Reads one shop record in wire order: name, position, zone corners, zone and logo image ids,
	 * then a counted list of cells. Each cell is a float weight and an int type; type 0 adds a
	 * suffix string plus min and max ints, type 1 a counted list of option strings, and any other
	 * type reads nothing more, leaving its array slots at their defaults.
	 */
	private ShopInfo parseShop(byte[] data, StringBuffer dataPos){
		ShopInfo shopInfo = new ShopInfo();
		shopInfo.shopName = AppUtils.readString(data, dataPos);
		shopInfo.latitude = AppUtils.readDouble(data, dataPos);
		shopInfo.longitude = AppUtils.readDouble(data, dataPos);
		shopInfo.northWestLatitude = AppUtils.readDouble(data, dataPos);
		shopInfo.northWestLongitude = AppUtils.readDouble(data, dataPos);
		shopInfo.southEastLatitude = AppUtils.readDouble(data, dataPos);
		shopInfo.southEastLongitude = AppUtils.readDouble(data, dataPos);
		shopInfo.zoneImageId = AppUtils.readInt(data, dataPos);
		shopInfo.logoImageId = AppUtils.readInt(data, dataPos);
		shopInfo.cellCount = readCount(data, dataPos);
		shopInfo.cellTypes = new int[shopInfo.cellCount];
		shopInfo.cellWeights = new float[shopInfo.cellCount];
		shopInfo.cellSuffixes = new String[shopInfo.cellCount];
		shopInfo.cellMins = new int[shopInfo.cellCount];
		shopInfo.cellMaxes = new int[shopInfo.cellCount];
		shopInfo.cellOptions = new String[shopInfo.cellCount][];
		for(int j = 0; j < shopInfo.cellCount; j++){
			shopInfo.cellWeights[j] = AppUtils.readFloat(data, dataPos);
			shopInfo.cellTypes[j] = AppUtils.readInt(data, dataPos);
			switch(shopInfo.cellTypes[j]){
				case 0:
					shopInfo.cellSuffixes[j] = AppUtils.readString(data, dataPos);
					shopInfo.cellMins[j] = AppUtils.readInt(data, dataPos);
					shopInfo.cellMaxes[j] = AppUtils.readInt(data, dataPos);
					break;
				case 1:
					int len = readCount(data, dataPos);
					shopInfo.cellOptions[j] = new String[len];
						for(int k = 0; k < len ; k++){
							shopInfo.cellOptions[j][k] = AppUtils.readString(data, dataPos);
						}
					break;
			}
		}
		return shopInfo;
	}	
	
	/**
	 * Replaces a negative count, or one above the buffer's byte length, with 0, so a corrupt value
	 * cannot size an array; for example -3 or 1000000 in a 500-byte reply both give 0.
	 */
	private static int readCount(byte[] data, StringBuffer dataPos){
		int count = AppUtils.readInt(data, dataPos);
		if (count < 0 || count > data.length){
			return 0;
		}
		return count;
	}
	
	/**
	 * Grows the box to enclose the zone: the north edge takes the larger latitude, the south edge
	 * the smaller, the west edge the smaller longitude and the east edge the larger. For example
	 * box NW (31.3, 121.4) SE (31.1, 121.6) plus zone NW (31.4, 121.5) SE (31.2, 121.7) gives NW
	 * (31.4, 121.4) SE (31.1, 121.7).
	 */
	private void expandBounds(DeliveryZone item){
		// All-zero corners mark an empty box, so the first zone is copied as it is.
		if (northWest.latitude == 0 && northWest.longitude == 0 && southEast.latitude == 0 && southEast.longitude == 0){
			northWest.latitude = item.northWestLatitude;
			northWest.longitude = item.northWestLongitude;
			southEast.latitude = item.southEastLatitude;
			southEast.longitude = item.southEastLongitude;
		}
		else{
			//判断北
			if (item.northWestLatitude > northWest.latitude){
				northWest.latitude = item.northWestLatitude;
			}
			if (item.southEastLatitude < southEast.latitude){
				southEast.latitude = item.southEastLatitude;
			}
			if (item.northWestLongitude < northWest.longitude){
				northWest.longitude = item.northWestLongitude;
			}
			if (item.southEastLongitude > southEast.longitude){
				southEast.longitude = item.southEastLongitude;
			}
		}
	}
	
	/**
	 * Sends an image request only when the client is idle; otherwise the call does nothing.
	 */
	private void requestShopImage(int imageID){
		int index = httpClient.getPendingRequest();
		if (index == -1){
			httpClient.setPendingRequest(2);
			Vector<String[]> params = new Vector<String[]>();
			params.add(new String[]{"4", "0"});
			params.add(new String[]{Integer.valueOf(imageID).toString(), "39"});
			httpClient.send("http://shop-server.example/Home", params, responseHandler);
		}
	}
	
	/**
	 * Needs lastLocation to be set, and does nothing while another request is pending. Clearing
	 * loaded keeps onMapLoaded from drawing a list that is being replaced.
	 */
	private void requestNearbyShops(){
		int index = httpClient.getPendingRequest();
		if (index == -1){
			loaded = false;
			httpClient.setPendingRequest(1);
			Vector<String[]> params = new Vector<String[]>();
			params.add(new String[]{"15", "0"});
			params.add(new String[]{Double.valueOf(lastLocation.getLatitude()).toString(), "43"});
			params.add(new String[]{Double.valueOf(lastLocation.getLongitude()).toString(), "44"});
			httpClient.send("http://shop-server.example/Home", params, responseHandler);
		}
	}
	
	/**
	 * Updates the location dot, then decides what to fetch. Later fixes, when the client is idle,
	 * reload the list if latitude or longitude moved more than 0.1 degree and otherwise only check
	 * the version; for example 31.20 to 31.35 is 0.15, so the list is reloaded. The client is
	 * stopped after each fix, so startLocation is needed for another one.
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		// Fixes arriving before the base activity exists are dropped and do not use up firstFix.
		if (BaseActivity.instance == null){ //未初始化
			return;
		}
		BDLocation previousLocation = lastLocation;
		lastLocation = location;
		if (controller != null){
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			controller.baiduMap.setMyLocationData(locData);
		}
		if (firstFix){
			firstFix = false;
			if (controller != null){
				controller.moveToUserLocation();
			}
			requestNearbyShops();
		}
		else{
			int index = httpClient.getPendingRequest();
			if (index == -1){
				double oldLatitude = previousLocation.getLatitude();
				double oldLongitude = previousLocation.getLongitude();
				lastLocation.setLatitude(location.getLatitude());
				lastLocation.setLongitude(location.getLongitude());
				if (Math.abs(oldLatitude - lastLocation.getLatitude()) > 0.1 
						|| Math.abs(oldLongitude - lastLocation.getLongitude()) > 0.1 ){
					requestNearbyShops();
				}
				else{
					requestShopsVersion();
				}
			}
		}
		locationClient.stop();	
	}

	/**
	 * The index follows server order, as in the other shop vectors; an out-of-range index makes
	 * elementAt throw.
	 */
	public ShopInfo getShop(int index){
		return shopInfos.elementAt(index);
	}
	
	/**
	 * Linear search by name; returns the first match, or null when none matches.
	 */
	public ShopInfo findShop(String name){
		for(int i = 0; i < shopInfos.size(); i++){
			ShopInfo shopInfo = shopInfos.elementAt(i);
			if (shopInfo.shopName.equals(name)){
				return shopInfo;
			}
		}
		return null;
	}
	
	public void cancelRequests(){
		httpClient.cancel();
	}
	
	/**
	 * Null when the name is unknown or its logo has not been downloaded yet.
	 */
	public Bitmap getShopLogo(String name){
		Bitmap bitmap = null;
		ShopInfo shopInfo = findShop(name);
		if (shopInfo != null){
			bitmap = bitmapCache.get(shopInfo.logoImageId);
		}
		return bitmap;
	}
	
	/**
	 * Asks the server for its shop-list version; a changed version leads to a full reload in
	 * handleMessage. Does nothing while another request is pending.
	 */
	public void requestShopsVersion(){
		int index = httpClient.getPendingRequest();
		if (index == -1){
			httpClient.setPendingRequest(0);
			Vector<String[]> params = new Vector<String[]>();
			params.add(new String[]{"3", "0"});
			httpClient.send("http://shop-server.example/Home", params, responseHandler);			
		}
	}
	
	public int getShopCount(){
		return shopInfos.size();
	}
	
	/**
	 * Restarts the client, which onReceiveLocation stops after each fix, and asks for a new fix.
	 */
	public void startLocation(){
		locationClient.start();
		locationClient.requestLocation();
	}
}
