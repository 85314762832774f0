/*
 * Holds three text tags; the constructor turns null into an empty string, so no field is ever null
 * and isEmpty can call length safely.
 */
package com.calrimex.djanjingbanget;

/**
 * A track's tags; a tag that could not be read is empty.
 */
public class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	TrackMetadata(String artist, String album, String year) {
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.year = year == null ? "" : year;
	}

	boolean isEmpty() {
		return artist.length() == 0 && album.length() == 0 && year.length() == 0;
	}
}
