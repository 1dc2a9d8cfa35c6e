/*
 * Reports a failed lookup on the Audio217932 activity. run closes dialog 3 and shows a long toast,
 * and the trackInfo fields do not change.
 */
package com.mivorio.dev614192.app679668;

import android.widget.Toast;

/*package*/ final class Audio217932_TrackInfoFailureRunnable implements Runnable {
    final Audio217932 owner;

    /*package*/ Audio217932_TrackInfoFailureRunnable(Audio217932 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
