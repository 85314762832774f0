package com.calrimex.djanjingbanget;

/**
 * Runs when no metadata is available: the same fields as onInfo are filled, with everything except
 * title and description blank.
 */
final class Audioplayer_1609216123_4a3f0f559b$18 implements Runnable {

	final Audioplayer_1609216123_4a3f0f559b player;
	final AudioItem audioItem;

	Audioplayer_1609216123_4a3f0f559b$18(final Audioplayer_1609216123_4a3f0f559b audioplayer, 
		final AudioItem audioItem) {

		this.audioItem = audioItem;
		this.player = audioplayer;
	}
	
    @Override
    public final void run() {
        player.removeDialog(3);

		player.access$5300(player);
		player.infoTitle = audioItem.title;
		
		player.infoArtist = ""; 
		player.infoAlbum = ""; 
		player.infoYear = "";
		
		player.infoGenre = "";
		player.infoDescription = audioItem.description;

		player.access$5100(player);
		player.trackInfoLoaded = true;
		// As in onInfo, access$5500 runs once the fields are filled and the info is marked loaded.
		player.access$5500(player);
		
		player.showDialog(2);
    }	
}
