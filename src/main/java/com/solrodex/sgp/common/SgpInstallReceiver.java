/*
 * Hands the install-referrer broadcast, with its context and intent unchanged, to a fresh
 * AdjustReferrerReceiver, and reads the token through the application's SgpResource helper.
 */
package com.solrodex.sgp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.Logger;

/**
 * 当該アプリがインストールされた事を通知するBroadCast Receiver
 * ADJUST_APP_TOKEN が設定されている場合のみ処理を委譲する
 */
public class SgpInstallReceiver extends BroadcastReceiver {
    static final String TAG = SgpInstallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast expects the application object to be SgpApplication; any other application
        // class throws ClassCastException here.
        SgpApplication app = (SgpApplication)context.getApplicationContext();
        String adjustToken = null;
        if (app != null) {
            Logger.logDebug(TAG, "Received INSTALL_REFERRER");

            adjustToken = app.getResource().getResourceString("ADJUST_APP_TOKEN");
            if (!TextUtils.isEmpty(adjustToken)) {
                Logger.logDebug(TAG, "adjust_token = " + adjustToken);
                try {
                    // Exceptions from the Adjust receiver are swallowed, so they do not escape
                    // this onReceive.
                    new AdjustReferrerReceiver().onReceive(context, intent);
                    Logger.logDebug(TAG, "Adjust onReceive");
                } catch (Exception e) {
                }
            }
        }
    }
}
