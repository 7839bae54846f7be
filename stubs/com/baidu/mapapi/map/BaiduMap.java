// Stand-in for the map and location SDK: the map a MapView shows. Markers are tappable image views placed by a
// flat projection around the current center (256 * 2^zoom px per 360 degrees), zones are kept without a view.
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.Vector;

public class BaiduMap {
	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	public final Vector<Overlay> overlays = new Vector<Overlay>();
	public MapStatus mapStatus = new MapStatus(new LatLng(0, 0), 12);
	public InfoWindow infoWindow;
	public boolean myLocationEnabled;
	public MyLocationConfiguration myLocationConfiguration;
	public MyLocationData myLocationData;
	private OnMapLoadedCallback loadedCallback;
	private OnMapStatusChangeListener statusListener;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Enabling my-location and setting its data only store the values here, so no location marker
	 * is drawn, unlike Baidu's map, which shows one.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Overlay addOverlay(MarkerOptions options) {
		ImageView view = new ImageView(mapView.getContext());
		if (options.icon != null) {
			view.setImageBitmap(options.icon.bitmap);
		}
		Marker marker = new Marker(this, view, options.position, options.title);
		view.setOnClickListener(v -> {
			if (markerClickListener != null) {
				markerClickListener.onMarkerClick(marker);
			}
		});
		overlays.add(marker);
		mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		return marker;
	}

	/**
	 * A ground overlay is kept with no view, so its image is never drawn, unlike Baidu's map.
	 */
	public Overlay addOverlay(GroundOverlayOptions options) {
		Overlay overlay = new Overlay(this, null, options.bounds.getCenter());
		overlays.add(overlay);
		return overlay;
	}

	public void clear() {
		for (Overlay overlay : overlays) {
			if (overlay.view != null) {
				mapView.removeView(overlay.view);
			}
		}
		overlays.clear();
		removeInfoWindow();
	}

	public void showInfoWindow(InfoWindow window) {
		removeInfoWindow();
		infoWindow = window;
		mapView.addView(window.view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		place(window.view, window.position, window.yOffset);
	}

	/**
	 * The move takes effect at once and the three status callbacks fire back to back within this
	 * call, unlike Baidu's map, which animates and reports the change over time.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = update.apply(mapStatus);
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(mapStatus);
			statusListener.onMapStatusChange(mapStatus);
			statusListener.onMapStatusChangeFinish(mapStatus);
		}
		place();
	}

	void remove(Overlay overlay) {
		overlays.remove(overlay);
		if (overlay.view != null) {
			mapView.removeView(overlay.view);
		}
	}

	void mapLoaded() {
		if (loadedCallback != null) {
			loadedCallback.onMapLoaded();
		}
	}

	void place() {
		for (Overlay overlay : overlays) {
			if (overlay.view != null) {
				place(overlay.view, overlay.position, 0);
			}
		}
		if (infoWindow != null) {
			place(infoWindow.view, infoWindow.position, infoWindow.yOffset);
		}
	}

	private void place(View view, LatLng position, int yOffset) {
		double scale = mapStatus.pixelsPerDegree();
		double x = mapView.getWidth() / 2.0 + (position.longitude - mapStatus.target.longitude) * scale;
		double y = mapView.getHeight() / 2.0 - (position.latitude - mapStatus.target.latitude) * scale;
		view.setTranslationX((float)(x - view.getWidth() / 2.0));
		view.setTranslationY((float)(y - view.getHeight() - yOffset));
	}

	private void removeInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.view);
			infoWindow = null;
		}
	}
}
