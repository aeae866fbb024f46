// Stand-in for the Adjust SDK's install-referrer receiver: keeps the referrer of the install
// broadcast it is handed.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    private static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String value = intent.getStringExtra("referrer");
        if (value != null) {
            // Only kept here; the real receiver passes it on to the Adjust SDK.
            referrer = value;
        }
    }

    public static String getReferrer() {
        return referrer;
    }
}
