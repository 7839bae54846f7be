/*
 * Process-wide static state: screen size, the loaded and selected shop names, and the logged-in
 * user.
 */
package com.dralanor.huipinyouxuan;

public class AppState {
	/**
	 * 屏幕宽度，界面按640宽为基准缩放
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static String loadedShopName;
	
	public static String selectedShopName = null;
	
	public static String loggedInUser = null;
	
}
