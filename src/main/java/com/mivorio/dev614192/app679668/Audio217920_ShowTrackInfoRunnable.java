/*
 * Opens track info dialog 2 on the Audio217920 activity for an item whose tags are not looked up.
 * run closes GET_TRACK_INFO_DIALOG, hides the refresh progress, refreshes the list, then fills the
 * activity's trackInfo fields.
 */
package com.mivorio.dev614192.app679668;

final class Audio217920_ShowTrackInfoRunnable implements Runnable {
        final Audio217920 activity;
        final AudioItem item;

        Audio217920_ShowTrackInfoRunnable(Audio217920 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
        }

		@Override
		public final void run() {
                // Same outcome as the callback with no track info: title and description come from
                // the item, and every other field is blank.
                activity.removeDialog(Audio217920.GET_TRACK_INFO_DIALOG);
                activity.hideRefreshProgress();
                // Here refreshAdapter runs before showingTrackInfo is set to true.
                activity.refreshAdapter();
                
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                // The scroll offset goes back to 0, so the dialog does not reuse a position kept
                // from an earlier item.
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                // Dialog 2 is shown only after every trackInfo field has been assigned.
                activity.showDialog(2);        }
        
}
