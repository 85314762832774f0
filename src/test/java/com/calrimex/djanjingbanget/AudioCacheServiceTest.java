/*
 * Drives AudioCacheService through AppHost. setUp binds the service, keeps the AudioCache its
 * LocalBinder returns, records the cache's local broadcasts and selects songs.cache. Downloads go
 * to AppHost's local server: tests call the bound cache or start the service with action intents,
 * then settle so intents, workers and the main looper run before the assertions. The /slow.mp3
 * tests hold a download half sent until release is counted down, which lets them cancel or switch
 * caches while it runs; tearDown frees that handler and stops the server.
 */
package com.calrimex.djanjingbanget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Extras are named with this prefix and a key, as EXTRA + FROM_URI for a download's address.
	 */
	private static final String EXTRA = "com.calrimex.djanjingbanget.extra.";
	private final AppHost host = new AppHost();
	private HttpServer server;
	private AudioCacheService service;
	private AudioCache cache;
	private List<Intent> heard;

	@Before
	public void setUp() throws Exception {
		server = host.serve();
		Intent bind = new Intent(host.app, AudioCacheService.class);
		// Created through host.service, so intents the tests start reach this same instance.
		service = host.service(bind);
		@SuppressWarnings("unchecked")
		LocalBinder<AudioCache> binder = (LocalBinder<AudioCache>) service.onBind(bind);
		cache = binder.getService();
		heard = host.listen("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED");
		cache.selectFile("songs.cache");
		host.settle();
		// Drops the broadcasts from the setup's selection, so each test sees only its own.
		heard.clear();
	}

	@After
	public void tearDown() {
		// Frees a /slow.mp3 handler that is still waiting before the server stops.
		host.release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return AppHost.url(server, path);
	}

	private void start(String action, String uri) {
		host.app.startService(new Intent("com.calrimex.djanjingbanget.AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri));
	}

	/**
	 * The broadcasts heard, one line each: the action's last word and the FILE or FROM_URI extra.
	 */
	private List<String> heard() {
		List<String> lines = new ArrayList<>();
		for (Intent intent : heard) {
			String action = intent.getAction();
			// A broadcast without a STATUS or file extra prints null in that place, as in SAVED
			// null null.
			String file = intent.hasExtra(EXTRA + "FILE") ? intent.getStringExtra(EXTRA + "FILE") : intent.getStringExtra(EXTRA + "FROM_URI");
			lines.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS") + " " + file);
		}
		return lines;
	}

	/**
	 * Starts a download of /slow.mp3 and returns its URI once the server has sent its first part.
	 */
	private String startSlowDownload() throws Exception {
		String slow = url("/slow.mp3");
		cache.downloadFile(slow);
		// Only hands the intent over, so the test can act while the server holds the download at
		// 1000 bytes; the await fails after ten seconds.
		host.deliver();
		assertTrue(host.slowStarted.await(10, TimeUnit.SECONDS));
		return slow;
	}

	@Test
	public void downloadsIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
		String song = url("/song.mp3");
		// A broadcast PendingIntent; Robolectric records what it sends, so the last assertion can
		// find the play action.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.app.startService(new Intent("com.calrimex.djanjingbanget.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		host.settle();
		// The item goes QUEUED, DOWNLOADING, DOWNLOADED, and then the map is saved; SAVED carries
		// neither a status nor a file.
		assertEquals("[STATUS_CHANGE QUEUED " + song + ", STATUS_CHANGE DOWNLOADING " + song + ", STATUS_CHANGE DOWNLOADED " + song + ", SAVED null null]",
				heard().toString());
		assertArrayEquals(AppHost.SONG, Files.readAllBytes(new File(cache.getFilePath(song)).toPath()));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aCachedFileAnswersAlreadyInCacheAndTheNextDownloadStillEndsTheForeground() throws Exception {
		String song = url("/song.mp3");
		String other = url("/other.mp3");
		cache.downloadFile(song);
		host.settle();
		// Asking again for a file already held returns true and broadcasts ALREADY_IN_CACHE
		// instead of downloading.
		assertTrue(cache.downloadFile(song));
		cache.downloadFile(other);
		host.settle();
		assertTrue(heard().contains("ALREADY_IN_CACHE null " + song));
		// The next real download still takes the service out of the foreground, and is recorded in
		// songs.cache on disk.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(AudioCacheMap.load(host.app, "songs.cache").hasFile(other));
	}

	@Test
	public void failedDownloadsEndInErrorAndOfflineOrWithoutUriNoneStarts() throws Exception {
		String page = url("/page.mp3");
		String missing = url("/missing.mp3");
		cache.downloadFile(page);
		cache.downloadFile(missing);
		host.settle();
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
		// heard() maps broadcasts one to one, so its index finds the intent whose ERROR_MESSAGE is
		// read.
		assertEquals("Unacceptable content type text/html: " + page,
				heard.get(heard().indexOf("ERROR null " + page)).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A failed download leaves neither a has-file flag nor a partial file.
		assertFalse(cache.hasFile(page) || new File(cache.getFilePath(page)).exists());
		assertFalse(cache.downloadFile(""));
		// No active network is how offline is set up; downloadFile then refuses and returns false.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.downloadFile(url("/song.mp3")));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aRunningDownloadShowsItsProgressAndCancelStopsItAndRemovesItsPartialFile() throws Exception {
		String slow = startSlowDownload();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Idles the main looper until the notification reports progress above zero.
		AppHost.until(() -> notifications.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0,
				() -> shadowOf(Looper.getMainLooper()).idle());
		// The maximum is the Content-Length the server announced, 200000.
		assertEquals(AppHost.SONG.length, notifications.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		cache.cancelDownload(slow);
		// The cancel reaches the service while the server still holds the rest; only then is the
		// handler released.
		host.deliver();
		host.release.countDown();
		host.settle();
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
		assertFalse(new File(cache.getFilePath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFileAndMakesTheItemReady() throws Exception {
		String song = url("/song.mp3");
		cache.downloadFile(song);
		host.settle();
		File file = new File(cache.getFilePath(song));
		start("DELETE", song);
		host.settle();
		// Deleting removes the file and the has-file flag but keeps the item, back at READY.
		assertFalse(file.exists());
		assertFalse(cache.hasFile(song));
		assertEquals(CacheItem.Status.READY, cache.getItem(song).status);
		assertTrue(heard().contains("DELETED null " + song));
	}

	@Test
	public void theSelectedMapIsSavedWhenChangedSavedOnASwitchAndLoadedBack() throws Exception {
		File saved = host.app.getFileStreamPath("songs.cache");
		// Changes the map, so the first SAVE_CACHE with ONLY_IF_CHANGED writes songs.cache.
		cache.setItemSizeAndStatus("a", 5, CacheItem.Status.ERROR);
		Intent save = new Intent("com.calrimex.djanjingbanget.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		host.app.startService(save);
		host.settle();
		assertTrue(saved.delete());
		// Nothing has changed since that save, so this one writes nothing and the deleted file
		// stays gone.
		host.app.startService(save);
		host.settle();
		assertFalse(saved.exists());
		// Selecting another file saves the current map even though it is unchanged.
		cache.selectFile("next.cache");
		host.settle();
		assertTrue(saved.exists());

		// New process, new service instance: gathered is set before any file is selected and
		// survives the selection, while a comes from the file with size 5.
		host.newProcess();
		AudioCacheService next = host.service(new Intent(host.app, AudioCacheService.class));
		next.setItemStatus("gathered", CacheItem.Status.DOWNLOADED);
		next.selectFile("songs.cache");
		host.settle();
		assertEquals(5, next.getItem("a").size);
		assertEquals(CacheItem.Status.DOWNLOADED, next.getItem("gathered").status);
		// The file is changed outside the service; LOAD_CACHE reads it again, bringing in b while
		// a keeps its stored ERROR.
		AudioCacheMap changed = AudioCacheMap.load(host.app, "songs.cache");
		changed.setItemStatus("b", CacheItem.Status.DOWNLOADED);
		changed.save(host.app, "songs.cache");
		host.app.startService(new Intent("com.calrimex.djanjingbanget.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
		host.settle();
		assertEquals(CacheItem.Status.DOWNLOADED, next.getItem("b").status);
		assertEquals(CacheItem.Status.ERROR, next.getItem("a").status);
		List<Intent> errors = host.listen("AudioCache.broadcast.ERROR");
		// A missing file gives exactly one ERROR and leaves a map without a.
		next.selectFile("missing.cache");
		host.settle();
		assertEquals(1, errors.size());
		assertFalse(next.containsItem("a"));
	}

	@Test
	public void anotherCacheFileIsMergedOnceAndDeleted() throws Exception {
		AudioCacheMap other = new AudioCacheMap(1024, null);
		other.setItemStatus("m", CacheItem.Status.DOWNLOADED);
		other.save(host.app, "other.cache");
		cache.loadAndMerge("other.cache");
		host.settle();
		assertTrue(cache.containsItem("m"));
		assertFalse(host.app.getFileStreamPath("other.cache").exists());
		// The file is written again with n, yet a second merge of the same name adds nothing.
		other.setItemStatus("n", CacheItem.Status.DOWNLOADED);
		other.save(host.app, "other.cache");
		cache.loadAndMerge("other.cache");
		host.settle();
		assertFalse(cache.containsItem("n"));
	}

	@Test
	public void aDownloadEndingAfterASwitchIsMarkedInItsOwnCacheFile() throws Exception {
		String slow = startSlowDownload();
		cache.selectFile("next.cache");
		host.release.countDown();
		host.settle();
		assertFalse(cache.containsItem(slow));
		AudioCacheMap saved = AudioCacheMap.load(host.app, "songs.cache");
		assertTrue(saved.hasFile(slow));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getItemStatus(slow));
	}

	@Test
	public void overCapacityTheLeastRecentlyUsedItemIsDroppedAndItsFileDeleted() throws Exception {
		File folder = new File(cache.getCacheDirectory());
		File old = new File(folder, "old.mp3");
		File stuck = new File(folder, "stuck.mp3");
		// stuck.mp3 is a directory holding a file, so deleting it as a file fails, while old.mp3
		// is a real file.
		assertTrue(new File(stuck, "inside").mkdirs());
		Files.write(old.toPath(), AppHost.SONG);
		AudioCacheMap full = new AudioCacheMap(1024, null);
		for (String key : new String[] {"old", "stuck"}) {
			full.setFileName(key, key + ".mp3");
			full.setItemFlag(key, true);
		}
		// Both items carry the has-file flag and a file name, and were used before any item added
		// below.
		full.save(host.app, "full.cache");
		cache.selectFile("full.cache");
		host.settle();
		// The two stored items plus getDefaultCacheSize() − 1 new ones make one more than that
		// size, so one item goes: old, used least recently, with its file.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++)
			cache.setItemStatus("k" + i, CacheItem.Status.QUEUED);
		host.settle();
		assertFalse(old.exists());
		assertFalse(cache.containsItem("old"));
		assertTrue(heard().contains("DELETED null old"));
		// One more item pushes out stuck; its delete fails, so an ERROR carries the
		// unable_to_delete_file text with the directory's path.
		cache.setItemStatus("last", CacheItem.Status.QUEUED);
		host.settle();
		assertTrue(heard().contains("ERROR null stuck"));
		assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck.getAbsolutePath()),
				heard.get(heard().indexOf("ERROR null stuck")).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// The items added still get their own QUEUED broadcasts.
		assertTrue(heard().contains("STATUS_CHANGE QUEUED k0"));
	}

	@Test
	public void theBoundCacheAnswersQueriesAndTakesUpdates() throws Exception {
		String song = url("/song.mp3");
		cache.downloadFile(song);
		host.settle();
		assertTrue(cache.containsItem(song));
		assertTrue(cache.hasFile(song));
		// The file name is the URL's last path segment, and the path lies in the cache directory.
		assertEquals("song.mp3", cache.getFileName(song));
		assertEquals(new File(cache.getCacheDirectory(), "song.mp3").getAbsolutePath(), cache.getFilePath(song));
		cache.setItemSize(song, 7);
		// Clearing the flag makes hasFile false while the size set before stays.
		cache.setItemFlag(song, false);
		assertFalse(cache.hasFile(song));
		assertEquals(7, cache.getItem(song).size);
		cache.setItemSizeAndStatus(song, 9, CacheItem.Status.READY);
		// Setting a status on an unknown key adds that item.
		cache.setItemStatus("new", CacheItem.Status.QUEUED);
		assertEquals(9, cache.getItem(song).size);
		assertEquals(CacheItem.Status.READY, cache.getItem(song).status);
		assertEquals(CacheItem.Status.QUEUED, cache.getItem("new").status);
		assertFalse(cache.containsItem("absent"));
	}
}
