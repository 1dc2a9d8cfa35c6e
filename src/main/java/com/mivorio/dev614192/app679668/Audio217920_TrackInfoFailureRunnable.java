/*
 * Handles a failed track info lookup for the Audio217920 activity. run closes the waiting dialog
 * and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev614192.app679668;

import android.widget.Toast;

final class Audio217920_TrackInfoFailureRunnable implements Runnable {
        final Audio217920 activity;

        Audio217920_TrackInfoFailureRunnable(Audio217920 activity) {
                this.activity = activity;
        }

		@Override
		public final void run() {
                // Only dismisses GET_TRACK_INFO_DIALOG and shows a toast. The track fields and showingTrackInfo
                // stay unchanged.
                activity.removeDialog(Audio217920.GET_TRACK_INFO_DIALOG);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
