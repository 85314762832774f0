/*
 * Declares what a bound client can do with the selected cache: look up items and files by the
 * track's URI, change their size, status and flag, start or cancel downloads, delete a cached
 * file, and pick or merge cache files. The player calls selectFile once the service connects and
 * only then queries items.
 */
package com.calrimex.djanjingbanget;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the selected cache.
 */
public interface AudioCache {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	CacheItem getItem(String key);
	String getCacheDirectory();
	boolean containsItem(String key);
	boolean hasFile(String key);
	String getFilePath(String key);
	String getFileName(String key);
	void setItemSize(String key, int newSize);
	void setItemSizeAndStatus(String key, int newSize, CacheItem.Status newStatus);
	void setItemStatus(String key, CacheItem.Status newStatus);
	void setItemFlag(String key, boolean newFlag);
	boolean downloadFile(String from_uri);
	boolean download(String from_uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
	void cancelDownload(String key);
	boolean deleteCachedFile(String name);
	void selectFile(String filename);
	void loadAndMerge(String filename);
}
