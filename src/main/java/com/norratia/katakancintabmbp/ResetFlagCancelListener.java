/*
 * Clears Audio134474.showingTrackInfo when the dialog it is attached to is cancelled, for example
 * by the back key.
 */
package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

final class ResetFlagCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio134474 activity;

    ResetFlagCancelListener(Audio134474 a) {
        activity = a;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
