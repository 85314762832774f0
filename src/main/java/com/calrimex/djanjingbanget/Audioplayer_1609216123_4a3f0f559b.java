/*
 * Shows the current playlist in a grid, each row with its cache status from the bound AudioCache.
 * On create it registers for playlist and status broadcasts, binds the cache service and starts
 * the manager's load request for PLAYLIST_FILE; a not-loaded reply makes it expand a base
 * playlist, while loaded or expanded replies redraw the grid. A tap reads tags on a
 * MediaInfoFetcher thread. The answer comes back on the main thread to one of three handlers,
 * which fill the info fields and show dialog 2 or a toast.
 */
package com.calrimex.djanjingbanget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid, each with its cache status. A tap shows the
 * track's info; a long press downloads the track into the cache, or deletes its cached file.
 */
public class Audioplayer_1609216123_4a3f0f559b extends Activity implements ServiceConnection {
	static final String PLAYLIST_FILE = "playlist";
	private static final String CACHE_FILE = "playlist.cache";
	private static final String PLAYLIST_EXTRA = "com.calrimex.djanjingbanget.PlaylistManager.extra.";
	private static final String STATUS_CHANGE = "com.calrimex.djanjingbanget.AudioCache.broadcast.STATUS_CHANGE";
	private static final int COLUMNS = 2;

	/**
	 * Set by TrackInfoListener from the fetcher's messages and appended to the info text; cleared
	 * at the start of each lookup.
	 */
	String trackInfoMessage;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoGenre = "";
	String infoDescription = "";
	boolean trackInfoLoaded;
	private String trackInfoText = "";
	private AlertDialog trackInfoDialog;
	/**
	 * Null until the service connects and again after it disconnects; every use checks for null.
	 */
	AudioCache audioCache;
	final TrackAdapter adapter = new TrackAdapter();
	private final Receiver receiver = new Receiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView grid = findViewById(R.id.tracks);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		grid.setAdapter(adapter);
		// The receiver is registered before the load is started; a local broadcast sent before
		// registration would reach no one.
		IntentFilter filter = new IntentFilter(Audioplayer_1609216123_4a3f0f559b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1609216123_4a3f0f559b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1609216123_4a3f0f559b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(STATUS_CHANGE);
		// AudioCacheSaver.reply adds CATEGORY_DEFAULT to every reply, so the filter must list it
		// to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
		startService(Audioplayer_1609216123_4a3f0f559b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Unregistering and unbinding here balance the calls in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		audioCache = ((LocalBinder<AudioCache>) binder).getService();
		// The file is selected before the grid is refreshed, so the rebound rows show this cache's
		// statuses instead of blanks.
		audioCache.selectFile(CACHE_FILE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		audioCache = null;
	}

	void showPlaylist() {
		Playlist playlist = Audioplayer_1609216123_4a3f0f559b_PlaylistManager.getCurrentPlaylist();
		// A null current playlist shows an empty grid.
		adapter.tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
		adapter.notifyDataSetChanged();
	}

	/**
	 * With no saved playlist yet, a base playlist is expanded from the app's arrays and saved.
	 */
	void expandPlaylist() {
		// The base playlist is set as current before the EXPAND request starts; the EXPANDED reply
		// later reaches the receiver and redraws the grid.
		Audioplayer_1609216123_4a3f0f559b_PlaylistManager.setCurrentPlaylist(
				new Playlist.Builder(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
		startService(new Intent(Audioplayer_1609216123_4a3f0f559b_PlaylistManager.getPrefix() + "action.EXPAND", null,
				this, Audioplayer_1609216123_4a3f0f559b_PlaylistManager.class)
				.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	void showTrackInfo(AudioItem item) {
		// Clearing the message first keeps a message from the previous lookup out of this one's
		// info text.
		trackInfoMessage = null;
		// Dialog 3 is the loading dialog; every result handler removes it.
		showDialog(3);
		// A cached copy is read when the cache reports a file; otherwise MediaInfoFetcher reads
		// the track's URL over http.
		String source = audioCache != null && audioCache.hasFile(item.file) ? audioCache.getFilePath(item.file) : item.file;
		new MediaInfoFetcher(this, source, new TrackInfoListener(this, item)).start();
	}

	void toggleCache(AudioItem item) {
		if (audioCache != null) {
			// A long press flips the cache state: a cached file is deleted and anything else is
			// downloaded; the row shows the new state when a STATUS_CHANGE broadcast redraws the
			// grid.
			if (audioCache.hasFile(item.file))
				audioCache.deleteCachedFile(item.file);
			else
				audioCache.downloadFile(item.file);
		}
	}

	void onMediaInfo(AudioItem item, MediaInfo mediaInfo) {
		// Runs on the main thread, since the fetcher posts its result there. A null result means
		// the read failed, null or empty metadata means no tags, and only real tags reach
		// TrackTagsCallback.
		if (mediaInfo == null)
			new NoInfoRunnable(this).run();
		else if (mediaInfo.metadata == null || mediaInfo.metadata.isEmpty())
			new NoTagsRunnable(this, item).run();
		else
			new TrackTagsCallback(this, item).onInfo(mediaInfo.metadata);
	}

	void clearTrackInfo() {
		trackInfoLoaded = false;
		trackInfoText = "";
	}

	void composeTrackInfo() {
		// The track_info string takes six arguments, in the order title, artist, album, year,
		// genre, description.
		trackInfoText = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription);
		if (trackInfoMessage != null)
			trackInfoText += "\n\n" + trackInfoMessage;
	}

	/**
	 * Dialog 2 is created once; later infos are put into it here before it is shown again.
	 */
	void updateTrackInfoDialog() {
		// Before the first showDialog(2) this is null, and onCreateDialog takes trackInfoText
		// directly.
		if (trackInfoDialog != null)
			trackInfoDialog.setMessage(trackInfoText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Kept in trackInfoDialog so later lookups can change its message.
		if (id == 2)
			return trackInfoDialog = new AlertDialog.Builder(this).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		if (id == 3)
			return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
		return super.onCreateDialog(id);
	}

	private final class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both fall to the last branch and redraw the playlist.
			if (Audioplayer_1609216123_4a3f0f559b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
				expandPlaylist();
			else if (STATUS_CHANGE.equals(action))
				adapter.notifyDataSetChanged();
			else
				showPlaylist();
		}
	}

	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		/**
		 * Starts empty, so the grid draws no rows before a playlist arrives.
		 */
		List<AudioItem> tracks = Collections.emptyList();

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(tracks.get(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final TextView title;
		final TextView status;
		AudioItem item;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			status = view.findViewById(R.id.status);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		void bind(AudioItem item) {
			// Holders are recycled, so the item is replaced on every bind and taps act on the
			// row's current track.
			this.item = item;
			title.setText(item.title);
			// Before the cache connects the status is left blank; after that, an unknown URI shows
			// READY from the blank item.
			status.setText(audioCache != null ? audioCache.getItem(item.file).status.name() : "");
		}

		@Override
		public void onClick(View view) {
			showTrackInfo(item);
		}

		@Override
		public boolean onLongClick(View view) {
			toggleCache(item);
			// Returning true consumes the long press, so no tap follows it.
			return true;
		}
	}

	/**
	 * Listener bound to one AudioItem; each result is passed to the player together with that item.
	 */
	static final class TrackInfoListener implements MediaInfoFetcher.ResultListener{

		TrackInfoListener(final Audioplayer_1609216123_4a3f0f559b audioplayer, 
			final AudioItem audioItem) {

			this.item = audioItem;
			this.player = audioplayer;
		}

		@Override
		public final void onResult(final MediaInfo mediaInfo) {
			// The item given at construction goes along with the result, not whatever item the player
			// holds now.
			player.onMediaInfo(item, mediaInfo);
		}

		@Override
		public final void onMessage(final String message, int messageType) {
		    // Only messages of type -3 and -1 are kept
		    if (messageType == -3 || messageType == -1) {
	            // Messages are posted before onResult on the same main-thread handler, so this
	            // text is in place before the result is handled.
	            player.trackInfoMessage = message;
	        }
	    }

		private final AudioItem item;

		private final Audioplayer_1609216123_4a3f0f559b player;
	}

	/**
	 * Fills the info fields from real tags and shows dialog 2; onMediaInfo calls it only with
	 * non-empty metadata.
	 */
	static final class TrackTagsCallback implements InfoCallback {

		final Audioplayer_1609216123_4a3f0f559b player;
		final AudioItem audioItem;

		TrackTagsCallback(final Audioplayer_1609216123_4a3f0f559b audioplayer, 
			final AudioItem audioItem) {

			this.audioItem = audioItem;
			this.player = audioplayer;
		}

		@Override
		public final void onInfo(final TrackMetadata trackMetadata) {
			// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
			player.removeDialog(3);

			player.clearTrackInfo();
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

			// composeTrackInfo must follow the field assignments, since it formats them into the
			// text the dialog shows.
			player.composeTrackInfo();
			// Set before showDialog(2), so the dialog finds the info marked as loaded.
			player.trackInfoLoaded = true;
			player.updateTrackInfoDialog();

			// The first time, showDialog(2) creates the dialog with the composed text; afterwards
			// it reuses that dialog.
			player.showDialog(2);

		}


	}

	/**
	 * Runs when no metadata is available: the same fields as onInfo are filled, with everything except
	 * title and description blank.
	 */
	static final class NoTagsRunnable implements Runnable {

		final Audioplayer_1609216123_4a3f0f559b player;
		final AudioItem audioItem;

		NoTagsRunnable(final Audioplayer_1609216123_4a3f0f559b audioplayer, 
			final AudioItem audioItem) {

			this.audioItem = audioItem;
			this.player = audioplayer;
		}

	    @Override
	    public final void run() {
	        // Removing dialog 3 first takes the loading message off the screen.
	        player.removeDialog(3);

			player.clearTrackInfo();
			player.infoTitle = audioItem.title;

			player.infoArtist = ""; 
			player.infoAlbum = ""; 
			player.infoYear = "";

			player.infoGenre = "";
			player.infoDescription = audioItem.description;

			player.composeTrackInfo();
			player.trackInfoLoaded = true;
			// As in onInfo, updateTrackInfoDialog runs once the fields are filled and the info is marked
			// loaded.
			player.updateTrackInfoDialog();

			player.showDialog(2);
	    }	
	}

	/**
	 * Failure path: dismisses dialog 3, like the other paths, but shows a long toast instead of dialog
	 * 2.
	 */
	static final class NoInfoRunnable implements Runnable {

		final Audioplayer_1609216123_4a3f0f559b player;

		NoInfoRunnable(final Audioplayer_1609216123_4a3f0f559b audioplayer) {
			this.player = audioplayer;
		}

	    @Override
	    public final void run() {
	        player.removeDialog(3);
	        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }	
	}
}
