/*
 * POSTs optional data to a URL in the background and turns the response into a list of URLs for a
 * listener. params[0] is the URL and params[1], if present, is the request body. On HTTP 200,
 * brackets and double quotes are stripped from the body and the rest is split on commas. A non-200
 * status or an IOException gives null. onPostExecute passes the result to the listener, which must
 * be set before the task finishes or the result is dropped.
 */
package com.solrodex.sgp.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

import com.solrodex.sgp.log.Logger;

public class UrlListTask extends AsyncTask<String, Void, String[]> {
    /**タグ*/
    static final String TAG = UrlListTask.class.getSimpleName();

    /**コンストラクタ*/
    public UrlListTask(String userAgent) {
        this.userAgent = userAgent;
    }

    /**User-Agent*/
    private String userAgent = null;

    /**リスナー*/
    private UrlListCallback listener = null;
    /**コールバックインタフェース*/
    public interface UrlListCallback {
        public void onPostJsonFinished(String[] urls);
    }

    public void setListener(UrlListCallback listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        return fetchUrls(params);
    }

    protected void onPostExecute(String[] urlList) {
        deliverUrls(urlList);
    }

    /** URL一覧取得 */
    protected String[] fetchUrls(String... params) {
        // 戻り値
        String[] urls = null;

        // params[0] is required; calling with no arguments throws ArrayIndexOutOfBoundsException.
        HttpURLConnection connection = HttpConnections.openConnection(params[0]);
        Logger.logWarning(TAG, "doInBackground url = " + params[0]);
        // The connection returned by setupConnection replaces the one just opened.
        connection = HttpConnections.setupConnection(connection, "POST", userAgent);
        try {
            // POSTデータの取得（ない場合もあるから）
            String postData = null;
            if (params.length > 1) {
                postData = params[1];
            }
            if (postData != null) {
                Logger.logInfo(TAG, "POST_Data = " + postData);
                // The body must be written before getResponseCode, because reading the response
                // sends the request.
                PrintStream ps = new PrintStream(connection.getOutputStream());
                ps.print(postData);
                ps.close();
            }

            int status = connection.getResponseCode();
            Logger.logWarning(TAG, "connection status = " + status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    String data = HttpConnections.readString(connection.getInputStream());
                    Logger.logWarning(TAG, "connection success data = " + data);

                    // フォーマットは ["url1","url2",,,] となっているので
                    // []と"を取り除いてから split処理を行う
                    data = data.replaceAll("\\[", "");
                    data = data.replaceAll("\\]", "");
                    data = data.replaceAll("\"", "");

                    // A limit of 0 drops trailing empty strings, but a body of "[]" becomes "" and
                    // yields a one-element array holding "".
                    urls = data.split(",", 0);
                    for (String url : urls) {
                        Logger.logWarning(TAG, "connection success urls = " + url);
                    }

                    break;
                // Any status other than 200 leaves urls null.
                default:
                    Logger.logDebug(TAG, "default status = " + status);
                    break;
            }
        } catch (IOException ioe) {
            // Only IOException is caught here; other exceptions propagate out of the task.
            urls = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return urls;
    }

    /** URL一覧配信 */
    protected void deliverUrls(String[] urls) {
        if (this.listener != null) {
            // urls may be null, so the listener must handle that case.
            this.listener.onPostJsonFinished(urls);
        }
    }
}
