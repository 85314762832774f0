package com.calrimex.djanjingbanget;

final class Audioplayer_1609216123_4a3f0f559b$17 implements InfoCallback {

	final Audioplayer_1609216123_4a3f0f559b player;
	final AudioItem audioItem;

	Audioplayer_1609216123_4a3f0f559b$17(final Audioplayer_1609216123_4a3f0f559b audioplayer, 
		final AudioItem audioItem) {

		this.audioItem = audioItem;
		this.player = audioplayer;
	}
	
	@Override
	public final void onInfo(final TrackMetadata trackMetadata) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		player.removeDialog(3);

		player.access$5300(player);
		// Title and description always come from the item, not from the metadata; genre is always
		// blank.
		player.infoTitle = audioItem.title;
		
		// Without metadata the fields are left blank.
		if (trackMetadata != null) {
			player.infoArtist = trackMetadata.artist;
			player.infoAlbum = trackMetadata.album;
			player.infoYear = trackMetadata.year;
		} else {
			player.infoArtist = ""; 
			player.infoAlbum = ""; 
			player.infoYear = "";
		}
		
		player.infoGenre = "";
		player.infoDescription = audioItem.description;

		player.access$5100(player);
		// Set before showDialog(2), so the dialog finds the info marked as loaded.
		player.trackInfoLoaded = true;
		player.access$5500(player);
		
		player.showDialog(2);
		
	}
	
	
}
