/*
 * An AsyncTask that takes one URL, reads its tags with MediaMetadataRetriever in the background,
 * and passes the result to its TrackInfoListener in onPostExecute.
 */
package com.norratia.katakancintabmbp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL and hands them to the listener on the UI
 * thread; a file that cannot be read gives TrackMetadata.empty(). A cancelled task reports nothing.
 */
final class UrlLoadTask extends AsyncTask<String, Void, TrackMetadata> implements PendingTask {

	private final TrackInfoListener listener;

	UrlLoadTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is used; the empty header map adds no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetLoadTask.readTags(retriever);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			return TrackMetadata.empty();
		}
		finally {
			try {
				// release runs in finally so the retriever is freed on both paths; an IOException
				// from it is only printed.
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onResult(metadata);
	}
}
