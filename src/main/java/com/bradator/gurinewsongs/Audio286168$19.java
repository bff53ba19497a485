package com.bradator.gurinewsongs;

import android.widget.Toast;

final class Audio286168$19
    implements Runnable
{

    Audio286168$19(Audio286168 a)
    {
        audio = a;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio286168 audio;
}
