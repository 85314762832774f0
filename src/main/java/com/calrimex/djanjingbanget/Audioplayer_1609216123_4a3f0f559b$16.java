package com.calrimex.djanjingbanget;

/**
 * Listener bound to one AudioItem; each result is passed to the player together with that item.
 */
final class Audioplayer_1609216123_4a3f0f559b$16 implements MediaInfoFetcher.ResultListener{

	Audioplayer_1609216123_4a3f0f559b$16(final Audioplayer_1609216123_4a3f0f559b audioplayer, 
		final AudioItem audioItem) {

		this.item = audioItem;
		this.player = audioplayer;
	}
	
	@Override
	public final void onResult(final MediaInfo mediaInfo) {
		// The item given at construction goes along with the result, not whatever item the player
		// holds now.
		player.access$3300(player, item, mediaInfo);
	}

	@Override
	public final void onMessage(final String message, int messageType) {
	    // Only messages of type -3 and -1 are kept
	    if (messageType == -3 || messageType == -1) {
            player.trackInfoMessage = message;
        }
    }
	
	private final AudioItem item;
	
	private final Audioplayer_1609216123_4a3f0f559b player;
}
