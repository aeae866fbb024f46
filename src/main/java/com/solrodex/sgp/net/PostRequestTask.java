/*
 * Wraps a single JsonRequestTask that sends a receipt, with the auth code and app ID, as a form
 * POST and passes the JSON result on to a Callback.
 */
package com.solrodex.sgp.net;

import android.content.Context;

import org.json.JSONObject;

/**
 * レシートデータをPOSTするタスク。応答の "status" は JsonRequestTask と同じくHTTPステータス。
 */
public class PostRequestTask {
    private final String authCode;
    private final String appId;
    private final JsonRequestTask task;

    public interface Callback {
        void onSendFinished(JSONObject json);
    }

    public PostRequestTask(Context context, String authCode, String appId, String userAgent) {
        this.authCode = authCode;
        this.appId = appId;
        task = new JsonRequestTask(userAgent);
    }

    public void setCallback(final Callback callback) {
        // The result may be null when a 2xx body could not be parsed, so the callback must allow
        // it.
        task.setListener(new JsonRequestTask.JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject json) {
                callback.onSendFinished(json);
            }
        });
    }

    public void execute(String url, String data) {
        // The wrapped AsyncTask runs only once, so a second execute throws IllegalStateException;
        // create a new instance per send. Body example: auth_code=a&app_id=b&receipt=r, each value
        // encoded.
        task.execute(url, "auth_code=" + HttpConnections.urlEncode(authCode) + "&app_id=" + HttpConnections.urlEncode(appId)
                + "&receipt=" + HttpConnections.urlEncode(data));
    }
}
