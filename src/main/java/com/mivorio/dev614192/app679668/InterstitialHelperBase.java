package com.mivorio.dev614192.app679668;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The wrapper for the interstitial ad provider API.
 */
public abstract class InterstitialHelperBase {
    boolean active = true;
    
    /** The pending action to perform when the ad is dismissed or completed */
    private Runnable pendingAction;
    
    static Context appContext;

    static boolean audioPlaying = false;
    
    /** True while the next paused-state broadcast should supply the current item */
    static boolean awaitingItem = false;

    /** The item reported by the audio service when it was paused */
    static AudioItem currentItem;

    /**
     * Receives broadcasts from the audio service
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string must match the filter built in registerReceiver, or no broadcast
            // arrives.
            if (intent != null && "com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev614192.app679668.extra.STATE");
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState state;
                // Unknown state names are ignored rather than crashing the receiver.
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                case Paused:
                    // The item is captured only when requested, and the flag is cleared so later
                    // pauses do not overwrite it.
                    if (awaitingItem) {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev614192.app679668.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                }
            }
        }
    }

    /**  Receives broadcasts from the audio service */
    private static AudioServiceReceiver audioReceiver;
    
    static void registerReceiver(Context context) {
        // At most one receiver is registered; repeated calls do nothing until unregisterReceiver
        // runs.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614192.app679668.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // Android throws IllegalArgumentException when the receiver is not registered with
                // this context.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even after a failed unregister so the next registerReceiver creates a fresh
            // receiver.
            audioReceiver = null;
        }
    }

    /**
     * The action is cleared after running, so it runs at most once per request.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Gets the state the current ad is in.
     * <p>Overrides need to query the provider-specific API for the correct value
     */
    protected abstract int getState();
    
    /**
     * Checks if showing an ad is permitted
     */
    protected abstract boolean canShow(Activity activityContext);

    /**
     * Request that the ad be displayed, and the delegate be called when finished or cancelled.
     * @param activityContext The activity context - should be the current activity
     * @param action The delegate to call when finished, or null to do nothing
     * @return true if the ad was requested to be shown, otherwise false (the action has then already been run)
     */
    public final boolean requestShow(Activity activityContext, Runnable action) {
        // Any earlier action that has not run yet is replaced and will not run.
        pendingAction = action;
        if (getState() == InterstitialState.INVALID) {
            // No dismiss callback will follow in this state, so run the pending action here
            runPendingAction();
            AdLoader.onInterstitialFinished();
            return false;
        }
        boolean shown = showAd(activityContext);
        if (!shown || getState() == InterstitialState.READY) {
            // Not shown, or ready but not presented: run the pending action so it is never lost
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }
        return shown;
    }

    /**
     * Gets a value indicating if a precached ad exists
     * <p>Overrides need to query the provider-specific API for the correct value
     */
    protected abstract boolean isAdLoaded();

    /**
     * Attempts to show the ad. 
     * <p>Implementations must make sure that the pending action gets called once the ad has been dismissed or completed,
     * or where no dialog is shown.
     * @return True if the ad was successfully presented, otherwise false
     */
    protected abstract boolean showAd(Activity activityContext);

    /* Subclasses need to call these from callbacks */
    
    /**
     * Required to be called from the ad dismiss callback. This method can be safely called multiple times if necessary.
     */
    protected final void onAdDismissed() {
        // The action runs only in DISMISSED or COMPLETED. Repeat calls are harmless because the
        // action is cleared after it runs.
        if (getState() == InterstitialState.DISMISSED || getState() == InterstitialState.COMPLETED) {
            runPendingAction();
        }

        // Called whatever the state, so the loader is notified even when no action runs.
        AdLoader.onInterstitialFinished();
    }
    
    /**
     * Optional callback for subclasses to handle when an ad has started.
     * <p>The base implementation does nothing.
     */
    protected void onAdStarted(Activity activityContext) {
    }
    
    /**
     * To be called from the ad completion callback; runs the pending action if the ad has completed.
     */
    protected final void onAdCompleted() {
        // Unlike onAdDismissed, the DISMISSED state does not run the action here.
        if (getState() == InterstitialState.COMPLETED) {
            runPendingAction();
        }

        AdLoader.onInterstitialFinished();
    }

}
