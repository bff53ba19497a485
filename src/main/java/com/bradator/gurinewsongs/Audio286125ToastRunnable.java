/*
 * Posted to a handler; it takes the Audio286125 screen's dialog 3 away and shows a long toast
 * saying the track info couldn't be had.
 */
package com.bradator.gurinewsongs;

import android.widget.Toast;

final class Audio286125ToastRunnable implements Runnable {
    final Audio286125 audio;

    Audio286125ToastRunnable(Audio286125 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
