/*
 * Removes dialog 3 from the held Audio286168 and then shows a long toast, with that object as its
 * context, saying track info could not be fetched.
 */
package com.bradator.gurinewsongs;

import android.widget.Toast;

final class Audio286168ToastRunnable
    implements Runnable
{

    Audio286168ToastRunnable(Audio286168 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio286168 audio;
}
