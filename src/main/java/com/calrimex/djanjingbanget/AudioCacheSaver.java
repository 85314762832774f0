/*
 * Saves a registered cache map to private storage on a worker thread and broadcasts the result.
 * Its static helpers are shared by the other services: startForeground posts the service's ongoing
 * notification, and reply turns a result name into a local broadcast.
 */
package com.calrimex.djanjingbanget;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and replies
 * SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.calrimex.djanjingbanget.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService calls this at once.
	 */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	/**
	 * Sends the reply NAME of the class as the local broadcast
	 * "com.calrimex.djanjingbanget.<Class>.broadcast.<NAME>".
	 */
	static void reply(Context context, Class<?> from, String name, Intent reply) {
		// For example, FileDownloader replying DOWNLOADED yields
		// "com.calrimex.djanjingbanget.FileDownloader.broadcast.DOWNLOADED".
		reply.setAction("com.calrimex.djanjingbanget." + from.getSimpleName() + ".broadcast." + name);
		// Receivers' filters must list CATEGORY_DEFAULT to match, as the player's filter does.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Goes into the foreground as soon as the service is created, before any intent is
		// handled.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// With no map registered under the name, the reply is ERROR and nothing is written.
		if (cache != null) {
			try {
				cache.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply(this, AudioCacheSaver.class, result, new Intent().putExtra(EXTRA_FILENAME, filename));
	}
}
