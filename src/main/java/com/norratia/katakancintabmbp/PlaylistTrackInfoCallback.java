package com.norratia.katakancintabmbp;

final class PlaylistTrackInfoCallback
        implements TrackInfoListener {
    final Audio134477 activity;
    final AudioItem item;

    PlaylistTrackInfoCallback(Audio134477 a, AudioItem i) {
        activity = a;
        item = i;
    }

    /**
     * Replaces dialog 3 with dialog 2 once the lookup returns. A null result still shows the
     * item's title and description, with empty artist, album and year; shoutcast is always blank.
     */
    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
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
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
