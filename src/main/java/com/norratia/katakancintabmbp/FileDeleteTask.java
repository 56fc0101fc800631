/*
 * Runs File.delete on an AsyncTask worker thread for the one path given to execute, then passes
 * the result to a FileDeleteCallback on the main thread.
 */
package com.norratia.katakancintabmbp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then hands the outcome to its callback on the main
 * thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; any others are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onFileDeleted(deleted.booleanValue());
	}
}
