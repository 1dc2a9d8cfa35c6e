/*
 * Opens track info dialog 2 on the Audio217924 activity for an item shown without tag data. This
 * happens after closing dialog 3, hiding the refresh action and refreshing the playlist adapter.
 */
package com.mivorio.dev614192.app679668;

final class Audio217924_ShowTrackInfoRunnable implements Runnable {
	final Audio217924 owner;
	final AudioItem item;

	Audio217924_ShowTrackInfoRunnable(Audio217924 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/**
	 * Same track-info dialog as the metadata path, but only the item's title and description are
	 * filled in. Every other field is blank.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.refreshPlaylistAdapter();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the stored scroll offset to 0 for the new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
