/*
 * Runs downloads one at a time on an IntentService worker, writes the response body to the target
 * file and broadcasts each stage through AudioCacheSaver.reply. A CANCEL intent marks its URI in a
 * shared set from the main thread. The running download then stops at its next read and queued
 * ones are skipped; the mark is removed when the CANCEL intent reaches the worker.
 */
package com.calrimex.djanjingbanget;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Replies DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.calrimex.djanjingbanget.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.calrimex.djanjingbanget.extra.FROM_URI";

	/**
	 * URIs whose queued or running download is cancelled. An entry stays until the CANCEL intent
	 * itself comes off the queue, after every download queued before it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread, so a cancel reaches the download running on the worker at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so the mark is set while earlier
		// downloads are still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null)
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			if (fromUri != null)
				cancelled.remove(fromUri);
			return;
		}
		File file = new File(intent.getStringExtra("com.calrimex.djanjingbanget.extra.TO_PATH"));
		try {
			// A download cancelled before it started is skipped but still reported as CANCELLED.
			if (!cancelled.contains(fromUri))
				download(intent, fromUri, file);
			if (cancelled.contains(fromUri)) {
				// A download stopped mid-stream returns normally, so this check deletes the
				// partial file.
				file.delete();
				reply(intent, "CANCELLED");
			} else {
				reply(intent, "DOWNLOADED");
			}
		} catch (IOException e) {
			// Any failure, including a bad status or type, removes what was written.
			file.delete();
			reply(new Intent(intent).putExtra("com.calrimex.djanjingbanget.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
		}
	}

	private void download(Intent intent, String fromUri, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra("com.calrimex.djanjingbanget.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any non-2xx code fails: 404 / 100 is 4, so a 404 is thrown as an IOException with
			// the status line.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra("com.calrimex.djanjingbanget.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String mimeType : unacceptable) {
					// Entries are prefixes matched against the lower-cased type, so "text/html"
					// rejects "Text/HTML; charset=utf-8"; an entry with upper case never matches.
					if (type.toLowerCase(Locale.US).startsWith(mimeType))
						throw new IOException("Unacceptable content type " + type + ": " + fromUri);
				}
			}
			// DOWNLOADING is sent only after the status and type checks pass.
			reply(intent, "DOWNLOADING");
			// getContentLength gives -1 when the length is unknown, and that value is sent as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[65536];
				// The cancel set is checked before every read of up to 65536 bytes, and each chunk
				// written sends a PROGRESS reply.
				for (int count; !cancelled.contains(fromUri) && (count = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, count);
					done += count;
					reply(new Intent(intent)
							.putExtra("com.calrimex.djanjingbanget.extra.PROGRESS_BYTES", done)
							.putExtra("com.calrimex.djanjingbanget.extra.TOTAL_BYTES", total), "PROGRESS");
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private void reply(Intent request, String name) {
		AudioCacheSaver.reply(this, FileDownloader.class, name, new Intent().putExtras(request));
	}
}
