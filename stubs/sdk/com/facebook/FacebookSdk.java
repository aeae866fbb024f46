// Stand-in for the Facebook SDK's FacebookSdk (no network): remembers that it was initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        // Only keeps the application context, unlike the real FacebookSdk, which also loads the
        // app id and settings.
        applicationContext = context.getApplicationContext();
    }
}
