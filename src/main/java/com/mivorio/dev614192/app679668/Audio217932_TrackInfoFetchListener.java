/*
 * Receives a DownloadHelper outcome for one item on behalf of the Audio217932 activity. Results,
 * including null, go to showTrackInfo, and parse or IO failures are kept as lastFailedUrl.
 */
package com.mivorio.dev614192.app679668;

/*package*/ final class Audio217932_TrackInfoFetchListener implements DownloadHelper.CompletionListener {
    final Audio217932 owner;

    final AudioItem item;

    /*package*/ Audio217932_TrackInfoFetchListener(Audio217932 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes ERROR_PARSE and ERROR_IO record the URL in lastFailedUrl. Other codes are ignored.
        switch (errorCode) {
            case DownloadHelper.ERROR_PARSE:
            case DownloadHelper.ERROR_IO:
                owner.lastFailedUrl = url;
                break;
        }
    }

    @Override
    public final void onTrackInfo(ExpandResult info) {
        // The item captured at construction goes along, so the activity knows which entry the
        // result belongs to.
        owner.showTrackInfo(item, info);
    }

}
