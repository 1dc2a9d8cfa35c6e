/*
 * Runnable that closes dialog 3 and the refresh indicator, fills the activity's track-info fields
 * from the item alone, with artist, album, year and shoutcast left empty, then shows dialog 2.
 */
package com.mivorio.dev614192.app679668;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio217922 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio217922 activity, AudioItem track)
	{
		audio = activity;
		item = track;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideRefresh();
		audio.refreshList();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
