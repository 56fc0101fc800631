package com.norratia.katakancintabmbp;

/**
 * Forwards each playback event for its item to Audio134474.showTrackInfo.
 */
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
    public final void onError(String s, int i) {
        String s2 = (new StringBuilder("onError: ")).append(i).append(" for: ").append(s).toString();
        // Only codes -3 and -1 record the failing string; other codes change nothing.
        switch (i) {
            case -3:
            case -1:
                activity.lastBad7Html = s;
                break;
        }
    }
}
