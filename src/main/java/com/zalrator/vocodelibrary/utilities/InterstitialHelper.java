/*
 * Counts finished playbacks and, unless the build is ad-free, shows the preloaded interstitial on
 * every third one if it has loaded, then requests the next ad. Ad-free builds neither load ads nor
 * count playbacks.
 */
package com.zalrator.vocodelibrary.utilities;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalrator.vocodelibrary.persist.AppState;

/**
 * Shows a full-screen ad after every few playbacks while the user is not ad-free.
 */
public class InterstitialHelper {
    public static final int PLAYBACKS_PER_AD = 3;

    private final Activity activity;
    private final InterstitialAd interstitial;
    private int playbacks;

    public InterstitialHelper(Activity activity) {
        this.activity = activity;
        interstitial = new InterstitialAd(activity);
        if (!AppState.getInstance().isAdFree(activity.getResources())) {
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    public void onPlaybackFinished() {
        if (AppState.getInstance().isAdFree(activity.getResources())) {
            return;
        }
        playbacks++;
        // If no ad has loaded by the third playback, that turn is lost and the next try comes at
        // the sixth.
        if (playbacks % PLAYBACKS_PER_AD == 0 && interstitial.isLoaded()) {
            interstitial.show();
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }
}
