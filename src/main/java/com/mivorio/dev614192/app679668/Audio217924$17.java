package com.mivorio.dev614192.app679668;

final class Audio217924$17 implements MetadataListener {
	final Audio217924 owner;
	final AudioItem item;

	Audio217924$17(Audio217924 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	/**
	 * Closes dialog 3 and opens dialog 2 with the item's title and description plus any tag fields
	 * received. Without info, artist, album and year are blank. The shoutcast field is always
	 * cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio217924.access$5100(owner);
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
		Audio217924.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio217924.access$5300(owner);
		owner.showDialog(2);
	}
}
