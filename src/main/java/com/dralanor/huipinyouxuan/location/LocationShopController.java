/*
 * Map screen that shows every shop's zone image and marker and lets the user pick a delivery shop.
 * All shop data comes from the static dataManager, which must be set before construction because
 * the constructor attaches itself as its controller. dataManager calls redrawOverlays and
 * showWholeCity when loading ends, and onMapLoaded does the same if loading ended first. Clicking
 * a marker opens an info window and records that shop as pending; its checkbox calls
 * handleShopSelection, which applies the choice directly or after a cart-clearing confirmation,
 * updating the markers, AppState.selectedShopName and a saved file.
 */
package com.dralanor.huipinyouxuan.location;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.GroundOverlayOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.zentelin.AppUtils;
import com.zentelin.BaseActivity;
import com.zentelin.ConfirmDialog;
import com.dralanor.huipinyouxuan.AppState;
import com.dralanor.huipinyouxuan.LoginSessionManager;
import com.dralanor.huipinyouxuan.R;
import com.dralanor.huipinyouxuan.address.AddressController;
import com.dralanor.huipinyouxuan.address.DeliveryZone;
import com.dralanor.huipinyouxuan.shopcart.ShopCartController;
import com.dralanor.huipinyouxuan.shopcategory.ShopRecommendationAndCategoryController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Timer;

public class LocationShopController extends BaseActivity implements OnMapLoadedCallback, OnMapStatusChangeListener, OnMarkerClickListener {
	public MapView mapView;
	public BaiduMap baiduMap;
	/**
	 * Zone image overlays by shop name, rebuilt by redrawOverlays.
	 */
	private Hashtable<String, Overlay> groundOverlays;
	/**
	 * Marker overlays by shop name, so one marker can be removed and re-added with another icon.
	 */
	private Hashtable<String, Overlay> overlayByShop;
	/**
	 * Shop whose marker was clicked last; cleared once the selection is applied or cancelled.
	 */
	String pendingShopName;
	private Button userPositionButton;
	private Button wholeCityButton;
	/**
	 * Layout of the info window now open; replaced on each marker click and recoloured when the
	 * selection is applied.
	 */
	private LinearLayout infoWindowLayout;
	/**
	 * Checkbox that started the pending selection, kept across the confirm dialog so it can be
	 * marked afterwards.
	 */
	private Button pendingButton;
	private LayoutInflater inflater;
	Timer hideTimer;
	
	public LocationShopController(){
		dataManager.controller = this;
		overlayByShop = new Hashtable<String, Overlay>();
		groundOverlays = new Hashtable<String, Overlay>();
	}
	
	/**
	 * Stretches the shop's zone image, looked up in bitmapCache by zoneImageId, over the rectangle
	 * between the zone's two corners.
	 */
	private GroundOverlayOptions createGroundOverlayOptions(DeliveryZone zone){
		Bitmap bitmap = dataManager.bitmapCache.get(zone.zoneImageId);
		LatLng startPoint = new LatLng(zone.northWestLatitude, zone.northWestLongitude);
		LatLng endPoint = new LatLng(zone.southEastLatitude, zone.southEastLongitude);
		LatLngBounds latLngBounds = new LatLngBounds.Builder().include(startPoint).include(endPoint).build();
		GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions().positionFromBounds(latLngBounds).image(BitmapDescriptorFactory.fromBitmap(bitmap));
		return groundOverlayOptions;
	}
	
	/*
	 * 刷新标记，比如正常、选择是用不同的图标
	 */
	private MarkerOptions applyMarkerIcon(MarkerOptions markerOption, String highlightedShopName){
		// A null name means no marker is highlighted. The icon is decoded anew on every call and
		// scaled to the marker width dimension.
		Bitmap bitmap;
		if (highlightedShopName != null && highlightedShopName.equals(markerOption.getTitle())){
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selected_annotation);
		}
		else{
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.un_selected_annotation);
		}
		int width = (int)getResources().getDimension(R.dimen.baidumap_shopmarker_width);
		bitmap = AppUtils.scaleBitmap(this, bitmap, width);
		return  markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
	}
	
	/**
	 * Acts only when a marker was clicked and that shop is not already selected. An empty cart
	 * applies the choice at once; otherwise a confirmation dialog decides and ShopDialogListener
	 * finishes the work.
	 */
	void handleShopSelection(Button button){
		if (pendingShopName != null && (AppState.selectedShopName == null || !pendingShopName.equals(AppState.selectedShopName))){
			pendingButton = button;
			if (ShopCartController.getItemTypeCount() == 0){
				applySelectedShop();
				pendingShopName = null;
			}
			else{
				ConfirmDialog dialog = new ConfirmDialog(this, new ShopDialogListener(this), "警告", 
						"改变配送区域将清空已加入购物车中的商品", new String[]{"取消", "确定"});
				dialog.show();
			}
		}
	}
	
	/**
	 * Expects pendingShopName, pendingButton and infoWindowLayout to have been set by a marker
	 * click and handleShopSelection. Only the old and new selected markers are removed and
	 * re-added, each with its new icon; the loop re-adds no other marker.
	 */
	@SuppressWarnings("deprecation")
	final void applySelectedShop(){
		//选择商家主要有一下几部分要做：
		//（1）删除当前选择商家的地址
		//（2）将商品从购物车中移除
		//（3）刷新选择商家图标
		//（4）将所选商家填充为按钮的背景颜色
		//（5）显示商家logo
		
		//更新祖先控制器的地址数据
		AddressController.store.setSelectedIndex(-1);
		
		// The old marker is removed while AppState still holds the old name, which the loop below
		// also needs in order to re-add it with the normal icon.
		if (AppState.selectedShopName != null){
			Overlay overlay = overlayByShop.get(AppState.selectedShopName);
			if (overlay != null){
				overlay.remove();
			}
		}
		//将原选择的店铺改回不选中状态，将新的商家添加为选中状态
		Overlay overlay = overlayByShop.get(pendingShopName);
		overlay.remove();
		for(int index = 0; index < dataManager.markerOptionsList.size(); index++){
			MarkerOptions markerOption = dataManager.markerOptionsList.elementAt(index);
			if (AppState.selectedShopName != null && markerOption.getTitle().equals(AppState.selectedShopName)){
				markerOption = applyMarkerIcon(markerOption, null);
				overlay = baiduMap.addOverlay(markerOption);
				overlayByShop.put(markerOption.getTitle(), overlay);
			}
			else if(markerOption.getTitle().equals(pendingShopName)){
				markerOption = applyMarkerIcon(markerOption, pendingShopName);
				overlay = baiduMap.addOverlay(markerOption);
				overlayByShop.put(markerOption.getTitle(), overlay);
			}
		}
		infoWindowLayout.setBackgroundColor(getResources().getColor(R.color.color_255_106_106));
		pendingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox_pressed));
		// The new name becomes the selection only here, after both markers were redrawn using the
		// old and the new name.
		AppState.selectedShopName = pendingShopName;
		ShopRecommendationAndCategoryController.showZoneLogo();
		// The choice is saved by writing the name with writeUTF into a newly created file that
		// replaces any earlier one; write errors are only printed.
		File file = AppUtils.getFile("SelectedShopName");
		if (file != null){
			if (file.exists()){
				file.delete();
			}
			try{
				file.createNewFile();
				DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
				out.writeUTF(AppState.selectedShopName);
				out.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}				
		}
		hideTimer = new Timer();
		hideTimer.schedule(new ShopHideTask(this), 200, 200);
		LoginSessionManager.getInstance().requestGoodsNames();
	}
	
	/**
	 * Shared by every instance and by the listeners; must be assigned before a controller is
	 * constructed.
	 */
	public static LocationDataManager dataManager;
	@SuppressWarnings("deprecation")
	@Override
	public void initViews() {
		super.initViews();
		inflater = LayoutInflater.from(getApplicationContext());
		setContentView(R.layout.location_layout);
		mapView = (MapView)findViewById(R.id.bmapView);
        //隐藏缩放按钮、百度图标、比例尺
        mapView.removeViewAt(1);
        // Together with the call above, each removeViewAt(1) shifts the next child into index 1,
        // so the three calls remove three consecutive children after the first.
        mapView.removeViewAt(1);
        mapView.removeViewAt(1);
        baiduMap = mapView.getMap();
        // The location layer must be enabled for the setMyLocationData calls to show the fix.
        baiduMap.setMyLocationEnabled(true);
        MyLocationConfiguration config = new MyLocationConfiguration(LocationMode.NORMAL, false, null);
        baiduMap.setMyLocationConfigeration(config);
        baiduMap.setOnMapStatusChangeListener(this);
        baiduMap.setOnMapLoadedCallback(this);
        baiduMap.setOnMarkerClickListener(this); 
        Button button = (Button)findViewById(R.id.navigation_left_button);
        button.setOnClickListener(new NavigationLeftClickListener(this));   
        userPositionButton = (Button)findViewById(R.id.user_position_button);
        userPositionButton.setOnClickListener(new UserPositionClickListener(this));
        wholeCityButton = (Button)findViewById(R.id.whole_city_button);
        wholeCityButton.setOnClickListener(new WholeCityClickListener(this));
	}
	
	/**
	 * Checks for a newer shop list, resumes the map view and pushes the last fix, if any, to the
	 * location layer again.
	 */
	@Override
	public void clearNavigating() {
		super.clearNavigating();
		dataManager.requestShopsVersion();
		if (mapView != null) {
			mapView.onResume();
		}
		
		if (dataManager.lastLocation != null) {
			MyLocationData locData = new MyLocationData.Builder().accuracy(dataManager.lastLocation.getRadius())
					.direction(100).latitude(dataManager.lastLocation.getLatitude())
					.longitude(dataManager.lastLocation.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
		}
	}
	
	@Override
	public void onPauseHook() {
		super.onPauseHook();
		if (mapView != null) {
			mapView.onPause();
		}
	}
	
	/**
	 * Restarts location and animates the camera to fit the box enclosing all zones to the map
	 * view's size; before any zone is added that box is the single point (0, 0).
	 */
	public void showWholeCity(){
		dataManager.startLocation();
		LatLng startPoint = new LatLng(dataManager.northWest.latitude, dataManager.northWest.longitude);
		LatLng endPoint = new LatLng(dataManager.southEast.latitude, dataManager.southEast.longitude);
		LatLngBounds latLngBounds = new LatLngBounds.Builder().include(startPoint).include(endPoint).build();
		MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(latLngBounds, mapView.getWidth(), mapView.getHeight()); 
		baiduMap.animateMapStatus(mapStatusUpdate);
	}
	
	/**
	 * Zooms to level 17 on the last fix; with no fix yet the camera stays put, but a fix is still
	 * requested, and the first accepted fix calls this again.
	 */
	public void moveToUserLocation(){
		dataManager.startLocation();
		if (dataManager.lastLocation != null){
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(new LatLng(dataManager.lastLocation.getLatitude(), 
					dataManager.lastLocation.getLongitude()), 17.0f);
			baiduMap.animateMapStatus(mapStatusUpdate);
		}
	}
	
	/**
	 * Clearing the map and both tables first keeps the tables matching the overlays actually on
	 * the map; markers are added first, the selected shop's with the selected icon, then each
	 * zone's ground overlay.
	 */
	public void redrawOverlays(){
		baiduMap.clear();
		overlayByShop.clear();
		groundOverlays.clear();
		for(int index = 0; index < dataManager.markerOptionsList.size(); index++){
			MarkerOptions markerOption = dataManager.markerOptionsList.elementAt(index);
			markerOption = applyMarkerIcon(markerOption, AppState.selectedShopName);
			Overlay overlay = baiduMap.addOverlay(markerOption);
			overlayByShop.put(markerOption.getTitle(), overlay);
		}
		
		for(int index = 0; index < dataManager.shopList.size(); index++){
			DeliveryZone zone = dataManager.shopList.elementAt(index);
			GroundOverlayOptions groundOverlayOptions = createGroundOverlayOptions(zone);
			Overlay groundOverlay = baiduMap.addOverlay(groundOverlayOptions);
			groundOverlays.put(zone.shopName, groundOverlay);
		}
	}
	
	@Override
	protected void onDestroy() {
		baiduMap.setMyLocationEnabled(false);
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onMapLoaded() {
		if (dataManager.loaded){
			redrawOverlays();
			showWholeCity();
		}
		else if (dataManager.lastLocation != null){
			MyLocationData locData = new MyLocationData.Builder().accuracy(dataManager.lastLocation.getRadius())
					.direction(100).latitude(dataManager.lastLocation.getLatitude())
					.longitude(dataManager.lastLocation.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
			moveToUserLocation();
		}
	}

	@Override
	public void onMapStatusChange(MapStatus status) {
		AppUtils.noOp();
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus status) {
		AppUtils.noOp();
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status) {
		AppUtils.noOp();
	}

	/**
	 * Builds a fresh info window for the clicked shop, coloured and checked when it is the
	 * selected one, and records it as pendingShopName so its checkbox can select it.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		//判断覆盖物是否是所选择的商家
		//如果是，信息窗使用选中背景色，并将选择按钮背景设置为选中图标
		//如果不是，信息窗使用普通背景色
    	infoWindowLayout = (LinearLayout)inflater.inflate(R.layout.marker_info_window, null); 
    	if (AppState.selectedShopName != null && AppState.selectedShopName.equals(marker.getTitle())){
    		infoWindowLayout.setBackgroundColor(getResources().getColor(R.color.color_255_106_106));
    	}
    	else{
    		infoWindowLayout.setBackgroundColor(getResources().getColor(R.color.color_gray_66_186_255));
    	}
		TextView shopNameView = (TextView)infoWindowLayout.findViewById(R.id.shop_name);
		shopNameView.setText(marker.getTitle());
		Button button = (Button)infoWindowLayout.findViewById(R.id.checkbox);
  		// equals is called on the title, so a null selection leaves the checkbox unchecked without
  		// an exception.
  		if (marker.getTitle().equals(AppState.selectedShopName)){
   			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox_pressed));
   		}
		button.setOnClickListener(new ShopCheckboxClickListener(this));
		InfoWindow infoWindow = new InfoWindow(infoWindowLayout, marker.getPosition(), 
				(int)getResources().getDimension(R.dimen.marker_infowindow_y_offset));
		baiduMap.showInfoWindow(infoWindow);
		pendingShopName = marker.getTitle();
		return false;
	}
}
