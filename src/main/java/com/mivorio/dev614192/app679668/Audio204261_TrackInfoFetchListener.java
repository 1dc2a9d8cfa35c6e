/*
 * Carries a download's outcome for one item back to the owner. A completed result goes to
 * showTrackInfoAsync together with the item, and a parse or IO failure records the url on the
 * owner.
 */
package com.mivorio.dev614192.app679668;

final class Audio204261_TrackInfoFetchListener implements DownloadHelper.CompletionListener {

  final Audio204261 owner;
  final AudioItem item;

  Audio204261_TrackInfoFetchListener(Audio204261 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(ExpandResult res) {
    // res is passed on unchanged, including when it is null.
    owner.showTrackInfoAsync(item, res);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Only error codes ERROR_PARSE and ERROR_IO store the url in lastFailedUrl. Other error codes are ignored.
    switch (errorCode) {
      case DownloadHelper.ERROR_PARSE:
      case DownloadHelper.ERROR_IO:
        owner.lastFailedUrl = url;
        break;
    }
  }
}
