// Stand-in for the push-token tracker SDK (no tracking server): keeps the token it was given.
package com.tracking.sdk;

import android.content.Context;

public class PushTokenTracker {
    private static String pushToken;

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static String getPushToken() {
        return pushToken;
    }
}
