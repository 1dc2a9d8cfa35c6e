/*
 * Opens the owner's track info dialog for one item without running a tag lookup. run closes the
 * pending lookup dialog, hides the refresh action and refreshes the adapter, then sets the owner's
 * trackInfo fields and opens DLG_TRACK_INFO last.
 */
package com.mivorio.dev614192.app679668;

final class Audio204261_ShowTrackInfoRunnable implements Runnable {

  final Audio204261 owner;

  final AudioItem item;

  Audio204261_ShowTrackInfoRunnable(Audio204261 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Fills only title and description from the item and blanks every other track field before
    // showing DLG_TRACK_INFO.
    owner.removeDialog(Audio204261.DLG_GET_TRACK_INFO);
    owner.hideRefreshAction();
    owner.refreshAdapter();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Resets the saved scroll offset so a position kept from an earlier item is not reused.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio204261.DLG_TRACK_INFO);
  }
}
