// Stand-in for the map and location SDK: initialisation keeps the application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static Context context;

	public static void initialize(Context applicationContext) {
		context = applicationContext;
	}
}
