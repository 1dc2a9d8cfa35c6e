/*
 * Hides the banner area. load sets the given container to GONE, and refresh and
 * onInterstitialFinished have empty bodies, so callers may invoke any of them in any order.
 */
package com.mivorio.dev614192.app679668;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner and interstitial loader: ads are an outside service that is
 * not part of this build, so no ad is ever available and the banner container stays hidden.
 */
public final class AdLoader {

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout container) {
        // A null container is skipped rather than dereferenced.
        if (container != null)
            container.setVisibility(View.GONE);
    }

    static void refresh() {
    }

    static void onInterstitialFinished() {
    }
}
