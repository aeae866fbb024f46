// Stand-in for Facebook Audience Network's RewardedVideoAd: impression, completed, closed.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends BaseAd {
    private RewardedVideoAdListener adListener;

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        adListener = listener;
    }

    @Override
    AdListener listener() {
        return adListener;
    }

    @Override
    void showCycle() {
        if (adListener != null) {
            adListener.onLoggingImpression(this);
            adListener.onRewardedVideoCompleted();
            adListener.onRewardedVideoClosed();
        }
    }
}
