/*
 * Receives the tag lookup result for one AudioItem and moves an Audio134474 from dialog 3 to the
 * track-info dialog, dialog 2.
 */
package com.norratia.katakancintabmbp;

final class TrackMetadataCallback
        implements TrackInfoListener {
    final Audio134474 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio134474 a, AudioItem i) {
        activity = a;
        item = i;
    }

    /**
     * Replaces dialog 3 with dialog 2 once the lookup returns. A null result still shows the
     * item's title and description, with empty artist, album and year; shoutcast is always blank.
     */
    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.removeDialog(3);
        // Clearing pendingItem here and pendingTask below leaves the activity with no reference to
        // the finished lookup or its item.
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A TrackMetadata from empty() is not null, so it takes this branch and its null tags are
        // written into the fields.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.pendingTask = null;
        // Shown last, so dialog 2 is created from the fields just written.
        activity.showDialog(2);
    }
}
