/*
 * Preloads and shows rewarded video ads from the Facebook ads SDK for placements configured in
 * JSON, and reports readiness and show results back to the bound SgpWebviewActivity.
 * loadPlacements parses the placement list and refresh interval, rebuilds the provider's ads when
 * the set changes, and schedules a repeating refresh that moves from a background executor to the
 * Handler's thread. validateAdr and showAd ask the provider about a placement and answer the
 * activity, while the SDK listener updates the loading, impression and pending flags as ads load,
 * fail, play and close. A one-permit semaphore keeps these entry points apart: refreshes wait for
 * it, while the others give up and report when it is busy.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.common.collect.Sets;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.log.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
  Singleton
 */
public class VideoAdManager {
    private static final String TAG = VideoAdManager.class.getSimpleName();

    /**
     * Singleton. Each getInstance call binds it to the Activity passed, so callbacks reach the
     * current screen. It is unsynchronised, so it must be called from one thread.
     */
    private static VideoAdManager instance;
    private Activity activity;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that created
     * the singleton; refreshes and show results run there.
     */
    private Handler handler;

    /**
     * Only AdNetwork.Facebook is registered, so lookups for any other network return null.
     */
    private HashMap<AdNetwork, AdProvider> providers;

    /**
     * refreshAds blocks until the permit is free, while loadPlacements, validateAdr and showAd use
     * tryAcquire and release only when they actually acquired it.
     */
    private final Semaphore lock;

    // scheduler
    private ScheduledExecutorService executor;
    /**
     * The single repeating refresh, null until loadPlacements first schedules one.
     */
    private ScheduledFuture refreshTask;

    public static VideoAdManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new VideoAdManager(activity);
        }
        instance.activity = activity;
        return instance;
    }

    private VideoAdManager(Activity activity) {
        this.activity = activity;
        this.lock = new Semaphore(1);

        this.providers = new HashMap<AdNetwork, AdProvider>() {{
            put(AdNetwork.Facebook, new FacebookAdProvider(activity));
        }};
        this.handler = new Handler();
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    private void scheduleRefresh(long minutes) {
        /*
          未設定ならスケジュール登録
         */
        if (refreshTask == null) {
            // The first refresh runs immediately; later ones follow every minutes minutes, counted
            // from the end of the previous run.
            this.refreshTask = executor.scheduleWithFixedDelay(
                    new RefreshTask(this), 0, minutes, TimeUnit.MINUTES);
            return;
        }

        /*
          既設定の場合は残り遅延が間隔と異なるときのみ再設定
         */
        if (refreshTask.getDelay(TimeUnit.MINUTES) != minutes) {
            // cancel(false) lets a refresh that is already running finish.
            refreshTask.cancel(false);
            this.refreshTask = executor.scheduleWithFixedDelay(
                    new RefreshTask(this), 0, minutes, TimeUnit.MINUTES);
        }
    }

    private void refreshAds() {
        /*
          アクティビティがフォアグラウンド時のみAd更新する
         */
        if (((SgpBaseActivity) activity).isActivityForeground()) {
            try {
                // The blocking acquire makes a refresh wait out a concurrent load, validation or
                // show instead of being dropped.
                lock.acquireUninterruptibly();
                for (AdProvider provider : providers.values()) {
                    provider.refreshAds();
                }
            } finally {
                lock.release();
            }
        }
    }

    public void loadPlacements(String json) {
        boolean acquired = false;
        try {
            // If the lock is busy, the new placement JSON is dropped without any report.
            acquired = lock.tryAcquire();
            if (acquired) {
                PlacementConfig config = new PlacementConfig(json);
                for (AdProvider provider : providers.values()) {
                    provider.updatePlacements(config);
                }
                // The interval is in minutes; PlacementConfig uses 1 when timeunit is missing or
                // unreadable.
                this.scheduleRefresh(config.getTimeUnit());
            }
        } finally {
            if (acquired) {
                this.lock.release();
            }
        }
    }

    // AdReady 結果
    // 0: No 1: Yes
    // -1: リトライ
    public void validateAdr(
            String adrId, String pid, String tag, String sessionId) {
        boolean acquired = false;
        try {
            acquired = lock.tryAcquire();
            if (acquired) {
                // A positive provider count gives 1, a negative one (load still pending) gives -1,
                // and zero, including an unknown placement, stays 0.
                int result = 0;
                int availableCount = providers.get(AdNetwork.Facebook).availableCount(adrId, tag, sessionId);
                if (availableCount > 0) {
                    result = 1;
                }
                else if (availableCount < 0) {
                    result = -1;
                }
                sendValidationResult(result, tag);
            }
            else {
                // A busy lock is reported as retry.
                sendValidationResult(-1, tag);
            }
        } finally {
            if (acquired) {
                this.lock.release();
            }
        }
    }

    private void sendValidationResult(int result, String tag) {
        // Unlike sendShowResult, this calls the activity directly on the caller's thread, and it
        // requires an SgpWebviewActivity.
        SgpWebviewActivity act = (SgpWebviewActivity) this.activity;
        act.sendAdrValidCb(result, tag);
    }

    public void showAd(String adrId, String pid, String tag, String sessionId) {
        boolean acquired = false;
        try {
            acquired = lock.tryAcquire();
            if (acquired) {
                // availableCount is checked again here, which also stores the placement, tag and
                // session that the listener callbacks report with.
                if (providers.get(AdNetwork.Facebook).availableCount(adrId, tag, sessionId) > 0) {
                    ((SgpWebviewActivity) this.activity).startAds();
                    providers.get(AdNetwork.Facebook).showAd(adrId, tag, sessionId);
                } else {
                    sendShowResult("PlacementID Unload", tag, sessionId, false);
                }
            } else {
                sendShowResult("VideoAdManager locked", tag, sessionId, false);
            }
        } finally {
            if (acquired) {
                this.lock.release();
            }
        }
    }

    private void sendShowResult(final String message, final String tag, final String sessionId, final boolean result) {
        // Posting makes the activity callback run on the handler's thread, even when this is
        // reached from an SDK callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SgpWebviewActivity act = (SgpWebviewActivity) activity;
                act.sendAdrShowCb(message, tag, sessionId, result);
            }
        });
    }

    private class FacebookRewardedAd extends RewardedVideoAd {

        private Calendar loadedAt;

        void markLoaded() {
            // markLoaded is called from onError alone, so a failed load counts as cached and
            // refreshAds will not reload that ad until the window ends.
            loadedAt = Calendar.getInstance();
        }

        boolean isCacheValid() {
            boolean result = false;
            if (loadedAt != null) {
                Calendar cutoff = Calendar.getInstance();
                // The ad counts as cached for 12 hours after markLoaded: 1000*60*60*12 =
                // 43,200,000 ms. Once that has passed, loadedAt is cleared, so later checks return
                // false straight away.
                if (cutoff.getTimeInMillis() < loadedAt.getTimeInMillis() + 1000 * 60 * 60 * 12) {
                    result = true;
                }
                else {
                    loadedAt = null;
                }
            }
            return result;
        }

        FacebookRewardedAd(Context context, String placementId) {
            super(context, placementId);
        }

        boolean isReady() {
            // Ready means the SDK holds a loaded ad that has not been invalidated.
            return this.isAdLoaded() && !this.isAdInvalidated();
        }

        void startLoad() {
            this.loadAd();
        }
    }

    private class FacebookAdProvider extends AdProvider {

        // 広告表示中はリロードしない
        private boolean impressed;
        /**
         * Shared by all placements, so at most one load runs at a time. refreshAds starts the
         * first eligible ad and skips the rest until onAdLoaded or onError clears the flag.
         */
        private boolean loading;

        private Map<String, FacebookRewardedAd> ads;
        /**
         * Per placement, true while a load is awaited. availableCount turns true into -1 (retry)
         * for an ad that is not ready, and both load success and load error set it to false.
         */
        private Map<String, Boolean> rewardedFlags;

        FacebookAdProvider(Activity activity) {
            super(activity);
            this.impressed = false;
            this.loading = false;
            this.ads = new ConcurrentHashMap<>();
            this.rewardedFlags = new ConcurrentHashMap<>();
        }

        boolean isImpressed() {
            return this.impressed;
        }

        void markImpressed() {
            this.impressed = true;
        }

        void clearImpressed() {
            this.impressed = false;
        }

        boolean isLoading() {
            return this.loading;
        }

        void markLoading() {
            this.loading = true;
        }

        void clearLoading() {
            this.loading = false;
        }

        @Override
        void updatePlacements(PlacementConfig config) {
            // The symmetric difference is empty only when the configured set equals the current
            // keys. For example, current {A,B} and new {B,C} differ by {A,C}, so every ad is
            // destroyed and both B and C are recreated.
            if (!Sets.symmetricDifference(ads.keySet(), config.getPlacements()).isEmpty()) {
                // 差分があるので再構築
                for (String adId : ads.keySet()) {
                    ads.get(adId).destroy();
                }
                ads.clear();
                rewardedFlags.clear();
                // 破棄した広告のロードは完了通知が来ないため、ロード中フラグも戻す
                clearLoading();
                for (String fbPlacementId : config.getPlacements()) {
                    ads.put(fbPlacementId, createAd(fbPlacementId));
                    // New ads start flagged as pending, so validateAdr answers retry until a load
                    // finishes.
                    rewardedFlags.put(fbPlacementId, true);
                }
            }
        }

        @Override
        void refreshAds() {
            // Adの取得 (Preload)
            if (!ads.isEmpty() && !isImpressed()) {
                for (FacebookRewardedAd ad : ads.values()) {
                    // 広告を表示しておらず、広告キャッシュ期間を過ぎている場合
                    // キャッシュ未作成 / 作成済みだが期間切れ のパターン
                    if (!ad.isCacheValid() && !ad.isReady() && !isLoading()) {
                        markLoading();
                        // Dirty Flagを立てる
                        rewardedFlags.put(ad.getPlacementId(), true);
                        ad.startLoad();
                    }
                }
            }

        }

        @Override
        int availableCount(String placementId, String callbackId, String callbackParam) {
            // setArgs overwrites the placement, tag and session shared with the listener callbacks
            // of every ad.
            setArgs(placementId, callbackId, callbackParam);

            int result = 0;
            if (ads.containsKey(placementId)) {
                // An unknown placement gives 0 and a ready ad gives 1; an ad that is not ready
                // gives -1 while flagged as pending, and 0 otherwise.
                result = ads.get(placementId).isReady() ? 1 : (rewardedFlags.get(placementId) ? -1 : 0);
            }
            return result;
        }

        @Override
        void showAd(String placementId, String callbackId, String callbackParam) {
            setArgs(placementId, callbackId, callbackParam);

            if (ads.containsKey(placementId)) {
                FacebookRewardedAd ad = ads.get(placementId);
                if (ad.isReady()) {
                    ad.show();
                } else {
                    // An ad that is not ready is reported with its placement id as the message; an
                    // unknown placement sends nothing.
                    sendShowResult(getPlacementId(), getTag(), getSessionId(), false);
                }
            }
        }

        private FacebookRewardedAd createAd(String placementId) {
            final FacebookRewardedAd rewardedAd = new FacebookRewardedAd(
                    getActivity().getApplicationContext(),
                    placementId
            );
            rewardedAd.setAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoCompleted() {
                    // Reports success with the values from the latest setArgs call, not with the
                    // id of the ad that completed.
                    sendShowResult(
                            getPlacementId(), getTag(), getSessionId(), true);

                    // 広告再表示可能とする
                    rewardedFlags.put(getPlacementId(), true);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Logger.logError(TAG, "VideoAd FB onError " + ad.getPlacementId() + ":" +
                            adError.getErrorCode() + ":" + adError.getErrorMessage());

                    // Starts the 12-hour cache window, which holds off further loads for this ad.
                    rewardedAd.markLoaded();
                    clearLoading();

                    // false makes availableCount return 0 instead of retry for this placement.
                    rewardedFlags.put(ad.getPlacementId(), false);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Logger.logInfo(TAG, "VideoAd FB onAdloaded " + ad.getPlacementId());

                    clearLoading();
                    rewardedFlags.put(ad.getPlacementId(), false);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // The impression blocks refreshAds until onRewardedVideoClosed clears it.
                    markImpressed();
                }

                @Override
                public void onRewardedVideoClosed() {
                    clearImpressed();
                    // This resolves to the provider's refreshAds, so it runs without the manager's
                    // lock or foreground check.
                    refreshAds();
                    ((SgpWebviewActivity) activity).endAds();
                }
            });
            return rewardedAd;
        }
    }

    private class PlacementConfig {
        private Set<String> fbPlacements;
        private Set<String> unusedPlacements;
        private long timeUnit;

        PlacementConfig(String placementJson) {
            fbPlacements = new HashSet<String>();
            unusedPlacements = new HashSet<String>();
            timeUnit = 1;
            try {
                // The expected shape is {"fb": ["p1","p2"], "timeunit": 5}, which gives placements
                // p1 and p2 and a refresh every 5 minutes.
                JSONObject placementsObj = new JSONObject(placementJson);
                if (placementsObj.has("fb")) {
                    JSONArray fb = placementsObj.getJSONArray("fb");
                    for (int i = 0; i < fb.length(); i++) {
                        fbPlacements.add(fb.getString(i));
                    }
                }
                if (placementsObj.has("timeunit")) {
                    // optLong returns 1 when the value cannot be read as a number. Zero or
                    // negative values pass through, and scheduleWithFixedDelay rejects them with
                    // IllegalArgumentException.
                    this.timeUnit = placementsObj.optLong("timeunit", 1);
                }
            } catch (JSONException e) {
                // A parse error discards any placements already read, so the set becomes empty and
                // the next updatePlacements clears any existing ads.
                fbPlacements = new HashSet<String>();
                unusedPlacements = new HashSet<String>();
                timeUnit = 1;
                Logger.logException(e, TAG, "VideoAd Placement JSONException / JSON: " + e.getMessage() + " / " + placementJson);
            }
        }

        Set<String> getPlacements() {
            return fbPlacements;
        }

        long getTimeUnit() {
            return timeUnit;
        }
    }

    /**
     * Base for ad network providers: it holds the activity and the arguments of the latest
     * availableCount or showAd call.
     */
    private abstract class AdProvider {
        private Activity activity;
        private String placementId;
        private String tag;
        private String sessionId;

        AdProvider(Activity activity) {
            this.activity = activity;
        }

        Activity getActivity() {
            return activity;
        }

        /**
         * Listener callbacks read these values, so they always reflect the most recent request,
         * whichever placement it named.
         */
        void setArgs(String placementId, String tag, String sessionId) {
            this.placementId = placementId;
            this.tag = tag;
            this.sessionId = sessionId;
        }

        String getPlacementId() {
            return placementId;
        }

        String getTag() {
            return tag;
        }

        String getSessionId() {
            return sessionId;
        }

        abstract void updatePlacements(PlacementConfig config);
        abstract void refreshAds();
        abstract int availableCount(String placementId, String callbackId, String callbackParam);
        abstract void showAd(String placementId, String callbackId, String callbackParam);
    }

    private class RefreshTask implements Runnable {
        private VideoAdManager manager;
        RefreshTask(VideoAdManager manager) {
            this.manager = manager;
        }
        @Override
        public void run() {
            // Runs on the executor thread and only posts the real refresh to the handler, so ad
            // and activity calls happen on the handler's thread.
            manager.handler.post(new Runnable() {
                public void run() {
                    manager.refreshAds();
                }
            });
        }
    }

    private enum AdNetwork {
        Facebook, Tapjoy
    }
}
