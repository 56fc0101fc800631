package com.norratia.katakancintabmbp;

final class ShowTrackInfoRunnable
        implements Runnable {
    final Audio134474 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio134474 a, AudioItem i) {
        activity = a;
        item = i;
    }

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and
     * shoutcast are always blank, unlike TrackMetadataCallback.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.pendingTask = null;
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
