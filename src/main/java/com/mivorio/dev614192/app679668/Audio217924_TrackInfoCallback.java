/*
 * Receives a tag lookup result for one item on the Audio217924 activity and fills its trackInfo
 * fields before showing dialog 2. Audio217924_TrackInfoFailureRunnable also closes dialog 3, but
 * shows a toast instead.
 */
package com.mivorio.dev614192.app679668;

final class Audio217924_TrackInfoCallback implements InfoCallback {
	final Audio217924 owner;
	final AudioItem item;

	Audio217924_TrackInfoCallback(Audio217924 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/**
	 * Closes dialog 3 and opens dialog 2 with the item's title and description plus any tag fields
	 * received. Without info, artist, album and year are blank. The shoutcast field is always
	 * cleared.
	 */
	@Override
	public final void onTrackInfo(ExpandResult info) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// showingTrackInfo is set before the playlist adapter is refreshed, unlike the show
		// runnable, which refreshes first.
		owner.showingTrackInfo = true;
		owner.refreshPlaylistAdapter();
		owner.showDialog(2);
	}
}
