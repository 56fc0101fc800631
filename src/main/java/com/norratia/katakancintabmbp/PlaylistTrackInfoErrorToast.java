/*
 * Removes Audio134477's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.norratia.katakancintabmbp;

import android.widget.Toast;

final class PlaylistTrackInfoErrorToast
        implements Runnable {
    final Audio134477 activity;

    PlaylistTrackInfoErrorToast(Audio134477 a) {
        activity = a;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
