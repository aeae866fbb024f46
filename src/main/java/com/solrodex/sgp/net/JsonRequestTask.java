/*
 * Sends one POST on a background thread and hands the response back on the UI thread as a
 * JSONObject carrying a status field. request builds the result in one of three shapes: the parsed
 * body or an empty object plus the HTTP status for 200, 201 and 202; an object holding only the
 * status for other codes; or status 0 when anything throws. A 2xx body that cannot be parsed as a
 * JSON object gives null. deliverResult logs the result and passes it to the listener, which must
 * be set before the result arrives.
 */
package com.solrodex.sgp.net;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

import com.solrodex.sgp.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTリクエストを送信し、レスポンスをJSONとして受け取るタスク
 */
public class JsonRequestTask extends AsyncTask<String, Void, JSONObject> {
    /**タグ*/
    static final String TAG = JsonRequestTask.class.getSimpleName();

    /**User-Agent*/
    private String userAgent = null;

    /**コンストラクタ*/
    public JsonRequestTask(String userAgent) {
        this.userAgent = userAgent;
    }

    /**リスナー*/
    private JsonCallback listener = null;

    /**コールバック用インタフェース*/
    public interface JsonCallback {
        /**
         * Called once per task with the result of request, which may be null.
         */
        public void onJsonReceived(JSONObject json);
    }

    public void setListener(JsonCallback listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Runs off the UI thread; params hold the URL and an optional body.
        return request(params);
    }

    protected void onPostExecute(JSONObject json) {
        // AsyncTask calls this on the UI thread, so the listener may touch views.
        deliverResult(json);
    }

    /** JSON接続 */
    protected JSONObject request(String... params) {
        // 戻り値
        JSONObject json = new JSONObject();

        // When the URL cannot be opened, both helpers return null and the first call on the
        // connection throws, which ends in the status 0 result.
        HttpURLConnection connection = HttpConnections.setupConnection(
                HttpConnections.openConnection(params[0]), "POST", userAgent);
        try {
            // POSTデータの取得（ない場合もあるから）
            String postData = null;
            // params[0] is the URL and params[1] the optional body; when the body is missing or
            // null, nothing is written to the output stream.
            if (params.length > 1) {
                postData = params[1];
            }
            if (postData != null) {
                Logger.logInfo(TAG, "POST_Data = " + postData);
                // The bodies built by PostRequestTask and ProductListRequest are URL-encoded
                // ASCII, so they give the same bytes under any default charset.
                PrintStream ps = new PrintStream(connection.getOutputStream());
                ps.print(postData);
                // Closing the stream finishes the body before getResponseCode waits for the
                // response.
                ps.close();
            }

            int status = connection.getResponseCode();
            Logger.logWarning(TAG, "connection status = " + status);
            // Only 200, 201 and 202 read the body; every other code, such as 204 or 404, is
            // reported by its status alone.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                    InputStream is = connection.getInputStream();
                    String data = HttpConnections.readString(is);
                    // 解析に失敗した場合はnullを返す
                    json = null;
                    try {
                        try {
                            // Newlines are stripped first, so a body holding only whitespace
                            // becomes an empty object with the status.
                            data = data.replaceAll("\n", "");
                            if (data.trim().length() == 0) {
                                // 空の場合
                                json = new JSONObject();
                            } else {
                                // A body that is a JSON array, or not JSON at all, throws here and
                                // leaves the result null.
                                json = new JSONObject(data);
                            }
                            // put replaces any "status" the server sent with the HTTP code.
                            json.put("status", status);
                        } catch (Exception e) {
                            Logger.logError(TAG, e.getMessage());
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                    break;
                default:
                    Logger.logDebug(TAG, "default status = " + status);
                    // Example: a 404 gives {"status":404}.
                    json = new JSONObject();
                    json.put("status", status);
                    break;
            }
        } catch (Exception e) {
            try {
                // Status 0 marks a request that threw before a result was built, such as a
                // connection or read failure.
                json = new JSONObject();
                json.put("status", 0);
            } catch (JSONException e1) {
                Logger.logError(TAG, e1.getMessage());
            }
        } finally {
            if (connection != null) {
                // Disconnects on success and failure alike.
                connection.disconnect();
            }
        }
        return json;
    }

    /** 結果の配信 */
    protected void deliverResult(JSONObject json) {
        try {
            if (json != null) {
                // toString(4) pretty-prints with four-space indents and is only used for the log.
                Logger.logInfo(TAG, "onPostExecute = " + json.toString(4));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no listener the result is dropped.
        if (this.listener != null) {
            // Runs on the UI thread; the listener must accept null.
            this.listener.onJsonReceived(json);
        }
    }
}
