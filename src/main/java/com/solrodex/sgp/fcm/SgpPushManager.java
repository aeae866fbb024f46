/*
 * Sends a device push token to the app's server. startTask runs register on a background thread.
 * register takes the auth code and terminal ID from SgpApplication, gets the post URL from
 * RuntimeEnvChecker, builds a form body with PushBodyBuilder and POSTs it. It returns true on
 * success or when there is nothing to send. It returns false when any step throws, including
 * responses other than 200 and 201.
 */
package com.solrodex.sgp.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.common.PushBodyBuilder;
import com.solrodex.sgp.common.RuntimeEnvChecker;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.HttpConnections;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

public class SgpPushManager {
    private AsyncTask<String, Void, Boolean> mRegisterTask;

    private static final String TAG = SgpPushManager.class.getSimpleName();
    private Context mContext = null;
    
    public SgpPushManager(Context context) {
    	mContext = context;
    }
    
    public void startTask( String regId ){
        // Each call replaces the stored task, and the task has no onPostExecute, so the outcome is
        // only logged.
        mRegisterTask = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                boolean isRegist = register(mContext, params[0]);
                Logger.logInfo(TAG, "doInBackground isRegist " + isRegist);
                return isRegist;
            }
        };
        mRegisterTask.execute(regId);
    }

    /**
     * FCM用のregId登録
     */
    public static boolean register(Context context, String deviceToken) {
        // A null context or an empty token returns true without any network call, so callers see
        // "nothing to do" as success.
        if (context == null || TextUtils.isEmpty(deviceToken)) {
            return true;
        }
        boolean registered = false;
        try {
            // The cast requires the application class to be SgpApplication; otherwise the
            // ClassCastException is caught and false is returned.
            SgpApplication app = (SgpApplication)context.getApplicationContext();
            String authCode = app.getAuthCode();
            String termId = app.getTermId();
            RuntimeEnvChecker checker = new RuntimeEnvChecker(app.getResource());
            String postUrl = checker.getPostUrl();
            String body = PushBodyBuilder.build(deviceToken, authCode, termId);
            postDeviceToken(postUrl, body);
            registered = true;
        } catch (Exception e) {
            Logger.logError(TAG, "register Failed: " + e.getMessage());
        }
        return registered;
    }
    
    //サーバーにregIdを登録する
    private static void postDeviceToken(String endPoint, String body) throws IOException {
        Logger.logDebug(TAG, "postDeviceToken endpoint = " + endPoint);
        // The caller's try/catch handles exceptions from opening the connection, so they also
        // yield false.
        HttpURLConnection connection = HttpConnections.openConnection(endPoint); 

        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            //フォーム形式で送信する
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            //送信
            PrintStream ps = new PrintStream(connection.getOutputStream());
            ps.print(body);
            ps.close();
            
            //処理結果
            int responseCode = connection.getResponseCode();
            Logger.logInfo(TAG, "status = " + responseCode);
            
            // Only 200 and 201 count as success; for example, 204 or 302 falls through to the
            // thrown IOException.
            if (responseCode == 200 || responseCode == 201) {
                return;
            }
            //失敗時は例外を投げる
            throw new IOException("Post failed with error code " + responseCode);
        } finally {
            if (connection != null) {
                // The connection is closed on both the success and failure paths.
                connection.disconnect();
            } 
        }
    }
}
