/*
 * A fluent builder: each setter stores one tag and returns this so calls chain, and build passes
 * the six values to TrackMetadata.
 */
package com.norratia.katakancintabmbp;

/**
 * Collects the tags of one audio file, then builds its TrackMetadata.
 */
final class TrackMetadataBuilder {

	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	TrackMetadataBuilder title(String title) {
		this.title = title;
		return this;
	}

	TrackMetadataBuilder artist(String artist) {
		this.artist = artist;
		return this;
	}

	TrackMetadataBuilder album(String album) {
		this.album = album;
		return this;
	}

	TrackMetadataBuilder year(String year) {
		this.year = year;
		return this;
	}

	TrackMetadataBuilder duration(String duration) {
		this.duration = duration;
		return this;
	}

	TrackMetadataBuilder genre(String genre) {
		this.genre = genre;
		return this;
	}

	/**
	 * Tags never set stay null; build can run again, and each call makes a new TrackMetadata from
	 * the current values.
	 */
	TrackMetadata build() {
		return new TrackMetadata(title, artist, album, year, duration, genre);
	}
}
