/*
 * One instance serves one lookup: run reads artist, album and year, and both callbacks are posted
 * to a Handler on the main looper, so they reach the listener in the order posted.
 */
package com.calrimex.djanjingbanget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Reads a track's media info on its own thread with MediaMetadataRetriever, from a file path or
 * an http URL, and answers on the main thread: onResult with what was read, or onMessage with the
 * error's text and type -1 (-3 when there is nothing to read) followed by onResult(null).
 */
public class MediaInfoFetcher extends Thread {
	public interface ResultListener {
		void onResult(MediaInfo mediaInfo);
		void onMessage(String message, int messageType);
	}

	private final Context context;
	private final String source;
	private final ResultListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	MediaInfoFetcher(Context context, String source, ResultListener listener) {
		this.context = context;
		this.source = source;
		this.listener = listener;
	}

	@Override
	public void run() {
		MediaInfo result = null;
		if (source == null || source.length() == 0) {
			message(context.getString(R.string.no_track_file), -3);
		} else {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Network sources use the overload that takes a header map, here empty; anything
				// else is treated as a local path.
				if (source.startsWith("http:") || source.startsWith("https:"))
					retriever.setDataSource(source, new HashMap<String, String>());
				else
					retriever.setDataSource(source);
				result = new MediaInfo(new TrackMetadata(
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
			} catch (RuntimeException e) {
				// MediaMetadataRetriever reports bad sources with runtime exceptions; the message
				// may be null, hence String.valueOf.
				message(String.valueOf(e.getMessage()), -1);
			} finally {
				try {
					// Release runs on every path; its own failure is ignored, since the result is
					// already decided.
					retriever.release();
				} catch (Exception e) {
					// nothing left to free
				}
			}
		}
		// result stays null whenever reading failed, so every path ends with exactly one onResult.
		final MediaInfo mediaInfo = result;
		handler.post(() -> listener.onResult(mediaInfo));
	}

	private void message(String message, int messageType) {
		handler.post(() -> listener.onMessage(message, messageType));
	}
}
