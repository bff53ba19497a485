/*
 * Does the same steps as the Audio286168 runnable, but for Audio286183. The dialog is removed
 * before the toast appears, and the held reference keeps that object reachable until run is
 * called.
 */
package com.bradator.gurinewsongs;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio286183ToastRunnable implements Runnable {
    final Audio286183 audio;
    Audio286183ToastRunnable(Audio286183 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
