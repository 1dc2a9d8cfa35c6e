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
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html on lastBadHtml. Other codes are ignored.
        switch(errorCode) {
        case -3 :
        case -1 :
            activity.lastBadHtml = html;
            break;
        }
    }
}
