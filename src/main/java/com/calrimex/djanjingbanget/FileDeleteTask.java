/*
 * Every path is attempted even after a failure, and the result is true only if each delete call
 * returned true; with no paths the result is true.
 */
package com.calrimex.djanjingbanget;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells its callback, on the main thread, whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths)
			result &= new File(path).delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
