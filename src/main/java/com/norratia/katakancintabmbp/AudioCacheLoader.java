/*
 * Background service that answers a file-name request with exactly one broadcast. onHandleIntent
 * opens the named private file, decodes it with AudioCacheMap.readFrom and sends the result, so
 * callers only ever see the index through that broadcast.
 */
package com.norratia.katakancintabmbp;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache index from the app-private file FILENAME, on its worker thread, and
 * broadcasts LOADED with FILENAME and the index (extra AUDIO_CACHE), or ERROR with FILENAME.
 * A file that does not exist yet gives LOADED with an empty index, so that the service saves its
 * index to that file later.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
		Intent done = new Intent("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.LOADED");
		try
		{
			// openFileInput throws FileNotFoundException, which is caught below before the broader
			// IOException, so a missing file never counts as an error.
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try
			{
				done.putExtra("com.norratia.katakancintabmbp.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
			}
			finally
			{
				// Closing in finally releases the file even when readFrom fails partway through. A
				// failure while closing also ends in ERROR.
				in.close();
			}
		}
		catch(FileNotFoundException e)
		{
			done.putExtra("com.norratia.katakancintabmbp.extra.AUDIO_CACHE", new AudioCacheMap());
		}
		catch(IOException e)
		{
			// When decoding fails, the AUDIO_CACHE extra is never set on the reply.
			done.setAction("com.norratia.katakancintabmbp.AudioCacheLoader.broadcast.ERROR");
		}

		done.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name goes out in every outcome, so a receiver can tell replies for different
		// files apart.
		done.putExtra("com.norratia.katakancintabmbp.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
