/*
 * Fetches an FCM token for a sender ID on a background thread, then on the main thread passes it
 * to SgpPushManager for server registration and to the Tapjoy and Adjust SDKs. The token is null
 * when retrieval throws IOException, and that null still goes to all three consumers.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;

import com.adjust.sdk.Adjust;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solrodex.sgp.log.Logger;
import com.tapjoy.Tapjoy;

import java.io.IOException;

/**
 * FCMサービスの登録Class
 */
public class SgpFCMRegister {
    private Context mContext = null;
    private static final String TAG = SgpFCMRegister.class.getSimpleName();
	
    /**
     * コンストラクタ
     */
    public SgpFCMRegister(Context context) {
        // Keeps the application context so the pending task refers to the application rather than
        // the caller's context.
        mContext = context.getApplicationContext();
    }
    
    /**
     * FCMサービスの登録
     *
     * @param senderId プロジェクト番号
     */
    public void register(final String senderId) {
		AsyncTask<String,Void,String> task = new AsyncTask<String,Void,String>(){
			@Override
			protected String doInBackground(String... str) {
				String regId = null;
				try {
					//FCMのトークンを取得
					regId = FirebaseInstanceId.getInstance().getToken(str[0], "FCM");
				} catch (IOException e) {
                    Logger.logError(TAG, e.getMessage());
				}
				// Null here means token retrieval failed; SgpPushManager.register treats an empty
				// or null token as nothing to send.
				return regId;
			}
			@Override
			protected void onPostExecute(String regId) {
                Logger.logDebug(TAG, "SgpFCMRegister.register regId : " + regId);
				new SgpPushManager(mContext).startTask(regId);
				Tapjoy.setDeviceToken(regId);
				Adjust.setPushToken(regId, mContext);
			}
		};
		task.execute(senderId);
	}
}
