/*
 * Handles incoming FCM data messages that carry a "message" key. Messages without a "fiverocks"
 * key become a local tray notification through SgpNotificationUtil, and the rest go to Tapjoy with
 * the whole data map. Messages with empty data or no "message" value are ignored.
 */
package com.solrodex.sgp.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.sgp.log.Logger;
import com.tapjoy.Tapjoy;

import java.util.Map;

/**
 * FCMのMessagingServiceの実装クラス
 */
public class SgpFirebaseMessagingService extends FirebaseMessagingService {

    final static String TAG = SgpFirebaseMessagingService.class.getSimpleName();

    /**
     * FCM取得処理
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if(!data.isEmpty() && data.get("message") != null) {
            String fiverocks = data.get("fiverocks");
            if (fiverocks == null) {
                SgpNotificationUtil.generateNotification(getApplicationContext(), data.get("message"));
            } else {
                Tapjoy.setReceiveRemoteNotification(getApplicationContext(), data);
            }
            // This debug line is written in both branches, including the Tapjoy one.
            Logger.logDebug(TAG, "SgpNotificationUtil.generateNotification");
        }
    }
}
