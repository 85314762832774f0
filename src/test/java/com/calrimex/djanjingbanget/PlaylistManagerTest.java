/*
 * Treats the two playlist managers as services driven by intents: each Manager record holds one
 * manager's class, action prefix and static accessors, so a test body written once loops over
 * both. Jobs start as action intents with extras under EXTRA, AppHost settles them, and each test
 * then reads the manager's status, its current playlist and the broadcasts listen() recorded. The
 * current playlist is static, so tests set it directly before a job, and AppHost's constructor
 * clears it.
 */
package com.calrimex.djanjingbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each test runs its jobs through both playlist managers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.calrimex.djanjingbanget.PlaylistManager.extra.";
	private final AppHost host = new AppHost();

	/**
	 * One manager's class, action prefix and static queries as functions, so a test body works on
	 * either.
	 */
	private static final class Manager {
		final Class<?> type;
		final String prefix;
		final Supplier<PlaylistStatus> status;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;
		final Function<String, Intent> load;
		/**
		 * True while a load runs and neither a save nor an expansion does, built from three of the
		 * manager's own queries.
		 */
		final BooleanSupplier loadingNotSaving;
		/** The fields its expansion keeps, as describe() shows them. */
		final String expanded;

		Manager(Class<?> type, String prefix, Supplier<PlaylistStatus> status, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
				Function<String, Intent> load, BooleanSupplier loadingNotSaving, String expanded) {
			this.type = type;
			this.prefix = prefix;
			this.status = status;
			this.setCurrent = setCurrent;
			this.current = current;
			this.load = load;
			this.loadingNotSaving = loadingNotSaving;
			this.expanded = expanded;
		}
	}

	/**
	 * The builder sets all nine fields, yet after expansion the first manager shows null for
	 * title, imageUrl and link, and the second for name, coverPath and category.
	 */
	private final Manager[] managers = {
		new Manager(Audioplayer_1609216123_4a3f0f559b_PlaylistManager.class, Audioplayer_1609216123_4a3f0f559b_PlaylistManager.getPrefix(),
				() -> Audioplayer_1609216123_4a3f0f559b_PlaylistManager.readStatus(host.app),
				Audioplayer_1609216123_4a3f0f559b_PlaylistManager::setCurrentPlaylist, Audioplayer_1609216123_4a3f0f559b_PlaylistManager::getCurrentPlaylist,
				name -> Audioplayer_1609216123_4a3f0f559b_PlaylistManager.createLoadIntent(host.app, name),
				() -> Audioplayer_1609216123_4a3f0f559b_PlaylistManager.isLoadingOrExpanding(host.app)
						&& !Audioplayer_1609216123_4a3f0f559b_PlaylistManager.isSavingOrExpanding(host.app)
						&& !Audioplayer_1609216123_4a3f0f559b_PlaylistManager.isExpanding(host.app),
				"id|name|null|description|author|cover|null|category|null"),
		new Manager(Audioplayer_1603415954_d55075050b_PlaylistManager.class, Audioplayer_1603415954_d55075050b_PlaylistManager.getActionPrefix(),
				() -> Audioplayer_1603415954_d55075050b_PlaylistManager.getStatus(host.app),
				Audioplayer_1603415954_d55075050b_PlaylistManager::setCurrentPlaylist, Audioplayer_1603415954_d55075050b_PlaylistManager::getCurrentPlaylist,
				name -> Audioplayer_1603415954_d55075050b_PlaylistManager.createLoadIntent(host.app, name),
				() -> Audioplayer_1603415954_d55075050b_PlaylistManager.isLoading(host.app)
						&& !Audioplayer_1603415954_d55075050b_PlaylistManager.isSaving(host.app)
						&& !Audioplayer_1603415954_d55075050b_PlaylistManager.isExpanding(host.app),
				"id|null|title|description|author|null|image|null|link"),
	};

	private Intent intent(Manager manager, String action) {
		// An explicit intent to the manager's class whose action is the prefix, then action., then
		// the name, as prefix + action.SAVE.
		return new Intent(manager.prefix + "action." + action, null, host.app, manager.type);
	}

	private static String describe(Playlist playlist) {
		StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.name, playlist.title, playlist.description,
				playlist.author, playlist.coverPath, playlist.imageUrl, playlist.category, playlist.link));
		for (AudioItem item : playlist.tracks)
			text.append("\n").append(String.join("|", item.file, item.title, item.description, item.trackType));
		return text.toString();
	}

	/**
	 * The broadcasts heard, one line each: the action's last word and the STATUS extra.
	 */
	private static List<String> lines(List<Intent> heard) {
		List<String> lines = new ArrayList<>();
		for (Intent intent : heard)
			lines.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
		// Cleared, so a later call sees only newer broadcasts.
		heard.clear();
		return lines;
	}

	private List<Intent> listen(Manager manager) {
		// host.listen adds the package prefix back, so it is cut off here.
		String prefix = manager.prefix.substring("com.calrimex.djanjingbanget.".length()) + "broadcast.";
		return host.listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED",
				prefix + "PLAYLIST_NOT_LOADED", prefix + "ERROR");
	}

	@Test
	public void expandsFromTheArraysSavesAndLoadsBackEveryField() throws Exception {
		for (Manager manager : managers) {
			List<Intent> heard = listen(manager);
			Playlist.Builder builder = new Playlist.Builder("id", "name");
			builder.playlist.title = "title";
			builder.description = "description";
			builder.author = "author";
			builder.coverPath = "cover";
			builder.imageUrl = "image";
			builder.category = "category";
			builder.link = "link";
			// The static current playlist is what EXPAND fills and SAVE writes.
			manager.setCurrent.accept(builder.build());
			host.app.startService(intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types));
			host.settle();
			String expanded = describe(manager.current.get());
			assertEquals(manager.expanded + "\nhttp://localhost:8000/morning.mp3|Morning|A slow start to the day|audio/mpeg",
					expanded.substring(0, expanded.indexOf("\n", expanded.indexOf("\n") + 1)));
			host.app.startService(intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", "list"));
			host.settle();
			assertEquals(PlaylistStatus.SAVED, manager.status.get());
			// Cleared, so the load below has to rebuild the playlist from the file.
			manager.setCurrent.accept(null);
			host.app.startService(manager.load.apply("list"));
			host.settle();
			assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, PLAYLIST_LOADED null]", lines(heard).toString());
			assertEquals(PlaylistStatus.FRESH, manager.status.get());
			assertEquals(expanded, describe(manager.current.get()));
			// The load also hands this same object to AudioService.
			assertSame(manager.current.get(), AudioService.playlist);
		}
	}

	@Test
	public void stateMissingUnreadableAndUnnamedFilesAreNotLoaded() throws Exception {
		Files.write(host.app.getFileStreamPath("old").toPath(), "1\n{}\n".getBytes());
		Files.write(host.app.getFileStreamPath("bad").toPath(), "not a playlist\n".getBytes());
		for (Manager manager : managers) {
			List<Intent> heard = listen(manager);
			// old has timestamp 1, far more than 60000 ms in the past, so it is STALE and never
			// parsed, though its {} has no tracks.
			host.app.startService(intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
			host.app.startService(manager.load.apply("none"));
			host.app.startService(manager.load.apply("bad"));
			// An empty name is refused with ERROR rather than PLAYLIST_NOT_LOADED.
			host.app.startService(manager.load.apply(""));
			host.settle();
			// Broadcasts arrive in the order the intents were started, and the last one's
			// ERROR_LOADING is the status left.
			assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR ERROR_LOADING]",
					lines(heard).toString());
			assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.get());
		}
	}

	@Test
	public void cancelStopsTheRunningLoadAndTheQueuedExpansion() throws Exception {
		for (Manager manager : managers) {
			List<Intent> heard = listen(manager);
			manager.setCurrent.accept(new Playlist.Builder("id", "name").build());
			// The load reads from a pipe, so it is still running when the cancel comes.
			File pipe = host.app.getFileStreamPath("pipe");
			pipe.delete();
			// Needs mkfifo on the machine; opening a FIFO for reading blocks until a writer opens
			// it, which keeps the load at LOADING.
			assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
			host.app.startService(manager.load.apply("pipe"));
			host.deliver();
			// The step is empty, as the load runs on its own thread; this only polls.
			AppHost.until(() -> manager.status.get() == PlaylistStatus.LOADING, () -> { });
			assertTrue(manager.loadingNotSaving.getAsBoolean());
			host.app.startService(intent(manager, "EXPAND"));
			// EXPAND waits behind the load and CANCEL arrives while the load runs; the cancel has
			// to stop both.
			host.app.startService(intent(manager, "CANCEL"));
			host.deliver();
			// Writing now lets the blocked read go on; the piped playlist must not become current,
			// as checked below.
			Files.write(pipe.toPath(), (System.currentTimeMillis() + "\n{\"id\":\"piped\",\"tracks\":[]}\n").getBytes());
			host.settle();
			assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", lines(heard).subList(0, 2).toString());
			assertEquals("id", manager.current.get().id);
			assertFalse(manager.loadingNotSaving.getAsBoolean());
		}
	}
}
