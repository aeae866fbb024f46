// Stand-in for Facebook Audience Network's InterstitialAd: displayed, impression, dismissed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    void showCycle() {
        // Runs the whole cycle at once, unlike the SDK, where dismissal waits for the user to
        // close the ad.
        if (adListener != null) {
            adListener.onInterstitialDisplayed(this);
            adListener.onLoggingImpression(this);
            adListener.onInterstitialDismissed(this);
        }
    }
}
