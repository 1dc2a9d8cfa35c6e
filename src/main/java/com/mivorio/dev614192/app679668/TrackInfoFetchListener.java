package com.mivorio.dev614192.app679668;

/**
 * Passes the URL expansion result to the activity for display.
 */
final class TrackInfoFetchListener implements DownloadHelper.CompletionListener
{
	final Audio217922 audio;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio217922 activity, AudioItem track)
	{
		audio = activity;
		item = track;
	}

	@Override
	public final void onTrackInfo(ExpandResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Error codes ERROR_PARSE and ERROR_IO store the URL in lastFailedUrl; all other codes are ignored.
		switch (errorCode) {
		case DownloadHelper.ERROR_PARSE:
		case DownloadHelper.ERROR_IO:
			audio.lastFailedUrl = url;
			break;
		}
	}
}
