/*
 * Clears Audio134474.showingTrackInfo when any button of the attached dialog is clicked; which
 * button does not matter.
 */
package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

final class ResetFlagClickListener
        implements DialogInterface.OnClickListener {
    final Audio134474 activity;

    ResetFlagClickListener(Audio134474 a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
