/*
 * Implemented by TrackTagsCallback, which leaves the tag fields blank for null.
 */
package com.calrimex.djanjingbanget;

/**
 * Takes the tags read from a track; null when there are none.
 */
interface InfoCallback {
	void onInfo(TrackMetadata trackMetadata);
}
