// Stand-in for the map and location SDK: a move of the map, to a center and zoom or to fit a box in a size.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int width;
	private final int height;

	MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
	}

	MapStatus apply(MapStatus current) {
		if (bounds == null) {
			return new MapStatus(target, zoom);
		}
		double scale = Math.min(width / (bounds.northeast.longitude - bounds.southwest.longitude),
				height / (bounds.northeast.latitude - bounds.southwest.latitude));
		double fit = Math.log(scale * 360 / 256) / Math.log(2);
		return new MapStatus(bounds.getCenter(), Double.isInfinite(fit) || Double.isNaN(fit) ? current.zoom : (float)fit);
	}
}
