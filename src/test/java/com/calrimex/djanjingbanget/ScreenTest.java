/*
 * Robolectric tests drive the player activity through one AppHost. They launch it, read the
 * rendered track list as lines of "title | STATE", tap or long-press rows, and wait for work that
 * finishes after the click returns. The sample playlist, the track info dialog or toast, and the
 * cache download and delete are each checked this way. The last two tests check how the column
 * grid picks its span count.
 */
package com.calrimex.djanjingbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * JUnit builds a new instance for every test, so each test gets its own host.
	 */
	private final AppHost host = new AppHost();

	private static RecyclerView grid(Audioplayer_1609216123_4a3f0f559b activity) {
		return activity.findViewById(R.id.tracks);
	}

	/**
	 * The metadata shadow matches entries by data source, so the URL and the empty header map must
	 * equal what the player reads for that track.
	 */
	private static DataSource source(String url) {
		return DataSource.toDataSource(url, new HashMap<String, String>());
	}

	/**
	 * String.valueOf turns the dialog's CharSequence message into a String for the contains and
	 * equals checks.
	 */
	private static String infoShown() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void startsWithTheSamplePlaylistExpandedAndSavedThenLoadsItFromItsFile() throws Exception {
		String samples = "Morning | READY\nRiver | READY\nNight | READY\n";
		Audioplayer_1609216123_4a3f0f559b first = host.launch().get();
		assertEquals(samples, AppHost.screen(first));
		// The first launch has no playlist file, so it expands the samples and writes them,
		// leaving the status SAVED. After newProcess the same rows come from that file, so the
		// status is FRESH.
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1609216123_4a3f0f559b_PlaylistManager.readStatus(host.app));
		host.newProcess();
		assertEquals(samples, AppHost.screen(host.launch().get()));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1609216123_4a3f0f559b_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void aTapShowsTheTracksInfoWithTagsWithoutTagsOrAToastWhenNothingIsRead() throws Exception {
		// Morning gets artist, album and year but no genre, so its Genre line is empty. River gets
		// nothing, so every tag is blank. Night throws, which must give a toast instead of a
		// dialog.
		ShadowMediaMetadataRetriever.addMetadata(source("http://localhost:8000/morning.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source("http://localhost:8000/morning.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(source("http://localhost:8000/morning.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addException(source("http://localhost:8000/night.mp3"), new IllegalArgumentException("unreadable"));
		Audioplayer_1609216123_4a3f0f559b activity = host.launch().get();
		grid(activity).getChildAt(0).performClick();
		// The info is filled in after the click returns, so wait until the dialog names the track
		// before comparing. The text after the blank line is the track's description.
		host.waitFor(() -> infoShown().contains("Morning"));
		assertEquals("Title: Morning\nArtist: Ann\nAlbum: Dawn\nYear: 2020\nGenre: \n\nA slow start to the day", infoShown());
		grid(activity).getChildAt(1).performClick();
		host.waitFor(() -> infoShown().contains("River"));
		assertEquals("Title: River\nArtist: \nAlbum: \nYear: \nGenre: \n\nWater over stones", infoShown());
		grid(activity).getChildAt(2).performClick();
		host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The exception's message is kept on the activity, so the cause can be checked apart from
		// the toast text.
		assertEquals("unreadable", activity.trackInfoMessage);
	}

	@Test
	public void aLongPressDownloadsTheTrackIntoTheCacheAndAnotherDeletesIt() throws Exception {
		HttpServer server = host.serve();
		try {
			// Writing a one-track playlist file before launch makes the activity load it instead
			// of the samples.
			Playlist playlist = new Playlist.Builder("id", "name").addTracks(new String[] {AppHost.url(server, "/song.mp3")},
					new String[] {"Song"}, new String[] {""}, new String[] {"audio/mpeg"}).build();
			new Playlist.Serializer(playlist).write(host.app, Audioplayer_1609216123_4a3f0f559b.PLAYLIST_FILE);
			Audioplayer_1609216123_4a3f0f559b activity = host.launch().get();
			// The first long press downloads the track and the second deletes it. settle lets that
			// work finish before the screen is read.
			grid(activity).getChildAt(0).performLongClick();
			host.settle();
			assertEquals("Song | DOWNLOADED\n", AppHost.screen(activity));
			File file = new File(activity.audioCache.getFilePath(AppHost.url(server, "/song.mp3")));
			assertTrue(file.exists());
			grid(activity).getChildAt(0).performLongClick();
			host.settle();
			assertEquals("Song | READY\n", AppHost.screen(activity));
			assertFalse(file.exists());
		} finally {
			// Stopping with a delay of 0 in finally frees the server's port even when an assertion
			// fails.
			server.stop(0);
		}
	}

	/**
	 * A grid twice the screen's width, not laid out when it is attached.
	 */
	private ColumnGridLayoutManager wideGrid() throws Exception {
		Audioplayer_1609216123_4a3f0f559b activity = host.launch().get();
		RecyclerView wide = new RecyclerView(activity);
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
		wide.setLayoutManager(layout);
		FrameLayout frame = new FrameLayout(activity);
		// The grid is twice the screen's width and 100 pixels tall.
		frame.addView(wide, new FrameLayout.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), 100));
		activity.setContentView(frame);
		// Before layout the span count is still the 3 passed in, so any change comes from the
		// layout pass in settle.
		assertEquals(3, layout.getSpanCount());
		host.settle();
		return layout;
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenAWideGridGetsTheColumnCountNearestTheScreenWidthOverTheGivenCount() throws Exception {
		// The column width is the screen width over 3, so a grid twice the screen's width fits 2 ×
		// 3 = 6 columns.
		assertEquals(6, wideGrid().getSpanCount());
	}

	@Test
	public void elsewhereTheGivenColumnCountStays() throws Exception {
		// Without the large qualifier the same wide grid keeps its 3 columns.
		assertEquals(3, wideGrid().getSpanCount());
	}
}
