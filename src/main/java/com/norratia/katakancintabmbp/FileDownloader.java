/*
 * Works through queued intents one at a time on the IntentService worker thread. A download intent
 * opens an HTTP connection, checks the status and MIME type, streams the body into a part file and
 * renames it into place, and every outcome becomes one result broadcast. A cancel is seen twice:
 * onStartCommand on the main thread records its URI in cancelled, which the copy loop polls
 * between buffers, and its queued copy later clears any entry left over.
 */
package com.norratia.katakancintabmbp;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time on its worker thread, and reports
 * by the broadcasts DOWNLOADING, DOWNLOADED (with AUTOPLAY echoed), CANCELLED and ERROR (with
 * ERROR_MESSAGE), each with FROM_URI. It asks for ACCEPT_HEADER, turns down an answer whose MIME
 * type is in UNACCEPTABLE_MIME_TYPES, and keeps a file already at TO_PATH unless OVERWRITE is set.
 * The bytes go to TO_PATH + ".part" first and are renamed once complete.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Extra keys are EXTRA plus a name, and broadcast actions are BROADCAST plus an event name,
	 * such as BROADCAST + "ERROR".
	 */
	private static final String ACTION_CANCEL = "com.norratia.katakancintabmbp.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.norratia.katakancintabmbp.FileDownloader.broadcast.";
	private static final String EXTRA = "com.norratia.katakancintabmbp.extra.";

	/**
	 * URIs whose download is to stop; added on the main thread, taken on the worker thread.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is acted on here, so that it reaches a download that is already running. It is
		// still queued, and onHandleIntent then forgets it.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		// Every intent, cancels included, is queued, so onHandleIntent sees them in arrival order.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			// Clears an entry that no running download consumed, such as one whose download had
			// already finished, so a later download of the same URI is not stopped at its first
			// buffer.
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
		boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

		// DOWNLOADED is the default result; it is also what gets sent, with no download, when the
		// file exists and OVERWRITE is false.
		Intent result = new Intent(BROADCAST + "DOWNLOADED");
		result.putExtra(EXTRA + "TO_PATH", toPath);
		result.putExtra(EXTRA + "AUTOPLAY", autoPlay);
		File to = new File(toPath);
		if(overwrite || !to.exists())
		{
			Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
			downloading.putExtra(EXTRA + "TO_PATH", toPath);
			send(downloading, fromUri);

			File part = new File(toPath + ".part");
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection)new URL(fromUri).openConnection();
				if(accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// Example: a Content-Type of "Audio/MPEG; charset=x" becomes "audio/mpeg"; with no
				// Content-Type the type is "", which is tested against the list like any other.
				String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				// A non-200 status is checked before the MIME type, and in either error case the
				// body is never read.
				if(code != HttpURLConnection.HTTP_OK)
					result = error("HTTP " + code + " " + connection.getResponseMessage());
				else if((unacceptable != null) && unacceptable.contains(mimeType))
					result = error("Unacceptable MIME type " + mimeType);
				else
				{
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					boolean stopped = false;
					try
					{
						byte[] buffer = new byte[8192];
						int count;
						// The cancel flag is tested, and consumed by remove, before each read, so
						// a cancel stops the copy within one 8192-byte buffer; stopped tells a
						// cancelled loop from one that reached end of stream.
						while(!(stopped = cancelled.remove(fromUri)) && ((count = in.read(buffer)) != -1))
							out.write(buffer, 0, count);
					}
					finally
					{
						// Both streams close even when a read or write throws; that IOException
						// then reaches the catch below, which deletes the part file.
						out.close();
						in.close();
					}
					// Only a complete copy is renamed onto TO_PATH, so a file is never
					// half-written there; a cancelled copy is deleted and TO_PATH stays untouched.
					if(stopped)
					{
						part.delete();
						result = new Intent(BROADCAST + "CANCELLED");
					}
					else if(!part.renameTo(to))
						result = error("Could not rename " + part + " to " + to);
				}
			}
			catch(IOException e)
			{
				// An IOException from connecting, reading or writing discards the part file and
				// sends its text as ERROR_MESSAGE.
				part.delete();
				result = error(e.toString());
			}
			finally
			{
				// Runs on every path, errors included, so the connection is always released.
				if(connection != null)
					connection.disconnect();
			}
		}
		// Exactly one result is sent per download intent: DOWNLOADED, CANCELLED or ERROR.
		send(result, fromUri);
	}

	/**
	 * Builds an ERROR broadcast; send adds the category and FROM_URI.
	 */
	private static Intent error(String message)
	{
		Intent error = new Intent(BROADCAST + "ERROR");
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		return error;
	}

	private void send(Intent broadcast, String fromUri)
	{
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
		sendBroadcast(broadcast);
	}
}
