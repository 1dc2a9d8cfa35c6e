/*
 * Callback that closes dialog 3, fills the activity's track-info fields from the item and the
 * fetched result, refreshes the list and then shows dialog 2.
 */
package com.mivorio.dev614192.app679668;

final class TrackInfoCallback implements InfoCallback
{
	final Audio217922 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio217922 activity, AudioItem track)
	{
		audio = activity;
		item = track;
	}

	@Override
	public final void onTrackInfo(ExpandResult info)
	{
		audio.removeDialog(3);
		audio.hideRefresh();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.refreshList();
		audio.showDialog(2);
	}
}
