package com.solrodex.sgp.net;

import org.json.JSONObject;

/**
 * ページの状態をサーバーに問い合わせるタスク。応答は JsonRequestTask2 と同じく "status" を持つ。
 */
public class JsonRequestTask {
    private final JsonRequestTask2 task;

    public interface JsonCallback {
        public void onGetJsonFinished(JSONObject json);
    }

    public JsonRequestTask(String userAgent) {
        task = new JsonRequestTask2(userAgent);
    }

    public void setCallback(final JsonCallback callback) {
        task.setListener(new JsonRequestTask2.JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject json) {
                callback.onGetJsonFinished(json);
            }
        });
    }

    public void execute(String url) {
        task.execute(url);
    }
}
