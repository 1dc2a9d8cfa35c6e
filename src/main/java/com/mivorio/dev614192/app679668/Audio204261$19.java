package com.mivorio.dev614192.app679668;

import android.widget.Toast;

final class Audio204261$19 implements Runnable {

  final Audio204261 owner;

  Audio204261$19(Audio204261 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast. No track fields change.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
