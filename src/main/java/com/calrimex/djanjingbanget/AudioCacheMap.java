/*
 * Keeps cache entries keyed by URI in an access-ordered LinkedHashMap, so the eldest entry is
 * evicted first and its file deleted. Reads and writes lock on the map, and status changes reach
 * statusListener after the lock is released. load and save share one binary layout: an item count,
 * then for each item the key, file name, size, status name and flag.
 */
package com.calrimex.djanjingbanget;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URI, least recently used first. Over its capacity the least recently used
 * item is dropped and its file deleted. The map is written to and read from the app's private
 * files in one format, used by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted(String from_uri, String to_path, boolean result);
	}

	/**
	 * With capacity 0 every put evicts the new entry at once, so this map holds nothing after any
	 * put.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Set from outside the class and read once per status change, after the lock is released.
	 */
	AudioCache.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	/**
	 * Access order true: get and put move the entry to the end, so iteration runs least recently
	 * used first; containsKey does not count as a use.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	static AudioCacheMap load(Context context, String filename) throws IOException {
		// A loaded map gets the default size and no delete listener; if the file holds more items
		// than that, the earliest written are evicted while loading and their files are still
		// deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.size = in.readInt();
				// An unknown name throws IllegalArgumentException, which the loader and the
				// updater catch.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.flag = in.readBoolean();
				map.put(key, item);
			}
		} finally {
			in.close();
		}
		return map;
	}

	synchronized void save(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// Items are written in iteration order, least recently used first, so load rebuilds
			// the same order.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeInt(item.size);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.flag);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The folder of the app's audio under the device's external storage.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "DjanjingBanget").getAbsolutePath();
	}

	synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key yields a fresh blank item, neither null nor stored, so callers can read
		// its fields directly.
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.Status getItemStatus(String key) {
		return getItem(key).status;
	}

	String getFileName(String key) {
		return getItem(key).fileName;
	}

	String getFilePath(String key) {
		String fileName = getFileName(key);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
	}

	boolean hasFile(String key) {
		CacheItem item = getItem(key);
		return item.flag && item.fileName.length() > 0;
	}

	/**
	 * A name, taken from the URI's last segment, that no other item and no file in the folder has.
	 */
	synchronized String createFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// Characters other than letters, digits, underscore, dot and hyphen become underscores: a
		// segment "a b.mp3" becomes "a_b.mp3", and if that is taken the loop tries "a_b_1.mp3",
		// "a_b_2.mp3" and so on.
		name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^\\w.-]", "_");
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		for (int i = 1; isTaken(uri, candidate); i++)
			candidate = base + "_" + i + extension;
		return candidate;
	}

	/**
	 * The item of the same URI does not count against its own name, but an existing file of that
	 * name always does.
	 */
	private boolean isTaken(String uri, String name) {
		if (new File(getDirectory(), name).exists())
			return true;
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName))
				return true;
		}
		return false;
	}

	synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	synchronized void setItemSize(String key, int newSize) {
		item(key).size = newSize;
	}

	synchronized void setItemFlag(String key, boolean newFlag) {
		item(key).flag = newFlag;
	}

	void setItemSizeAndStatus(String key, int newSize, CacheItem.Status newStatus) {
		setItemSize(key, newSize);
		setItemStatus(key, newStatus);
	}

	void setItemStatus(String key, CacheItem.Status newStatus) {
		synchronized (this) {
			CacheItem item = item(key);
			if (item.status == newStatus)
				return;
			item.status = newStatus;
		}
		// The listener is read into a local and called outside the lock, so it never runs while
		// this map's lock is held.
		AudioCache.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, newStatus);
	}

	/**
	 * Brings in the other map's items; an item of the other map replaces one under the same URI.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// Only one lock is held at a time: the other map is copied under its own lock, then the
		// copy is put under this one.
		synchronized (other) {
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			// Merged items become the most recently used, so this map's older items may be evicted
			// and their files deleted.
			for (Map.Entry<String, CacheItem> entry : copy.entrySet())
				put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * The item of the key, added as a new READY item when there is none.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	private void put(String key, CacheItem item) {
		items.put(key, item);
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		// Example: capacity 2 holding A and B, then put C: A is removed from the front, its file
		// deleted and the listener told, and the loop stops at size 2.
		while (items.size() > capacity && eldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			String fileName = entry.getValue().fileName;
			if (fileName.length() > 0) {
				File file = new File(getDirectory(), fileName);
				// The result is also true when the file was already missing.
				boolean result = file.delete() || !file.exists();
				if (deleteListener != null)
					deleteListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), result);
			}
		}
	}
}
