/*
 * Plain field holder for a shop: the same zone and image fields as DeliveryZone, plus cellCount
 * and arrays of per-cell types, weights, suffixes, minimums, maximums and option lists.
 */
package com.dralanor.huipinyouxuan.location;

public class ShopInfo {
	public String shopName;
	public double latitude;
	public double longitude;
	public double northWestLatitude;
	public double northWestLongitude;
	public double southEastLatitude;
	public double southEastLongitude;
	public int zoneImageId;
	public int logoImageId;
	public int cellCount;
	public int[] cellTypes;
	public float[] cellWeights;
	public String[] cellSuffixes;
	public int[] cellMins;
	public int[] cellMaxes;
	public String[][] cellOptions;
}
