package com.norratia.katakancintabmbp;

import java.util.ArrayList;
import java.util.List;

/*
 * Holds the text fields of one track's information.
 */
final class TrackInfoHolder {
  final TrackInfoFormatter owner;
  String title;
  String album;
  String artist;
  String year;

  /*
   * Further pieces of metadata.
   */
  List<String> extras;

  /**
   * Every text field starts as an empty string and extras as an empty list, so a fresh holder
   * holds no null.
   */
  TrackInfoHolder(TrackInfoFormatter owner) {
    this.owner = owner;
    this.title = "";
    this.album = "";
    this.artist = "";
    this.year = "";
    this.extras = new ArrayList<String>();
  }
}
