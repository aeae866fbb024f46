// Stand-in for Facebook Audience Network's AudienceNetworkAds (no ad server is reached).
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static boolean initialized = false;

    public static void initialize(Context context) {
        // Only sets a flag that nothing reads, unlike Audience Network, where initialize sets up
        // the SDK.
        initialized = true;
    }
}
