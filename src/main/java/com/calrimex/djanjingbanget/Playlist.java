/*
 * Holds a playlist's nine text fields and its track list, and moves it between memory and a
 * private file. Serializer reads in two calls: open takes the timestamp and the raw JSON line,
 * then read parses them, so a caller can judge the file's age before parsing. write builds the
 * JSON and stamps it with the current time. Builder fills a playlist from parallel arrays. Both
 * keep a volatile state that another thread can set to cancelled, and their loops check it between
 * tracks; PlaylistLoader and PlaylistExpander only give their methods other names.
 */
package com.calrimex.djanjingbanget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is stored in an app's private file as two lines: the time it was
 * written, then the playlist as JSON.
 */
public class Playlist {
	String id;
	String name;
	String title;
	String description;
	String author;
	String coverPath;
	String imageUrl;
	String category;
	String link;
	/**
	 * Filled in order by Serializer.read or Builder.addTracks; the list itself is final, so
	 * callers add to it rather than replace it.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * JSON keys for the nine fields, in the order values() returns them and setValues takes them,
	 * so the three must change together.
	 */
	private static final String[] FIELDS = {"id", "name", "title", "description", "author", "coverPath", "imageUrl", "category", "link"};

	private String[] values() {
		return new String[] {id, name, title, description, author, coverPath, imageUrl, category, link};
	}

	/**
	 * Takes at least nine values, by FIELDS index; read passes a fresh array of exactly that
	 * length.
	 */
	private void setValues(String[] values) {
		id = values[0];
		name = values[1];
		title = values[2];
		description = values[3];
		author = values[4];
		coverPath = values[5];
		imageUrl = values[6];
		category = values[7];
		link = values[8];
	}

	/**
	 * Reads and writes a playlist file. A cancel sets state to CANCELLED from another thread and
	 * stops the reading between tracks.
	 */
	public static class Serializer {
		public enum State { IDLE, READING, WRITING, DONE, CANCELLED, FAILED }

		/**
		 * Volatile so a CANCELLED written by another thread is seen by the read loop between
		 * tracks.
		 */
		volatile State state = State.IDLE;
		/**
		 * Set by open from the file's first line, or by write to System.currentTimeMillis() at the
		 * time of writing.
		 */
		long timestamp;
		private Playlist playlist;
		/**
		 * The second line as open found it, kept until read parses it; null when the file has only
		 * one line.
		 */
		private String json;

		Serializer() {
		}

		Serializer(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file far enough to know its timestamp.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void open(Context context, String name) throws IOException {
			state = State.READING;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
				try {
					// String.valueOf turns a missing first line into the text null, so an empty
					// file fails in parseLong and ends as an IOException, just like a first line
					// that is not a number.
					timestamp = Long.parseLong(String.valueOf(reader.readLine()));
					json = reader.readLine();
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// Any IOException, FileNotFoundException included, leaves the state FAILED and is
				// rethrown unchanged.
				state = State.FAILED;
				throw e;
			} catch (NumberFormatException e) {
				state = State.FAILED;
				throw new IOException("No playlist in " + name, e);
			}
		}

		/**
		 * Needs open first, as it parses the stored json; a null line reaches JSONObject as the
		 * text null and fails as unreadable. Fields that are missing or JSON null come back as
		 * null, a missing tracks array fails the whole read, and a missing track field becomes an
		 * empty string through optString.
		 */
		Playlist read(Context context) throws IOException {
			try {
				JSONObject object = new JSONObject(String.valueOf(json));
				playlist = new Playlist();
				String[] values = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++)
					values[i] = object.isNull(FIELDS[i]) ? null : object.getString(FIELDS[i]);
				playlist.setValues(values);
				JSONArray tracks = object.getJSONArray("tracks");
				// On a cancel the loop stops between tracks; finish then leaves CANCELLED in
				// place, and the playlist returned holds only the tracks read so far.
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new AudioItem(track.optString("file"), track.optString("title"),
							track.optString("description"), track.optString("trackType")));
				}
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist", e);
			}
			finish();
			return playlist;
		}

		/**
		 * Needs the playlist given to the constructor. org.json's put drops a key whose value is
		 * null, so null fields are left out of the file; read turns them back into null, and null
		 * track fields into empty strings.
		 */
		void write(Context context, String name) throws IOException {
			state = State.WRITING;
			try {
				JSONObject object = new JSONObject();
				String[] values = playlist.values();
				for (int i = 0; i < FIELDS.length; i++)
					object.put(FIELDS[i], values[i]);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				object.put("tracks", tracks);
				// Stamped just before the file is opened; MODE_PRIVATE replaces any earlier file
				// of that name.
				timestamp = System.currentTimeMillis();
				Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(timestamp + "\n" + object + "\n");
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			finish();
		}

		/**
		 * Only a running read or write becomes DONE, so a CANCELLED or FAILED set in the meantime
		 * stays.
		 */
		private void finish() {
			if (state == State.READING || state == State.WRITING)
				state = State.DONE;
		}

		boolean isReading() {
			return state == State.READING;
		}

		boolean isWriting() {
			return state == State.WRITING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean isFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Builds a playlist whose tracks come from arrays of files, titles, descriptions and types,
	 * one track a file, in order. cancel() stops it between tracks.
	 */
	public static class Builder {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		private volatile State state = State.PENDING;
		final Playlist playlist = new Playlist();
		String description;
		String author;
		String coverPath;
		String imageUrl;
		String category;
		String link;

		Builder(String id, String name) {
			playlist.id = id;
			playlist.name = name;
		}

		/**
		 * files sets the count, so each other array needs at least files.length entries. The first
		 * call moves PENDING to RUNNING and its end moves RUNNING to DONE; a later call adds more
		 * tracks but leaves DONE as it is, and after cancel() no call adds any.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.PENDING)
				state = State.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++)
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			if (state == State.RUNNING)
				state = State.DONE;
			return this;
		}

		/**
		 * Copies the optional fields into the builder's one playlist and returns that same object
		 * on every call.
		 */
		Playlist build() {
			playlist.description = description;
			playlist.author = author;
			playlist.coverPath = coverPath;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.link = link;
			return playlist;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * The Serializer under the names that Audioplayer_1603415954_d55075050b_PlaylistManager uses.
	 */
	public static class PlaylistLoader extends Serializer {
		/**
		 * Lets a caller reach the CANCELLED value as LoadState.CANCELLED.
		 */
		public interface LoadState {
			State CANCELLED = State.CANCELLED;
		}

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			super(playlist);
		}

		void load(Context context, String name) throws IOException {
			open(context, name);
		}

		Playlist toPlaylist(Context context) throws IOException {
			return read(context);
		}

		void save(Context context, String name) throws IOException {
			write(context, name);
		}

		boolean isLoading() {
			return isReading();
		}

		boolean isSaving() {
			return isWriting();
		}

		boolean hasFailed() {
			return isFailed();
		}
	}

	/**
	 * The Builder under the names that Audioplayer_1603415954_d55075050b_PlaylistManager uses.
	 */
	public static class PlaylistExpander extends Builder {
		/**
		 * Leaves name null and stores the second argument as the title.
		 */
		PlaylistExpander(String id, String title) {
			super(id, null);
			playlist.title = title;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			addTracks(files, titles, descriptions, trackTypes);
			return this;
		}

		/**
		 * Answers isPending, so it is true only before the first expand.
		 */
		boolean isStarted() {
			return isPending();
		}

		boolean isExpanding() {
			return isRunning();
		}
	}
}
