/*
 * Holds two process-wide switches behind static logging helpers. The five level methods write to
 * Android's Log only while debugEnabled is true. logException and reportError send the message and
 * an exception to Crashlytics while crashlyticsEnabled is true. Otherwise they fall back to
 * logError and a printed stack trace. Both flags start false, so until a setter runs, the level
 * methods print nothing and these two only print stack traces.
 */
package com.solrodex.sgp.log;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/** 
 * ロガー。デバッグフラグが有効な場合のみログ出力を行い、
 * Crashlyticsフラグが有効な場合はCrashlyticsへ報告します。
 */
public class Logger {
    private static String TAG = Logger.class.getSimpleName();

    /** デバッグフラグ */
    private static boolean debugEnabled = false;

    /** Crashlyticsフラグ */
    private static boolean crashlyticsEnabled = false;

    /** デバッグログ出力の設定 */
    public static void setDebugEnabled(Boolean debug) {
        // Auto-unboxing means a null Boolean here throws NullPointerException.
        debugEnabled = debug;
    }

    /** Crashlyticsの設定 */
    public static void setCrashlyticsEnabled(boolean enabled) {
        crashlyticsEnabled = enabled;
    }

    /** デバッグログが有効か */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** デバッグログ */
    public static void logDebug(String tag, String message) {
        // All log levels print only while debugEnabled is true, and none of them reach
        // Crashlytics.
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    /** 詳細ログ */
    public static void logVerbose(String tag, String message) {
        if (debugEnabled) {
            Log.v(tag, message);
        }
    }

    /** エラーログ */
    public static void logError(String tag, String message) {
        if (debugEnabled) {
            Log.e(tag, "error: " + message);
        }
    }

    /** 情報ログ */
    public static void logInfo(String tag, String message) {
        if (debugEnabled) {
            Log.i(tag, "info: " + message);
        }
    }

    /** ワーニングログ */
    public static void logWarning(String tag, String message) {
        if (debugEnabled) {
            Log.w(tag, "warning: " + message);
        }
    }

    /** Exceptionログ */
    static public void logException(
            Exception ex,
            String tag,
            String message) {
        // クラッシュレポートを収集
        if (crashlyticsEnabled) {
            // Exception
            Crashlytics.getInstance().core.log(Log.ERROR, tag, message);
            // The log line is recorded before the exception, so it is attached to the same report.
            Crashlytics.getInstance().core.logException(ex);
        } else {
            // logError is itself gated by debugEnabled, so with both flags off only the stack
            // trace is printed, to standard error.
            logError(tag, message);
            ex.printStackTrace();
        }
    }

    /** エラー報告用 */
    public static void reportError(String tag, String message) {
        // クラッシュレポートを収集
        if (crashlyticsEnabled) {
            Crashlytics.getInstance().core.log(Log.ERROR, tag, message);
            // No exception exists here, so a new one is made just to capture the current call
            // stack for the report.
            Crashlytics.getInstance().core.logException(new Exception());
        } else {
            logError(tag, message);
            // Prints the current call stack through a fresh exception.
            new Exception().printStackTrace();
        }
    }
}
