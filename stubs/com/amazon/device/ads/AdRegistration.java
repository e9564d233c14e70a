// Stand-in for the Amazon ad SDK's AdRegistration: keeps the app key and flags; ads fail to load
// while no key is registered.
package com.amazon.device.ads;

public class AdRegistration {

	private static String appKey;

	private static boolean testing;

	private static boolean logging;

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void enableTesting(boolean enable) {
		testing = enable;
	}

	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	public static String getVersion() {
		return "stand-in-1.0";
	}

	/** Why a load fails now, or null when it succeeds. */
	static AdError loadError() {
		return appKey == null || appKey.isEmpty() ? new AdError(1, "No app key registered") : null;
	}
}
