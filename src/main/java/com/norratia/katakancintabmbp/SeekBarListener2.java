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
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Only user drags act. The service seeks only while the playlist plays, but the time label
        // follows the drag either way.
        if(flag && activity.audioService != null)
        {
            if(activity.isPlaylistPlaying())
                activity.audioService.seekTo(i);
            activity.setCurrentTimeText(TimeFormatter.format(i));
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
