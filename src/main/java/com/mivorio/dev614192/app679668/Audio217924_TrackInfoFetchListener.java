/*
 * Connects DownloadHelper to the Audio217924 activity for one item. onTrackInfo passes the result
 * through showTrackInfo, and onError stores the failing url in lastFailedUrl only for parse and IO
 * errors.
 */
package com.mivorio.dev614192.app679668;

/**
 * Download callback for one audio item. A completed result is handed back to the owner together
 * with the item.
 */
final class Audio217924_TrackInfoFetchListener implements DownloadHelper.CompletionListener {
	final Audio217924 owner;
	final AudioItem item;

	Audio217924_TrackInfoFetchListener(Audio217924 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(ExpandResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			// Only error codes -3 and -1 keep the URL on the owner. Other codes are
			// ignored.
			case DownloadHelper.ERROR_PARSE:
			case DownloadHelper.ERROR_IO: {
				owner.lastFailedUrl = url;
				break;
			}
			// Any other code ends up here and changes nothing on the owner.
			default:
				break;
		}
	}
}
