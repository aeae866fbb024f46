// Stand-in for the Adjust SDK's Adjust (no tracker server): keeps each tracked event as it stands
// when trackEvent is called, as the real tracker sends it then, and the push token it is given.
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Adjust {
    private static AdjustConfig config;
    private static boolean resumed = false;
    /** The events tracked in this process: token, callback parameters and revenue at that call. */
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    /** The push token handed over in this process, kept for the tracker. */
    public static String pushToken;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void setPushToken(String token, Context context) {
        // Only kept here; the real SDK also sends the token to Adjust.
        pushToken = token;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            return;
        }
        AdjustEvent sent = new AdjustEvent(event.getEventToken());
        for (Map.Entry<String, String> parameter : new LinkedHashMap<>(event.getCallbackParameters()).entrySet()) {
            sent.addCallbackParameter(parameter.getKey(), parameter.getValue());
        }
        if (event.getCurrency() != null) {
            sent.setRevenue(event.getRevenue(), event.getCurrency());
        }
        // Kept in memory; the real SDK sends the event to Adjust's servers.
        trackedEvents.add(sent);
    }
}
