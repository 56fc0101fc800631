/*
 * Map from URI string to CacheItem behind the AudioCacheStore calls. Lookups of unknown URIs
 * return defaults without adding an entry, while every setter goes through item(), which adds one.
 * Only status changes reach the single listener. Two matching encodings exist, writeTo/readFrom
 * for data streams and writeToParcel/CREATOR for parcels. Both write the count, then for each
 * entry its key, status name, cached flag, file path and position.
 */
package com.norratia.katakancintabmbp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory audio cache index, keyed by audio URI. Setting anything for an unknown URI adds
 * an entry for it. It is changed from the main thread and from background tasks, so every access
 * is synchronised. It travels to and from the saver and loader services as a Parcelable, and they
 * write and read it with writeTo and readFrom.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/**
	 * One shared mutable instance: anything set on it is seen by every user of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * At most one listener; setListener replaces it, and null turns reporting off.
	 */
	private CacheListener listener;

	/**
	 * Not synchronized itself. Its callers hold the lock, except readFrom and createFromParcel,
	 * which fill a new map that no other thread can reach yet.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if(item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getCacheItem(String uri)
	{
		CacheItem item = items.get(uri);
		// A known URI gives the live entry, so its fields are the index's own. An unknown URI
		// gives a new CacheItem, and changing it leaves the index untouched.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public synchronized void setFilePath(String uri, String filePath)
	{
		item(uri).filePath = filePath;
	}

	@Override
	public synchronized void setStatus(String uri, CacheStatus status)
	{
		CacheItem item = item(uri);
		// Setting the status it already has notifies nobody. The listener is called while the lock
		// is held, on the caller's thread.
		if(item.status != status)
		{
			item.status = status;
			if(listener != null)
				listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * The folder "audio" in the application's cache folder.
	 */
	@Override
	public String getCacheDirectory()
	{
		// Reads no map state, so it needs no lock; NetworkChecker.context must be set before the
		// first call.
		return new File(NetworkChecker.context.getCacheDir(), "audio").getPath();
	}

	@Override
	public synchronized void setCached(String uri, boolean cached)
	{
		item(uri).cached = cached;
	}

	@Override
	public synchronized String getFilePath(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item.filePath : "";
	}

	/**
	 * The name of the URI's file in the cache folder: a hash of the whole URI, so that files of the
	 * same name from different places stay apart, then the URI's last path segment.
	 */
	@Override
	public String getFileName(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		// The hash and an underscore come first. Any character outside letters, digits, dot,
		// underscore and hyphen in the last segment becomes an underscore, e.g. "a b.mp3" ends the
		// name as "a_b.mp3". With no path segment the name ends at the underscore.
		return Integer.toHexString(uri.hashCode()) + "_" + ((name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
	}

	@Override
	public String createFilePath(String uri)
	{
		return new File(getCacheDirectory(), getFileName(uri)).getPath();
	}

	@Override
	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) && item.cached;
	}

	@Override
	public synchronized CacheStatus getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item.status : CacheStatus.NONE;
	}

	@Override
	public synchronized boolean containsItem(String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public synchronized void setPosition(String uri, int position)
	{
		item(uri).position = position;
	}

	@Override
	public synchronized void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public synchronized void setPositionAndStatus(String uri, int position, CacheStatus status)
	{
		item(uri).position = position;
		// setStatus takes the same monitor again, which Java allows. Position and status therefore
		// change under one lock hold, and the listener fires only if the status differs.
		setStatus(uri, status);
	}

	synchronized void writeTo(DataOutputStream out) throws IOException
	{
		// Entries come out in HashMap order, which is arbitrary; readFrom does not depend on it.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			out.writeUTF(item.filePath);
			out.writeInt(item.position);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map. A repeated key overwrites the earlier entry
		// because item() returns the existing one. valueOf throws IllegalArgumentException for a
		// name that is not a CacheStatus constant.
		for(int count = in.readInt(); count > 0; --count)
		{
			CacheItem item = map.item(in.readUTF());
			item.status = CacheStatus.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.filePath = in.readUTF();
			item.position = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			// The boolean travels as the int 1 or 0 and is read back as true for any non-zero
			// value.
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.filePath);
			out.writeInt(item.position);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			for(int count = in.readInt(); count > 0; --count)
			{
				// Same field order as writeToParcel; reading a field out of turn would shift every
				// later one.
				CacheItem item = map.item(in.readString());
				item.status = CacheStatus.valueOf(in.readString());
				item.cached = (in.readInt() != 0);
				item.filePath = in.readString();
				item.position = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
