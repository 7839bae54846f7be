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
	public int itemCount;
	public int[] itemTypes;
	public float[] itemPrices;
	public String[] itemNames;
	public int[] itemIds;
	public int[] itemImageIds;
	public String[][] packageItemNames;
}
