/*
 * Shows track info dialog 2 on the Audio217932 activity for an item without tag data. run closes
 * dialog 3, hides the refresh action and refreshes the list, then fills the activity's trackInfo
 * fields.
 */
package com.mivorio.dev614192.app679668;

/*package*/ final class Audio217932_ShowTrackInfoRunnable implements Runnable {
    final Audio217932 owner;

    final AudioItem item;

    /*package*/ Audio217932_ShowTrackInfoRunnable(Audio217932 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /**
     * Used when no track info is available: every field except title and description is blanked.
     * Notifications are updated before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.refreshList();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The stored scroll offset returns to 0, so an earlier item's position is not reused.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
