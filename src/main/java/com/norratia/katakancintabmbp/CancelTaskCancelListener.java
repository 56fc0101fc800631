/*
 * On dialog cancel, it cancels the pending task, clears pendingTask and pendingItem, and removes
 * dialog 3. If no task is pending, nothing is done.
 */
package com.norratia.katakancintabmbp;

import android.content.DialogInterface;

final class CancelTaskCancelListener
        implements DialogInterface.OnCancelListener {
    final Audio134474 activity;

    CancelTaskCancelListener(Audio134474 a) {
        activity = a;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            activity.pendingTask = null;
            activity.pendingItem = null;
            // Dialog 3 is removed, not just dismissed, so the next showDialog(3) creates it anew.
            activity.removeDialog(3);
        }
    }
}
