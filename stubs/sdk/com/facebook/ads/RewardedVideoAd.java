// Stand-in for Facebook Audience Network's RewardedVideoAd: impression, completed, closed.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends BaseAd<RewardedVideoAdListener> {

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    void showCycle() {
        // Reports completion at once, unlike the SDK, which does so only after the video has
        // played through.
        if (adListener != null) {
            adListener.onLoggingImpression(this);
            adListener.onRewardedVideoCompleted();
            adListener.onRewardedVideoClosed();
        }
    }
}
