/*
 * Defaults are an empty file name, size 0, READY and no flag; empty() returns a fresh instance, so
 * changes to it never reach a map.
 */
package com.calrimex.djanjingbanget;

/**
 * One cached URI: the name of its file in the cache folder, its size, its status and the flag
 * that is set once its file is downloaded.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String fileName = "";
	int size;
	Status status = Status.READY;
	boolean flag;

	/**
	 * Stands for a URI that the cache does not hold.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
