package com.norratia.katakancintabmbp;

final class TrackInfoCallback
        implements TrackInfoListener {
    final Audio134474 activity;
    final AudioItem item;

    TrackInfoCallback(Audio134474 a, AudioItem i) {
        activity = a;
        item = i;
    }

    /**
     * Replaces dialog 3 with dialog 2 once the lookup returns. A null result still shows the
     * item's title and URL, with empty artist, album and year; shoutcast is always blank.
     */
    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.getTitle();
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.getArtist();
            activity.trackInfoAlbum = trackmetadata.getAlbum();
            activity.trackInfoYear = trackmetadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.clearTrackInfo();
        activity.showDialog(2);
    }
}
