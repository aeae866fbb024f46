/*
 * Wraps a single JsonRequestTask that posts the app ID to the given URL and reports the status as
 * an int next to the raw JSON.
 */
package com.solrodex.sgp.net;

import org.json.JSONObject;

/**
 * プラットフォームの課金企画一覧を取得する。応答は "status" (整数) と "entry" (配列) を持つ。
 */
public class ProductListRequest {
    private final String url;
    private final String appId;
    private final JsonRequestTask task;

    public interface Callback {
        void onPfProductGetFinished(int status, JSONObject json);
    }

    public ProductListRequest(String url, String appId, String userAgent) {
        this.url = url;
        this.appId = appId;
        task = new JsonRequestTask(userAgent);
    }

    public void setCallback(final Callback callback) {
        task.setListener(new JsonRequestTask.JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject json) {
                // 応答が読めない場合は -1
                int status = (json == null) ? -1 : json.optInt("status", -1);
                // json may still be null here, with status -1.
                callback.onPfProductGetFinished(status, json);
            }
        });
    }

    public void execute() {
        // Runs once per instance, because the wrapped AsyncTask can execute only once.
        task.execute(url, "appId=" + HttpConnections.urlEncode(appId) + "&marketType=2");
    }
}
