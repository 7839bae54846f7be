/*
 * Plain data holder for one delivery zone: shop name, a position, the corner coordinates of its
 * box, and two image ids.
 */
package com.dralanor.huipinyouxuan.address;

public class DeliveryZone {
	public String shopName;
	public double latitude;
	public double longitude;
	public double northWestLatitude;
	public double northWestLongitude;
	public double southEastLatitude;
	public double southEastLongitude;
	public int zoneImageId;
	public int logoImageId;
}
