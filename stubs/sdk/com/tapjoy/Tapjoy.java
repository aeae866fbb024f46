// Stand-in for the Tapjoy SDK's Tapjoy (no offer-wall server): a connect succeeds for a non-empty
// SDK key; placements are handed out by name; what the app reports is kept.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Tapjoy {
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean connected = false;
    private static String userId;
    private static boolean debugEnabled;
    private static Activity activity;
    private static String gcmSender;
    private static String deviceToken;
    /** Purchases tracked, as "sku currency price". */
    public static final List<String> trackedPurchases = new ArrayList<>();
    /** Push payloads handed over by the app. */
    public static final List<Map<String, String>> remoteNotifications = new ArrayList<>();

    public static boolean connect(Context context, String sdkKey, Hashtable<String, String> flags,
                                  final TJConnectListener listener) {
        // Any non-empty key counts as success, unlike Tapjoy, which checks the key with its
        // server; once set, connected never turns false.
        final boolean success = sdkKey != null && !sdkKey.isEmpty();
        connected = connected || success;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (success) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
        return success;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void setGcmSender(String senderId) {
        gcmSender = senderId;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        // The campaignId is not kept, unlike Tapjoy, which reports it with the purchase.
        trackedPurchases.add(productId + " " + currencyCode + " " + price);
    }

    public static void setDeviceToken(String token) {
        deviceToken = token;
    }

    public static String getDeviceToken() {
        return deviceToken;
    }

    public static void setReceiveRemoteNotification(Context context, Map<String, String> data) {
        remoteNotifications.add(data);
    }
}
