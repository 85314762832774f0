/*
 * Keeps one selected AudioCacheMap of downloaded audio files and drives helper services around it:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read a map under a
 * filename, and AudioCacheUpdater is sent downloads that finish after the selection has moved to
 * another map. Requests arrive as start intents or as AudioCache calls from a bound client.
 * Results come back as local broadcasts to the four inner receivers registered in onCreate. These
 * receivers update item status, the pending-download set and the download counter, then
 * rebroadcast AudioCache events. The static caches registry links maps to filenames, and
 * startSaver registers a map there before starting the saver. While any download is counted, the
 * service stays in the foreground with a progress notification, and the last completion starts a
 * save if the map changed.
 */
package com.calrimex.djanjingbanget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * The capacity of every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() { return 1024; }
	
	/**
	 * Set in onCreate. Every broadcast this service sends or receives goes through it, so the
	 * traffic stays inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the map file a saver is writing, or "" when none is. startSaver drops a second save
	 * of the same name while one is in flight, and the saver receiver only accepts replies whose
	 * FILENAME equals this value.
	 */
	private String savingFilename;
	/**
	 * Name of the map file a plain (non-merge) load is reading, or "" when none is. startLoader
	 * drops a repeat request for this name, and the loader receiver clears the field on LOADED,
	 * CANCELLED, FILE_NOT_FOUND or ERROR for the same name.
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Download requests sent by download() that have not yet ended. The count rises by one per
	 * request and falls in the receivers' end paths. It is clamped at zero, and reaching zero
	 * triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloadCount;
	
	/**
	 * Time of the last item status change or load. hasUnsavedChanges compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Stamped when a saver is started. A matching SAVED reply copies it into lastSaveTime.
	 */
	private long saveStartTime;
	/**
	 * File the current map belongs to. It stays "" until switchCache runs, and selectFile treats
	 * "" as meaning no file has been selected yet. download() and cancelDownload tag their
	 * requests with it.
	 */
	private String currentFilename = "";
	/**
	 * Name of a file to load once the running save ends. All three saver replies start a loader
	 * for it and then reset it. startLoader and a plain LOADED reset it when that name gets loaded
	 * anyway.
	 */
	private String pendingFilename = "";
	/**
	 * URIs with a download request in flight. Every removal path sets the field back to null once
	 * the set is empty, so readers must check for null first, as isPending does.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static, so it outlives any one service instance. It maps a map filename to its
	 * AudioCacheMap, and registerCache creates it on first use.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Attached to every map the service makes current. A successful delete is rebroadcast as
	 * DELETED, and a failed one as ERROR carrying the unable_to_delete_file message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String from_uri, String to_path, boolean result) {
			if (result)
				broadcastDeleted(from_uri, to_path);
			else
				broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
		}
	};
	
	/**
	 * Field initializers run in textual order. deleteListener is declared above this line, so it
	 * is already non-null when this map is built.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Each item status change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
	 * broadcasts STATUS_CHANGE with the status name and key, and forwards the change to
	 * externalListener if one is set. It uses localBroadcastManager, so it is attached to a map
	 * only from onCreate onward.
	 */
	private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.calrimex.djanjingbanget.extra.STATUS", status.name());
			intent.putExtra("com.calrimex.djanjingbanget.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Optional second receiver of status changes. When it is null, only the STATUS_CHANGE
	 * broadcast is sent.
	 */
	private StatusListener externalListener;
	
	/**
	 * Called once per request sent. Every call passes the same id to startForeground, so the new
	 * notification replaces the old one instead of adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount ++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Null or empty filenames are ignored. A null cache removes the entry, so registerCache("a",
	 * null) drops the map stored under "a".
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cache != null)
				caches.put(filename, cache);
			else
				caches.remove(filename);
		}
	}
	/**
	 * Returns null for a null or empty name, before anything has been registered, or for a name
	 * that is not registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && caches != null) {
			cache = caches.get(filename);
		}
		return cache;
	}
	/**
	 * Stores "notfound_" + filename = true in the private preferences named after this class.
	 * loadAndMerge reads the same key and skips that file. apply() commits the change in the
	 * background.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance back through LocalBinder and call the AudioCache methods
		// on it directly.
		return new LocalBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set first. The receiver registrations below and statusListener both use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set before any request can reach ConnectivityUtil.isAvailable(), which download() and
		// deleteCachedFile() check.
		ConnectivityUtil.context = getApplicationContext();
		notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
		
		// From Android O onward, notifications need a channel. The builder in
		// getNotificationBuilder posts to this same "audio_cache" id. The channel is low
		// importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// The field initializer normally supplies a map. This line replaces it only when it is
		// null or the shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// Attached here rather than in the field initializer because the listener broadcasts
		// through localBroadcastManager, which only exists from this point on.
		currentCache.statusListener = statusListener;
		
		// Each receiver is registered only while its field is null. onDestroy unregisters it and
		// sets the field back to null, so each registration is paired with exactly one
		// unregistration.
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calrimex.djanjingbanget.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.calrimex.djanjingbanget.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.calrimex.djanjingbanget.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.calrimex.djanjingbanget.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.calrimex.djanjingbanget.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calrimex.djanjingbanget.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.calrimex.djanjingbanget.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.calrimex.djanjingbanget.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calrimex.djanjingbanget.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.calrimex.djanjingbanget.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.calrimex.djanjingbanget.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.calrimex.djanjingbanget.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calrimex.djanjingbanget.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.calrimex.djanjingbanget.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.calrimex.djanjingbanget.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// This runs after the saver receiver is unregistered. This instance therefore never sees
		// the SAVED reply for this last save, and lastSaveTime is not advanced.
		saveIfChanged();
		if (currentCache != null) {
			// The map can live on in the static registry. Detaching the listeners stops it from
			// calling back into this destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY is returned below, so the system does not restart the service with a
		// null intent. Every start must still carry an action.
		String actionName = intent.getAction();
		if (actionName.equals("com.calrimex.djanjingbanget.AudioCache.action.START")) {
			// nothing to do, the service is running
		} else if (actionName.equals("com.calrimex.djanjingbanget.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
			// startSaver does nothing.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With the
			// extra set to true, the save happens only while lastChangeTime > lastSaveTime.
			if (!intent.getBooleanExtra("com.calrimex.djanjingbanget.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCache(filename);
		} else if (actionName.equals("com.calrimex.djanjingbanget.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// startLoader ignores an empty name and a name already being loaded.
			startLoader(filename);
		} else if (actionName.equals("com.calrimex.djanjingbanget.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (actionName.equals("com.calrimex.djanjingbanget.AudioCache.action.DOWNLOAD")) {
			String from_uri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.calrimex.djanjingbanget.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.calrimex.djanjingbanget.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calrimex.djanjingbanget.extra.AUTOPLAY_INTENT");
			download(from_uri, overwrite, autoPlay, autoPlayIntent);
		} else if (actionName.equals("com.calrimex.djanjingbanget.AudioCache.action.DELETE")) {
			String from_uri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FROM_URI");
			deleteCachedFile(from_uri);
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	private void saveCache(String filename) {
		// Always writes the current map, under whatever name is given. selectFile relies on this:
		// it passes the outgoing name before switching maps.
		startSaver(filename, currentCache);
	}
	
	private void startSaver(String filename, AudioCacheMap cache) {
		// Example: a second save of "a" while "a" is in flight is dropped. A save of "b" while "a"
		// runs replaces savingFilename, so the later replies for "a" no longer match and are
		// ignored.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the filename. The map itself is registered under that name
			// just before the saver starts.
			AudioCacheService.registerCache(filename, cache);
	        intent.putExtra("com.calrimex.djanjingbanget.extra.FILENAME", filename);
	        savingFilename = filename;
	        // Stamped at start, not at completion. The SAVED reply copies this value into
	        // lastSaveTime.
	        saveStartTime = System.currentTimeMillis();
	        ContextCompat.startForegroundService(this, intent);
		}
	}
	
	final void startLoader(final String filename) {
		// Unlike startSaver, this does not register anything. A plain LOADED reply looks the map
		// up by filename through switchCache.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
	        intent.putExtra("com.calrimex.djanjingbanget.extra.FILENAME", filename);
	        loadingFilename = filename;
	        startService(intent);
	        // The requested name has now been loaded, so it no longer needs to wait for a save to
	        // end.
	        if (filename.equals(pendingFilename)) {
	        	pendingFilename = "";
	        }
		}
	}
	
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			// No map is registered yet. A placeholder is selected and registered at once, holding
			// the outgoing map's items when merge is set, and the loader is started; LOADED later
			// calls switchCache again with merge set.
			AudioCacheMap gathered = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			if (merge && gathered != null)
				currentCache.merge(gathered);
			currentCache.statusListener = statusListener;
			AudioCacheService.registerCache(filename, currentCache);
			startLoader(filename);
		} else {
			// The map is already registered, for example after the loader finishes. It takes over
			// both listeners and, when merge is set, absorbs the outgoing map's items. If the
			// registry still holds the current map itself, nothing is merged.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (merge && currentCache != null && newCache != currentCache) {
				newCache.merge(currentCache);
			}
			currentCache = newCache;
		}
		// Set in both branches. Later downloads are tagged with this name, and the downloader
		// receiver compares replies against it.
		currentFilename = filename;
	}
	
	private boolean hasUnsavedChanges() {
		// Dirty check by timestamps. A change at 1000 ms and a SAVED reply at 1500 ms give false;
		// another change at 1700 ms gives true again. lastSaveTime is the time the saver was
		// started, so changes stamped while it runs still count as unsaved.
		return lastChangeTime > lastSaveTime;
	}
	
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			// An empty currentFilename makes startSaver do nothing, so nothing is saved before the
			// first selection.
			startSaver(currentFilename, currentCache);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. download() resets the text to "" for each new request, and
        // PROGRESS replies update the text and bar on this same builder.
        if (notificationBuilder == null) {
        	notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrimex.djanjingbanget.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrimex.djanjingbanget.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends ERROR with an empty FILE and no message. The saver, loader and downloader replies use
	 * it when they have no message to pass on.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrimex.djanjingbanget.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Unlike broadcastError, this carries both the message and the URI the error belongs to.
	 */
	final void broadcastErrorMessage(String from_uri, String error_message) {
		Intent intent = new Intent();
		intent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrimex.djanjingbanget.extra.ERROR_MESSAGE", error_message);
		intent.putExtra("com.calrimex.djanjingbanget.extra.FILE", from_uri);
		localBroadcastManager.sendBroadcast(intent);
	}
	final boolean isPending(String from_uri) {
		return pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri);
	}
	/**
	 * ArraySet keeps a single entry per URI. The DOWNLOADING reply adds an already pending URI
	 * again without creating a duplicate.
	 */
	private void addPending(String from_uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(from_uri);
	}
	final void broadcastDownloaded(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrimex.djanjingbanget.extra.FROM_URI", from_uri);
		intent.putExtra("com.calrimex.djanjingbanget.extra.TO_PATH", to_path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastAlreadyInCache(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrimex.djanjingbanget.extra.FROM_URI", from_uri);
		intent.putExtra("com.calrimex.djanjingbanget.extra.TO_PATH", to_path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrimex.djanjingbanget.extra.FROM_URI", from_uri);
		intent.putExtra("com.calrimex.djanjingbanget.extra.TO_PATH", to_path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * '/' takes precedence, and '\\' is tried only when no '/' is present. "/x/y.mp3" gives
	 * "y.mp3" and "C:\\a\\b.mp3" gives "b.mp3". "a/b\\c" gives "b\\c". A path with no separator is
	 * returned unchanged, and null gives "".
	 */
	static String fileNameFromPath(String filePath) {
		if (filePath == null)
			return "";
		int lastSlashIndex = filePath.lastIndexOf('/');
		if (lastSlashIndex < 0)
			lastSlashIndex = filePath.lastIndexOf('\\');
		if (lastSlashIndex >= 0)
			filePath = filePath.substring(lastSlashIndex + 1);
		return filePath;
	}
	
	// AudioCache methods
	public final CacheItem getItem(String key) {
		// These AudioCache methods forward to the current map. After onDestroy, currentCache is
		// null, so getters return empty values and setters do nothing.
		if (currentCache != null)
			return currentCache.getItem(key);
		else
			return CacheItem.empty();
	}
	public final String getCacheDirectory() {
		if (currentCache != null)
			return currentCache.getDirectory();
		else
			return "";
	}
	public final boolean containsItem(String key) {
		if (currentCache != null)
			return currentCache.containsItem(key);
		else
			return false;
	}
	public final boolean hasFile(String key) {
		if (currentCache != null)
			return currentCache.hasFile(key);
		else
			return false;
	}
	public final String getFilePath(String key) {
		if (currentCache != null)
			return currentCache.getFilePath(key);
		else
			return "";
	}
	public final String getFileName(String key) {
		if (currentCache != null)
			return currentCache.getFileName(key);
		else
			return "";
	}
	public final void setItemSize(String key, int newSize) {
		if (currentCache != null)
			currentCache.setItemSize(key, newSize);
	}
	public final void setItemSizeAndStatus(String key, int newSize, CacheItem.Status newStatus) {
		if (currentCache != null)
			currentCache.setItemSizeAndStatus(key, newSize, newStatus);
	}
	public final void setItemStatus(String key, CacheItem.Status newStatus) {
		if (currentCache != null)
			currentCache.setItemStatus(key, newStatus);
	}
	public final void setItemFlag(String key, boolean newFlag) {
		if (currentCache != null)
			currentCache.setItemFlag(key, newFlag);
	}
	public final boolean downloadFile(String from_uri) {
		// Shorthand for download with no overwrite, no autoplay and no autoplay intent.
		return download(from_uri, false, false, null);
	}
	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or when
	 * a request was sent. Returns false for a null or empty URI, when there is no current map, or
	 * when ConnectivityUtil reports no connection.
	 */
	public final boolean download(String from_uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// already being downloaded
		if (isPending(from_uri)) {
			return true;
		}
        if (currentCache != null && from_uri != null && from_uri.length() > 0) {
			// The map alone is not trusted. If it lists a file that is gone from disk, the code
			// falls through and downloads the file again.
			if (!overwrite && currentCache.hasFile(from_uri)) { // check if already in cache
				String toPath = currentCache.getFilePath(from_uri);
				File toFile = new File(toPath);
				if(toFile.exists()) {
					currentCache.setItemStatus(from_uri, CacheItem.Status.READY);
					broadcastAlreadyInCache(from_uri, toPath);
					return true;
				}
			}
			if (ConnectivityUtil.isAvailable()) {
				// QUEUED goes through statusListener, so clients see a STATUS_CHANGE and the map
				// becomes unsaved before the request is sent.
				currentCache.setItemStatus(from_uri, CacheItem.Status.QUEUED);
				// send download request
				File cacheDir = new File(currentCache.getDirectory());
				cacheDir.mkdirs();
				// A fresh file name is stored for the key on every request. TO_PATH below is read
				// afterwards, so it points at the new name.
				String newFileName = currentCache.createFileName(from_uri);
				currentCache.setFileName(from_uri, newFileName);
				
				Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.calrimex.djanjingbanget.extra.FROM_URI", from_uri);
                downloadIntent.putExtra("com.calrimex.djanjingbanget.extra.TO_PATH", currentCache.getFilePath(from_uri));
                downloadIntent.putExtra("com.calrimex.djanjingbanget.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.calrimex.djanjingbanget.extra.AUTOPLAY", autoPlay);
				// Tags the request with the current map file. Replies that arrive after the
				// selection has changed can then be told apart in FileDownloaderReceiver.
				downloadIntent.putExtra("com.calrimex.djanjingbanget.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.calrimex.djanjingbanget.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null)
					downloadIntent.putExtra("com.calrimex.djanjingbanget.extra.AUTOPLAY_INTENT", autoPlayIntent);
                downloadIntent.putExtra("com.calrimex.djanjingbanget.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra("com.calrimex.djanjingbanget.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(downloadIntent);
                // The count is raised only here, where the request is sent. It is lowered only in
                // the receivers' completion, cancel and error paths.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                addPending(from_uri);
                return true;
			}
        }
		return false;
	}
	/**
	 * Acts only while the item is QUEUED or DOWNLOADING. The count and the pending set are not
	 * touched here: they change when the downloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String key) {
		if (currentCache != null && key != null && key.length() > 0) {
			CacheItem.Status status = currentCache.getItemStatus(key);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.calrimex.djanjingbanget.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.calrimex.djanjingbanget.extra.FROM_URI", key);
				intent.putExtra("com.calrimex.djanjingbanget.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.calrimex.djanjingbanget.extra.AUDIO_CACHE_FILENAME", currentFilename);
	        	startService(intent);
			}
		}
	}
	/**
	 * Returns true once the map has a file for the name, even if the path turns out empty. Returns
	 * false when there is no connection. The delete runs asynchronously in FileDeleteTask. When
	 * the file is already gone, the flag and status are reset at once and no DELETED is sent.
	 */
	public final boolean deleteCachedFile(final String name) {
		if (currentCache != null && name != null && name.length() > 0 && ConnectivityUtil.isAvailable() && currentCache.hasFile(name)) {
			final String path = currentCache.getFilePath(name);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							// On success the flag is cleared and the status goes back to READY,
							// the same state the missing-file branch below sets.
							if (result) {
								currentCache.setItemFlag(name, false);
								currentCache.setItemStatus(name, CacheItem.Status.READY);
								broadcastDeleted(name, path);
							} else {
								broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
				} else {
					currentCache.setItemFlag(name, false);
					currentCache.setItemStatus(name, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	public final void selectFile(String filename) {
		// filename must not be null. Re-selecting the current name does nothing.
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFilename))
					return;
				// When no file was selected yet, the current map's items are merged into the new
				// selection, so downloads made before the first selection carry over.
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// The outgoing map is registered and saved under its old name before switchCache
				// replaces it. With no current map, the switch happens without merge.
				registerCache(currentFilename, currentCache);
				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}
	/**
	 * Skipped when preferences mark the file as not found or when it is the current selection.
	 * loadingFilename is not set, so the loader receiver tells these replies apart by the
	 * MERGE_AND_DELETE extra.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			// check if a file is marked as not found
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if (preferences != null)
				notFound = preferences.getBoolean("notfound_" + filename, notFound);
			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
		        intent.putExtra("com.calrimex.djanjingbanget.extra.FILENAME", filename);
		        intent.putExtra("com.calrimex.djanjingbanget.extra.MERGE_AND_DELETE", true);
		        startService(intent);
			}
		}
	}
	
	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
	 * tagged with another map file finishes. Each accepted end path removes the URI from the
	 * pending set, and then lowers the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if ("com.calrimex.djanjingbanget.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.calrimex.djanjingbanget.extra.PATH");
					if (intent.getBooleanExtra("com.calrimex.djanjingbanget.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calrimex.djanjingbanget.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
				        	try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// autoplay target no longer available
							}
						}
					}
					// When a reply is tagged with another map file and the current map lacks the
					// key, DOWNLOADED leaves the URI pending. This reply is then where it is
					// unmarked and counted down. Otherwise the URI was already handled there, and
					// only DOWNLOADED is rebroadcast.
					if (isPending(fromUri)) {
						// unmark pending
						if (pendingDownloads != null) {
	                		pendingDownloads.remove(fromUri);
	                		if (pendingDownloads.isEmpty())
		                		pendingDownloads = null;
	                	}
						
						broadcastDownloaded(fromUri, toPath);
						activeDownloadCount --;
				        // Clamped at zero so extra replies cannot drive the count negative. At
				        // zero, unsaved changes are saved and stopForeground(true) removes the
				        // notification.
				        if (activeDownloadCount <= 0) {
				        	activeDownloadCount = 0;
				        	saveIfChanged();
				        	stopForeground(true);
				        }
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.calrimex.djanjingbanget.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						// unmark pending
						if (pendingDownloads != null) {
	                		pendingDownloads.remove(fromUri);
	                		if (pendingDownloads.isEmpty())
		                		pendingDownloads = null;
	                	}
	                	activeDownloadCount --;
				        if (activeDownloadCount <= 0) {
				        	activeDownloadCount = 0;
				        	saveIfChanged();
				        	stopForeground(true);
				        }
					}
				}
			} else if ("com.calrimex.djanjingbanget.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						// unmark pending
						if (pendingDownloads != null) {
	                		pendingDownloads.remove(fromUri);
	                		if (pendingDownloads.isEmpty())
		                		pendingDownloads = null;
	                	}
						activeDownloadCount --;
				        if (activeDownloadCount <= 0) {
				        	activeDownloadCount = 0;
				        	saveIfChanged();
				        	stopForeground(true);
				        }
					}
				}
			}
        }
	}
	
	/**
	 * Replies are matched against savingFilename, so replies for a save that was superseded are
	 * ignored. Every matched reply frees the saver slot and then starts the load waiting in
	 * pendingFilename, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if ("com.calrimex.djanjingbanget.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Example: the save starts at 2000, an item changes at 2100, and SAVED arrives
					// at 2300. lastSaveTime becomes 2000, and 2100 > 2000 keeps the map unsaved.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.calrimex.djanjingbanget.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.calrimex.djanjingbanget.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.calrimex.djanjingbanget.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
        }
	}
	
	/**
	 * Plain loads are matched against loadingFilename and currentFilename. Merge loads, flagged by
	 * MERGE_AND_DELETE, fold another file into the current selection and then remove that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if ("com.calrimex.djanjingbanget.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
	        	if (filename != null && filename.length() > 0) {
	        		if (intent.getBooleanExtra("com.calrimex.djanjingbanget.extra.MERGE_AND_DELETE", false)) { // load file, merge, and delete?
	        			// The loaded map takes over the listeners and the current items, then
	        			// becomes current under the unchanged currentFilename. The source file is
	        			// deleted, marked as not found and dropped from the registry.
	        			if (!filename.equals(AudioCacheService.this.currentFilename)) {
							AudioCacheMap newCache = getCache(filename);
							if (newCache != null) {
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;
								if (newCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null)
									newCache.merge(AudioCacheService.this.currentCache);
								AudioCacheService.this.currentCache = newCache;
								registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = AudioCacheService.this.getFileStreamPath(filename);
								final String filePath = file.getAbsolutePath();
			        			if (file.exists()) {
				                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
											
										}
									});
				                    deleteTask.execute(filePath);
			        			}
				                // Marked even when no file existed, so loadAndMerge never starts
				                // another load of this name.
				                markNotFound(AudioCacheService.this, filename);
			        			if (caches != null) {
									caches.remove(filename);
								}
								// Stamping a change makes the next save write the merged map under
								// currentFilename.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
	        		} else { // just load into cache
		        		// A plain load counts only if its name is still the current selection.
		        		// switchCache with merge lets the registered map absorb the placeholder's
		        		// items, including downloads made while it loaded.
		        		if (filename.equals(currentFilename)) {
		        			switchCache(filename, true);
		        			if (filename.equals(pendingFilename)) {
			                	pendingFilename = "";
			                }
		        			lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
		        		}
	        		}
				}
			} else if ("com.calrimex.djanjingbanget.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.calrimex.djanjingbanget.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
				// For a merge load, a missing file is only recorded so it is not tried again. For
				// a plain load, clients get ERROR.
				if (intent.getBooleanExtra("com.calrimex.djanjingbanget.extra.MERGE_AND_DELETE", false)) { // tried to load & merge?
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.calrimex.djanjingbanget.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FILENAME");
				// Errors during a merge load are dropped silently. Only a matching plain load
				// reports ERROR.
				if (!intent.getBooleanExtra("com.calrimex.djanjingbanget.extra.MERGE_AND_DELETE", false)) { // not tried to merge?
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
        }
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.calrimex.djanjingbanget.extra.AUDIO_CACHE_FILENAME");
			// True when the reply is tagged with the current map file. Replies are also accepted
			// when the current map holds the key, even if the tag is for another file.
			final boolean current = (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename));
        	if ("com.calrimex.djanjingbanget.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.currentCache.containsItem(fromUri))) {
	        		String toPath = intent.getStringExtra("com.calrimex.djanjingbanget.extra.TO_PATH");
	        		currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
	        		// The URI is added again in case it was not pending, for example for a request
	        		// sent before the selection changed. ArraySet ignores the duplicate.
	        		addPending(fromUri);
	        		Intent downloadingIntent = new Intent();
	        		downloadingIntent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.DOWNLOADING");
	        		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		downloadingIntent.putExtra("com.calrimex.djanjingbanget.extra.FROM_URI", fromUri);
	        		downloadingIntent.putExtra("com.calrimex.djanjingbanget.extra.TO_PATH", toPath);
	        		localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			} else if ("com.calrimex.djanjingbanget.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0) {
	        		if (current || AudioCacheService.this.currentCache.containsItem(fromUri)) {
		        		String toPath = intent.getStringExtra("com.calrimex.djanjingbanget.extra.TO_PATH");
		                currentCache.setItemFlag(fromUri, true);
		        		currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
		        		if (intent.getBooleanExtra("com.calrimex.djanjingbanget.extra.AUTOPLAY", false)) {
		                	PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calrimex.djanjingbanget.extra.AUTOPLAY_INTENT");
		                	if (autoPlayIntent != null) {
		                		try {
		    						autoPlayIntent.send();
		    					} catch (PendingIntent.CanceledException e) {
		    						// autoplay target no longer available
		    					}
		                	}
		                }
		
		        		// Read before the URI is removed below, because the removal would make
		        		// isPending false. A reply for the current file is always counted down.
		        		boolean fileScheduled = current || isPending(fromUri);
		        		if (pendingDownloads != null) {
	                		pendingDownloads.remove(fromUri);
	                		if (pendingDownloads.isEmpty())
		                		pendingDownloads = null;
	                	}
		        		broadcastDownloaded(fromUri, toPath);
		        		if (fileScheduled) {
		        			activeDownloadCount --;
					        if (activeDownloadCount <= 0) {
					        	activeDownloadCount = 0;
					        	saveIfChanged();
					    		stopForeground(true);
					        }
		        		}
	        		}
	        		// selection has changed?
	        		if (!current) {
		        		String toPath = intent.getStringExtra("com.calrimex.djanjingbanget.extra.TO_PATH");
		        		if (audioCacheFilename != null && audioCacheFilename.length() > 0 && toPath != null && toPath.length() > 0) {
		    				Intent updaterIntent = new Intent("com.calrimex.djanjingbanget.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updaterIntent.putExtras(intent.getExtras());
			        		updaterIntent.putExtra("com.calrimex.djanjingbanget.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
			        		updaterIntent.putExtra("com.calrimex.djanjingbanget.extra.KEY", fromUri);
			        		updaterIntent.putExtra("com.calrimex.djanjingbanget.extra.PATH", toPath);
			                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
		        		}
	        		}
	        	}
			} else if ("com.calrimex.djanjingbanget.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.currentCache.containsItem(fromUri))) {
					long finishedBytes = intent.getLongExtra("com.calrimex.djanjingbanget.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.calrimex.djanjingbanget.extra.TOTAL_BYTES", 0);
					String toPath = fileNameFromPath(intent.getStringExtra("com.calrimex.djanjingbanget.extra.TO_PATH"));
					// The bar runs from 0 to TOTAL_BYTES and the text shows only the file name of
					// TO_PATH. Reusing the foreground id updates the same notification in place.
					Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int)totalBytes, (int)finishedBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.calrimex.djanjingbanget.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.currentCache.containsItem(fromUri))) {
	        		currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
	        		// Counted down only for the current file or a pending URI. A stray CANCELLED
	        		// for an unknown request leaves the count alone.
	        		if (current || isPending(fromUri)) {
	                	// unmark pending
                		if (pendingDownloads != null) {
	                		pendingDownloads.remove(fromUri);
	                		if (pendingDownloads.isEmpty())
		                		pendingDownloads = null;
	                	}
	                	activeDownloadCount --;
				        if (activeDownloadCount <= 0) {
				        	activeDownloadCount = 0;
				        	saveIfChanged();
				        	stopForeground(true);
				        }
                	}
	        	}
	        } else if ("com.calrimex.djanjingbanget.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.calrimex.djanjingbanget.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && (current || AudioCacheService.this.currentCache.containsItem(fromUri))) {
	        		currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);
	        		String statusMessage = intent.getStringExtra("com.calrimex.djanjingbanget.extra.ERROR_MESSAGE");
	        		// The downloader's message is passed on with the URI when present. Otherwise
	        		// the generic ERROR with an empty FILE is sent.
	        		if (statusMessage != null && statusMessage.length() > 0) {
	        			Intent errorIntent = new Intent();
	        			errorIntent.setAction("com.calrimex.djanjingbanget.AudioCache.broadcast.ERROR");
	        			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			errorIntent.putExtra("com.calrimex.djanjingbanget.extra.ERROR_MESSAGE", statusMessage);
	        			errorIntent.putExtra("com.calrimex.djanjingbanget.extra.FILE", fromUri);
	        			localBroadcastManager.sendBroadcast(errorIntent);
	        		} else {
	        			broadcastError();
	        		}
	        		if (current || isPending(fromUri)) {
	                	// unmark pending
                		if (pendingDownloads != null) {
	                		pendingDownloads.remove(fromUri);
	                		if (pendingDownloads.isEmpty())
		                		pendingDownloads = null;
	                	}
                		activeDownloadCount --;
				        if (activeDownloadCount <= 0) {
				        	activeDownloadCount = 0;
				        	saveIfChanged();
				        	stopForeground(true);
				        }
                	}
	        	}
	        }
        }
	}
}
