/*
 * Carries a tag lookup result for one item back to the Audio217932 activity. onTrackInfo closes
 * dialog 3 and hides the refresh action, and sets the trackInfo fields from the item and the
 * result. It then refreshes the list and shows dialog 2.
 */
package com.mivorio.dev614192.app679668;

/*package*/ final class Audio217932_TrackInfoCallback implements InfoCallback {
    final Audio217932 owner;

    final AudioItem item;

    /*package*/ Audio217932_TrackInfoCallback(Audio217932 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ExpandResult trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every path because this view never has a Shoutcast value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for each new item.
        owner.trackInfoScrollY = 0;
        // Here showingTrackInfo is set before refreshList, while the show runnable refreshes
        // before setting it.
        owner.showingTrackInfo = true;
        owner.refreshList();
        // Fields and notifications are updated before dialog 2 is shown, so it displays the new
        // values.
        owner.showDialog(2);
    }

}
