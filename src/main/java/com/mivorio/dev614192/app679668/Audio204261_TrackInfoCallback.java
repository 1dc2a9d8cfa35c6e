/*
 * Shows the result of a tag lookup for one item in the owner's DLG_TRACK_INFO dialog. It closes
 * DLG_GET_TRACK_INFO and hides the refresh action, then copies the item's text and the result's
 * tags into the owner's trackInfo fields. Last, it refreshes the adapter and opens the dialog.
 */
package com.mivorio.dev614192.app679668;

final class Audio204261_TrackInfoCallback implements InfoCallback {

  final Audio204261 owner;
  final AudioItem item;

  Audio204261_TrackInfoCallback(Audio204261 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(ExpandResult res) {
    owner.removeDialog(Audio204261.DLG_GET_TRACK_INFO);
    owner.hideRefreshAction();
    owner.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so no values from an earlier lookup remain.
    if (res != null) {
      owner.trackInfoArtist = res.artist;
      owner.trackInfoAlbum = res.album;
      owner.trackInfoYear = res.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast text is always cleared on this path.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    // showingTrackInfo is set before refreshAdapter runs, which is the reverse of the order in the
    // show runnable.
    owner.showingTrackInfo = true;
    owner.refreshAdapter();
    owner.showDialog(Audio204261.DLG_TRACK_INFO);
  }
}
