/*
 * Handles only SET_DOWNLOADED; any other action replies ERROR without touching a map. A registered
 * map is updated in place, so the save includes its other in-memory changes; otherwise the file is
 * read into a fresh map, changed and written back.
 */
package com.calrimex.djanjingbanget;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Marks a download as done in a cache file that is no longer selected: takes the map registered
 * under AUDIO_CACHE_FILENAME, or else reads that file, marks KEY downloaded at PATH and writes the
 * file. Replies SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.calrimex.djanjingbanget.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.calrimex.djanjingbanget.extra.KEY");
		String path = intent.getStringExtra("com.calrimex.djanjingbanget.extra.PATH");
		String result = "ERROR";
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			try {
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				// A missing file throws FileNotFoundException, an IOException, so the reply is
				// ERROR.
				if (cache == null)
					cache = AudioCacheMap.load(this, filename);
				// File name, flag and status are all set before saving, since hasFile needs both
				// the flag and a non-empty name.
				cache.setFileName(key, AudioCacheService.fileNameFromPath(path));
				cache.setItemFlag(key, true);
				cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
				cache.save(this, filename);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// The reply carries every extra of the request, so a receiver can tell which key and file
		// it concerns.
		AudioCacheSaver.reply(this, AudioCacheUpdater.class, result, new Intent().putExtras(intent));
	}
}
