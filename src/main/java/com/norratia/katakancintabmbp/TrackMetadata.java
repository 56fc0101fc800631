/*
 * An immutable value of six tag strings, with one shared instance for the case where every tag is
 * null.
 */
package com.norratia.katakancintabmbp;

/**
 * The tags of one audio file; a tag the file lacks is null. Made by TrackMetadataBuilder.
 */
final class TrackMetadata {

	/**
	 * Built once from an empty builder, so all six fields are null and every empty() call returns
	 * this same object.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

	final String title;
	final String artist;
	final String album;
	final String year;
	/** Milliseconds, as text. */
	final String duration;
	final String genre;

	TrackMetadata(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/** No tags, for a file that could not be read. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * Getters exist only for artist, album and year; the other fields are read directly.
	 */
	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
