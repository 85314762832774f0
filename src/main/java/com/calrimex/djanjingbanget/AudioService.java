/*
 * Stores the latest playlist in a static field; a loaded or an expanded playlist simply replaces
 * whatever was there.
 */
package com.calrimex.djanjingbanget;

/**
 * The part of the playback service that the playlist managers call: it keeps the playlist they
 * report. Playback itself is not part of this program.
 */
public class AudioService {
	static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
