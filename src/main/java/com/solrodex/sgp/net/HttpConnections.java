/*
 * Shared HTTP plumbing: opening a connection with timeouts, setting the method, User-Agent and
 * form content type, URL-encoding form values, reading a response body as UTF-8, and building
 * headers for loading the game page. openConnection and setupConnection both give null for a null
 * or unusable connection, so callers can chain them and check once.
 */
package com.solrodex.sgp.net;

import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP接続の共通処理
 */
public class HttpConnections {
    static final String TAG = HttpConnections.class.getSimpleName();

    /**
     * Applied to both connect and read, so a stalled request gives up after 15 seconds at either
     * stage.
     */
    private static final int TIMEOUT_MS = 15000;

    /** 接続を開く。開けないURLの場合はnull */
    public static HttpURLConnection openConnection(String url) {
        // Malformed URLs and I/O failures are logged and turn into null.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection;
        } catch (Exception e) {
            Logger.logError(TAG, "openConnection " + e.getMessage());
            return null;
        }
    }

    /** メソッドとUser-Agentを設定する。POSTはフォーム形式で送る */
    public static HttpURLConnection setupConnection(HttpURLConnection connection, String method, String userAgent) {
        if (connection == null) {
            return null;
        }
        try {
            // A rejected method is only logged, and the connection keeps its default GET.
            connection.setRequestMethod(method);
        } catch (Exception e) {
            Logger.logError(TAG, "setupConnection " + e.getMessage());
        }
        connection.setUseCaches(false);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Only POST turns on output and declares a UTF-8 form body.
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }
        return connection;
    }

    /** フォーム送信用にUTF-8でエンコードする (null は空文字) */
    public static String urlEncode(String value) {
        try {
            // Example: "a b&c" encodes to "a+b%26c".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until the end of the stream; the caller owns and closes the stream.
        while ((n = is.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Decoding the whole byte buffer at once keeps a multi-byte character split across two
        // reads intact.
        return out.toString("UTF-8");
    }

    /** ゲーム画面の読込で送る追加ヘッダー */
    public static Map<String, String> buildHeaders(SgpBaseActivity activity) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Sgp-App-Id", activity.getResource().getResourceString("APPID"));
        headers.put("X-Sgp-App-Version", String.valueOf(AppInfo.getInstance(activity).getVersionCode()));
        // The same fixed value that ProductListRequest sends as marketType.
        headers.put("X-Sgp-Market-Type", "2");
        return headers;
    }
}
