// Stand-in for the map and location SDK: the map's center and zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	public final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	double pixelsPerDegree() {
		return 256 * Math.pow(2, zoom) / 360;
	}
}
