/*
 * Holds an Audio134477, the item and the PlaybackEvent, so that when run the track-info dialog is
 * filled from both and shown.
 */
package com.norratia.katakancintabmbp;

final class ShowStreamTrackInfoRunnable
        implements Runnable {
    final Audio134477 activity;
    final AudioItem item;
    final PlaybackEvent event;

    ShowStreamTrackInfoRunnable(Audio134477 a, AudioItem i, PlaybackEvent e) {
        activity = a;
        item = i;
        event = e;
    }

    /**
     * Swaps dialog 3 for dialog 2, filled from the item and the stream's status.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, event);
        // Set before showDialog; TrackInfoOkListener and TrackInfoCancelListener set it back to
        // false when the dialog closes.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
