/*
 * Dismisses the waiting dialog and tells the user, in a long toast, that track info could not be
 * fetched.
 */
package com.bradator.gurinewsongs;

import android.widget.Toast;

final class Audio286153ToastRunnable implements Runnable {

	final Audio286153 audio;
	
	Audio286153ToastRunnable(Audio286153 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// waiting dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
