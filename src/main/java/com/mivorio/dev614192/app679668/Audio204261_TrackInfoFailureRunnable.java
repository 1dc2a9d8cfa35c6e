/*
 * Reports a failed track info lookup. run closes the pending lookup dialog on the owner and tells
 * the user with a toast.
 */
package com.mivorio.dev614192.app679668;

import android.widget.Toast;

final class Audio204261_TrackInfoFailureRunnable implements Runnable {

  final Audio204261 owner;

  Audio204261_TrackInfoFailureRunnable(Audio204261 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Closes DLG_GET_TRACK_INFO and shows a long toast. No track fields change.
    owner.removeDialog(Audio204261.DLG_GET_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
