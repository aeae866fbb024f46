// Stand-in for Facebook Audience Network's ad life cycle, shared by the interstitial and rewarded
// video stand-ins: a load ends in onAdLoaded on the main thread (there is no ad server to fail);
// show runs the ad's whole cycle; destroy unloads it.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class BaseAd<L extends AdListener> implements Ad {
    private final String placementId;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded = false;
    private boolean destroyed = false;
    protected L adListener;

    BaseAd(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(L listener) {
        adListener = listener;
    }

    @Override
    public void loadAd() {
        destroyed = false;
        // Always ends in onAdLoaded and never in onError, unlike Audience Network, where a load
        // can fail with no fill or a network error.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(BaseAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        // True only after destroy, unlike the SDK, whose ads also become invalid when they expire.
        return destroyed;
    }

    /** Shows a loaded ad: runs the cycle's steps in order on the main thread. */
    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showCycle();
            }
        });
        return true;
    }

    abstract void showCycle();

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
