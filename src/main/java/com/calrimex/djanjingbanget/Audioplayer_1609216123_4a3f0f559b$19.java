package com.calrimex.djanjingbanget;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3, like the other paths, but shows a long toast instead of dialog
 * 2.
 */
final class Audioplayer_1609216123_4a3f0f559b$19 implements Runnable {

	final Audioplayer_1609216123_4a3f0f559b player;

	Audioplayer_1609216123_4a3f0f559b$19(final Audioplayer_1609216123_4a3f0f559b audioplayer) {
		this.player = audioplayer;
	}
	
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }	
}
