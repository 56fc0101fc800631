package com.norratia.katakancintabmbp;

final class PlayTrackRunnable
        implements Runnable {
    final Audio134477 activity;
    final AudioItem item;
    final PlaybackEvent event;

    PlayTrackRunnable(Audio134477 a, AudioItem i, PlaybackEvent e) {
        activity = a;
        item = i;
        event = e;
    }

    /**
     * Swaps dialog 3 for dialog 2, then requests a playlist load for this item's id after the
     * dialog is shown.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio134477.showPlaylistTrackInfo(activity, item, event);
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Audio134477.requestPlaylistLoad(activity, item.getId());
    }
}
