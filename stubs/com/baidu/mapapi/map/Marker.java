// Stand-in for the map and location SDK: a marker on the map, with the title and position it was added with.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	private final String title;

	Marker(BaiduMap map, View view, LatLng position, String title) {
		super(map, view, position);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}
}
