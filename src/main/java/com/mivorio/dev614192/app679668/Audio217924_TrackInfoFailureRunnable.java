/*
 * Handles a failed lookup. run closes dialog 3 on the Audio217924 activity and shows a long toast,
 * and the track fields stay as they were.
 */
package com.mivorio.dev614192.app679668;

import android.widget.Toast;

final class Audio217924_TrackInfoFailureRunnable implements Runnable {
	final Audio217924 owner;


	Audio217924_TrackInfoFailureRunnable(Audio217924 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
