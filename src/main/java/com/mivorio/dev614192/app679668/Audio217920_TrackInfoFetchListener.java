/*
 * Forwards a download's outcome for one item to the Audio217920 activity. A result, null or not,
 * goes to showTrackInfo with the item, and only parse or IO errors leave a trace on the activity.
 */
package com.mivorio.dev614192.app679668;

final class Audio217920_TrackInfoFetchListener implements DownloadHelper.CompletionListener {
    final Audio217920 activity;
    final AudioItem item;

    Audio217920_TrackInfoFetchListener(Audio217920 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ExpandResult trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
        
    @Override
    public final void onError(String url, int errorCode) {
        // Only codes ERROR_PARSE and ERROR_IO keep the url on lastFailedUrl. Other codes are ignored.
        switch(errorCode) {
        case DownloadHelper.ERROR_PARSE:
        case DownloadHelper.ERROR_IO:
            activity.lastFailedUrl = url;
            break;
        }
    }
}
