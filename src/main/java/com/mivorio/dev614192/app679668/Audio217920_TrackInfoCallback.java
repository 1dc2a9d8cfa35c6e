/*
 * Turns a tag lookup result for one item into the Audio217920 activity's track info dialog.
 * onTrackInfo dismisses the pending lookup dialog and the progress. It copies title and
 * description from the item and artist, album and year from the result. It then marks the info as
 * showing, refreshes the list and opens dialog 2.
 */
package com.mivorio.dev614192.app679668;

final class Audio217920_TrackInfoCallback implements InfoCallback {
        final Audio217920 activity;
        final AudioItem item;

        Audio217920_TrackInfoCallback(Audio217920 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
        }

		@Override
		public final void onTrackInfo(ExpandResult trackInfo) {
                // GET_TRACK_INFO_DIALOG and the refresh progress are dismissed before the track fields are
                // filled and dialog 2 is shown.
                activity.removeDialog(Audio217920.GET_TRACK_INFO_DIALOG);
                activity.hideRefreshProgress();
                activity.trackInfoTitle = item.title;
                // A null trackInfo blanks artist, album and year. Title and description always
                // come from the item.
                if(trackInfo != null) {
                        // Values are copied as given, so a non-null result whose artist is null
                        // leaves trackInfoArtist null rather than blank.
                        activity.trackInfoArtist = trackInfo.artist;
                        activity.trackInfoAlbum = trackInfo.album;
                        activity.trackInfoYear = trackInfo.year;
                } else {
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                }
                // Shoutcast is always cleared on this path.
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                // The offset is reset for every new item, so a scroll position left by an earlier
                // item is not carried over.
                activity.trackInfoScrollY = 0;
                // showingTrackInfo is set before refreshAdapter and showDialog(2) run.
                activity.showingTrackInfo = true;
                activity.refreshAdapter();
                activity.showDialog(2);
        }
}
