/*
 * Counterpart of AudioCacheLoader: onHandleIntent takes the parcelled index, encodes it with
 * AudioCacheMap.writeTo and names the reply after the outcome.
 */
package com.norratia.katakancintabmbp;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache index it is given (extra AUDIO_CACHE) to the app-private file FILENAME,
 * on its worker thread, and broadcasts SAVED, or ERROR, with that FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.norratia.katakancintabmbp.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.norratia.katakancintabmbp.extra.AUDIO_CACHE");
		// Starts as success and turns into ERROR only if opening, writing or closing throws an
		// IOException. The word is then appended to the broadcast action.
		String result = "SAVED";
		try
		{
			// MODE_PRIVATE truncates an existing file, so the earlier index is gone once the open
			// succeeds.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try
			{
				cache.writeTo(out);
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			result = "ERROR";
		}

		Intent done = new Intent("com.norratia.katakancintabmbp.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.norratia.katakancintabmbp.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
