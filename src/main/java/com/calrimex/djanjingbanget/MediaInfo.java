/*
 * Immutable holder; onMediaInfo checks its metadata for null and for emptiness.
 */
package com.calrimex.djanjingbanget;

/**
 * What MediaInfoFetcher read from a track.
 */
public class MediaInfo {
	final TrackMetadata metadata;

	MediaInfo(TrackMetadata metadata) {
		this.metadata = metadata;
	}
}
