/*
 * Mutable longitude and latitude pair, used as map bounding-box corners.
 */
package com.dralanor.huipinyouxuan.location;

public class Coordinate{
	public double longitude;
	public double latitude;
}
