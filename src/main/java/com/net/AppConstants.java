/*
 * Holds the value that SignedRequest sends under key "40"; it is null until assigned.
 */
package com.net;

public class AppConstants {

	public static String channelId;
}
