/*
 * Forwards each playback event for one AudioItem to Audio134477.showTrackInfo. On error codes -3
 * and -1 it records the failing URI in lastBadHtml; other codes are ignored.
 */
package com.norratia.katakancintabmbp;

final class PlaylistPlaybackListener
        implements PlaybackListener {
    final Audio134477 activity;
    final AudioItem item;

    PlaylistPlaybackListener(Audio134477 a, AudioItem i) {
        activity = a;
        item = i;
    }

    @Override
    public final void onEvent(PlaybackEvent event) {
        activity.showTrackInfo(item, event);
    }

    @Override
    public final void onError(String uri, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = uri;
                break;
        }
    }
}
