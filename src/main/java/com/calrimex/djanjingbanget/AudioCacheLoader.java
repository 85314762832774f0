/*
 * Runs on an IntentService worker: reads a saved map with AudioCacheMap.load, registers it with
 * AudioCacheService under its file name and broadcasts the outcome through AudioCacheSaver.reply.
 */
package com.calrimex.djanjingbanget;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. Replies
 * LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_MERGE_AND_DELETE = "com.calrimex.djanjingbanget.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// A missing file is reported apart from other read errors; FileNotFoundException has
			// to be caught before the broader IOException.
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException comes from CacheItem.Status.valueOf when a stored status
			// name is unknown.
			e.printStackTrace();
			result = "ERROR";
		}
		// The merge flag is echoed back, defaulting to false, so the reply carries the request's
		// choice.
		AudioCacheSaver.reply(this, AudioCacheLoader.class, result, new Intent()
				.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
