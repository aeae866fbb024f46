// Stand-in for Crashlytics (no crash-report server): a Fabric kit that keeps its custom keys and
// what its core logs.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private static Crashlytics instance;
    /** Custom keys set with setString. */
    public static final Map<String, String> keys = new LinkedHashMap<>();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        // Made on first call; the real class gets its instance from Fabric.
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }
}
