/*
 * Fetches the status page on the AsyncTask worker thread, strips its markup, splits it into seven
 * fields and builds a PlaybackEvent. On any failure the fetch returns null and leaves a code in
 * error. onPostExecute turns null into onError followed by onEvent, so the listener gets exactly
 * one onEvent per completed task.
 */
package com.norratia.katakancintabmbp;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page 7.html at the scheme, host and
 * port of the stream's URL holds the line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * The listener hears on the UI thread. After onError it also gets PlaybackEvent.empty(), so the
 * screen takes down its progress dialog and shows what the item holds. A cancelled task reports
 * nothing.
 */
final class MetadataTask extends AsyncTask<String, Void, PlaybackEvent> implements PendingTask {

	private final PlaybackListener listener;
	private String uri;
	/**
	 * Set on the worker thread just before null is returned, and read in onPostExecute after
	 * doInBackground has finished.
	 */
	private int error;

	MetadataTask(PlaybackListener listener) {
		this.listener = listener;
	}

	@Override
	protected PlaybackEvent doInBackground(String... uris) {
		uri = uris[0];
		StringBuilder body = new StringBuilder();
		try {
			URL stream = new URL(uri);
			// Keeps the scheme, host and port; getPort gives -1 when the URL names no port, which
			// leaves the scheme's default port in use.
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			// The server sends this page only to a browser; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				Reader reader = new InputStreamReader(in, "UTF-8");
				char[] buffer = new char[1024];
				for (int n; (n = reader.read(buffer)) != -1;) {
					body.append(buffer, 0, n);
				}
				reader.close();
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			// Also covers a malformed URL, since MalformedURLException is an IOException.
			error = -1;
			return null;
		}
		// The line is the page's text without its tags; the song title may hold commas.
		String[] fields = body.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			return new PlaybackEvent(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e) {
			// A field that is not a number and a line with too few fields both give -3.
			error = -3;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			error = -3;
		}
		return null;
	}

	@Override
	protected void onPostExecute(PlaybackEvent event) {
		if (event == null) {
			listener.onError(uri, error);
			event = PlaybackEvent.empty();
		}
		listener.onEvent(event);
	}
}
