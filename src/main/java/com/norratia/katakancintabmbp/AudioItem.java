/*
 * Track record made of a fixed identity (type, uri, title, description) and mutable artist, album
 * and year tags, passed between components as a Parcelable. The type word is resolved to an
 * AudioPlayerType on every query, so isAsset, isRemote and isStream ignore case and are all false
 * for an unknown word. Sameness, in contrast, compares the raw type strings exactly.
 */
package com.norratia.katakancintabmbp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type is a word of the *_track_types arrays (asset, remote, live,
 * podcast); the uri is a file name under the playlist's asset folder for an asset, else a URL. The
 * uri is also the item's cache key.
 */
public final class AudioItem implements Parcelable {

	/** How much of the item's file the cache holds. */
	enum CacheState {
		NONE, PARTIAL, COMPLETE;

		boolean isComplete() {
			return this == COMPLETE;
		}
	}

	/** The user's download choices for the item. */
	static final class DownloadOptions {
		private final boolean allowMetered;

		DownloadOptions(boolean allowMetered) {
			this.allowMetered = allowMetered;
		}

		boolean allowMeteredDownload() {
			return allowMetered;
		}
	}

	/**
	 * Its type and uri are null and its title and description are empty strings.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, "", "");

	private final String type;
	private final String uri;
	private final String title;
	private final String description;
	private String artist;
	private String album;
	private String year;
	/**
	 * Both fields are final and set here, so every item reports NONE and allows metered downloads,
	 * and neither is written to the parcel.
	 */
	private final CacheState cacheState = CacheState.NONE;
	private final DownloadOptions downloadOptions = new DownloadOptions(true);

	public AudioItem(String type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** A placeholder that is the same as no item, not even itself. */
	static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are items of the same track; false when either is null. */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	/** Same kind and same uri. */
	boolean isSameAs(AudioItem other) {
		// The uri must be non-null and equal. Types match when both are null or when they are
		// equal strings, with case counting, unlike getPlayerType. Items typed "Remote" and
		// "remote" with one uri are therefore different tracks.
		return other != null && uri != null && uri.equals(other.uri)
				&& (type == null ? other.type == null : type.equals(other.type));
	}

	public String getType() {
		return type;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	/** The kind named by the type word, or null for an unknown word. */
	AudioPlayerType getPlayerType() {
		// Resolved afresh on every call; nothing is cached in the item.
		return AudioPlayerType.of(type);
	}

	boolean isAsset() {
		return getPlayerType() == AudioPlayerType.ASSET;
	}

	boolean isRemote() {
		return getPlayerType() == AudioPlayerType.REMOTE;
	}

	/** A live stream: the share text carries its URL. */
	boolean isStream() {
		return getPlayerType() == AudioPlayerType.LIVE;
	}

	/** Only remote files can be downloaded into the cache. */
	boolean isCacheable() {
		return isRemote();
	}

	CacheState getCacheState() {
		return cacheState;
	}

	DownloadOptions getDownloadOptions() {
		return downloadOptions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Must stay in the order createFromParcel reads. The four constructor fields come first,
		// then the three tags; null strings survive the round trip.
		out.writeString(type);
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the four reads land on type, uri, title
			// and description in that order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
