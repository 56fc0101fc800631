/*
 * Handles drags on Audio134477's seek bar. A user move seeks the service only while the playlist
 * is playing, but always updates the time text. Changes made by code (fromUser false) are ignored,
 * so setProgress calls from progress updates never cause a seek.
 */
package com.norratia.katakancintabmbp;

import android.widget.SeekBar;

final class SeekBarListener2
        implements SeekBar.OnSeekBarChangeListener
{
    final Audio134477 activity;

    SeekBarListener2(Audio134477 a)
    {
        activity = a;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if(fromUser && activity.audioService != null)
        {
            if(activity.isPlaylistPlaying())
                activity.audioService.seekTo(progress);
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
