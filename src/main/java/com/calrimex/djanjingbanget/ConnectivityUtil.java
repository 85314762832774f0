/*
 * isAvailable reads the static context, so that must be set first; it returns true only when an
 * active network exists and is connected.
 */
package com.calrimex.djanjingbanget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService gives it the application context when it
 * is created.
 */
final class ConnectivityUtil {
	static Context context;

	static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
