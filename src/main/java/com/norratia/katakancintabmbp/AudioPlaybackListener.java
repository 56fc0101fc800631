/*
 * Forwards each playback event for one AudioItem to Audio134474.showTrackInfo. On error codes -3
 * and -1 it records the failing URI in lastBad7Html; other codes are ignored.
 */
package com.norratia.katakancintabmbp;

final class AudioPlaybackListener
        implements PlaybackListener {
    final Audio134474 activity;
    final AudioItem item;

    AudioPlaybackListener(Audio134474 a, AudioItem i) {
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
                activity.lastBad7Html = uri;
                break;
        }
    }
}
