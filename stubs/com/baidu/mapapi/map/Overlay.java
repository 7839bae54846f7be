// Stand-in for the map and location SDK: something added to a BaiduMap; remove() takes it off the map.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class Overlay {
	final BaiduMap map;
	final View view;
	final LatLng position;

	Overlay(BaiduMap map, View view, LatLng position) {
		this.map = map;
		this.view = view;
		this.position = position;
	}

	public void remove() {
		map.remove(this);
	}
}
