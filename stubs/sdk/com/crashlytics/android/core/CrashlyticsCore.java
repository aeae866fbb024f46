// Stand-in for Crashlytics' core: keeps the log lines and exceptions it is given.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {
    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();

    public void log(int priority, String tag, String msg) {
        // Kept only; the real core also writes to logcat.
        logs.add(tag + ": " + msg);
    }

    public void logException(Throwable throwable) {
        exceptions.add(throwable);
    }
}
