package com.bradator.gurinewsongs;

import android.widget.Toast;

final class Audio286125$19 implements Runnable {
    final Audio286125 audio;

    Audio286125$19(Audio286125 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
