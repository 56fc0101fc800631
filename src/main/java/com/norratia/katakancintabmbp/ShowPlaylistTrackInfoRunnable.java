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
     * Shows dialog 2 with only the item's title and URL; artist, album, year and shoutcast are
     * always blank, unlike PlaylistTrackInfoCallback.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio134477.resetTrackInfo(activity);
        Audio134477.clearTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoUrl = item.getUrl();
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
