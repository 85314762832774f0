/*
 * Immutable track record; the player uses file both as its cache key and as the fallback source
 * for reading tags.
 */
package com.calrimex.djanjingbanget;

/**
 * One track of a playlist: its file's URL, title, description and type.
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
