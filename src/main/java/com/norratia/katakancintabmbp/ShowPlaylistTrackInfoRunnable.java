package com.norratia.katakancintabmbp;

final class ShowPlaylistTrackInfoRunnable
        implements Runnable {
    final Audio134477 activity;
    final AudioItem item;

    ShowPlaylistTrackInfoRunnable(Audio134477 a, AudioItem i) {
        activity = a;
        item = i;
    }

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and
     * shoutcast are always blank, unlike PlaylistTrackInfoCallback.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
