/*
 * Keeps small app values in files under a per-package folder on external storage and reads them
 * back. The term ID and auth credentials share one properties file through loadIds and saveIds,
 * which read the whole file, change keys and rewrite it, so each setter keeps the keys it doesn't
 * touch. Non-release builds use a separate file with a _test suffix, keeping test values apart
 * from release ones. Writes need mounted, writable storage and fail with IOException otherwise;
 * reads only need the file to exist. It also supplies the HTTP User-Agent and a check for su
 * files.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.os.Environment;
import android.webkit.WebSettings;

import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/**
 * アプリ共通のユーティリティ。
 * 端末ID・資格などのローカル保存値は共通領域(外部ストレージ)のデータファイルに保存する。
 */
public class SgpUtility {
    static final String TAG = SgpUtility.class.getSimpleName();

    /** 保存先フォルダ (外部ストレージ上) */
    private static final String DATA_DIR = "sgp";
    /** 名前を指定しない場合の保存ファイル (ID類) */
    private static final String IDS_FILE = "ids";
    /** テスト実機用ファイルの接尾辞 */
    private static final String TEST_SUFFIX = "_test";

    /**
     * Property keys inside the ids file; the test file uses the same keys.
     */
    private static final String KEY_TERM_ID = "termId";
    private static final String KEY_AUTH_CODE = "authCode";
    private static final String KEY_GOOGLE_ID = "googleId";
    private static final String KEY_FACEBOOK_ID = "facebookId";

    /** 通信で送るUser-Agent (WebViewの既定値) */
    public static String getUserAgent(Context context) {
        // Takes the WebView default agent; if that call throws or gives null, it falls back to the
        // JVM http.agent property, and can still return null if both are missing.
        String userAgent = null;
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            Logger.logError(TAG, "getUserAgent " + e.getMessage());
        }
        if (userAgent == null) {
            userAgent = System.getProperty("http.agent");
        }
        return userAgent;
    }

    /** ターミナルID取得 (未保存ならnull) */
    public static String getTermId(Context context) throws IOException {
        return loadIds(context).getProperty(KEY_TERM_ID);
    }

    public static void setTermId(Context context, String termId) throws IOException {
        // Read-modify-write, so the credential keys already in the file survive. termId must not
        // be null, as Properties rejects null values.
        Properties ids = loadIds(context);
        ids.setProperty(KEY_TERM_ID, termId);
        saveIds(context, ids);
    }

    /** 資格取得: [認証コード, GoogleID, FacebookID]。未保存ならnull */
    public static String[] getAuthCode(Context context) throws IOException {
        Properties ids = loadIds(context);
        // Presence of the auth code key alone decides the result. Since setAuthCode stores null as
        // an empty string, after setAuthCode(null, null, null) this returns ["", "", ""] rather
        // than null.
        if (ids.getProperty(KEY_AUTH_CODE) == null) {
            return null;
        }
        return new String[] {
                ids.getProperty(KEY_AUTH_CODE),
                ids.getProperty(KEY_GOOGLE_ID, ""),
                ids.getProperty(KEY_FACEBOOK_ID, "") };
    }

    public static void setAuthCode(Context context, String authCode, String googleId, String facebookId)
            throws IOException {
        Properties ids = loadIds(context);
        // Nulls become empty strings, so all three keys are always written together and Properties
        // accepts them.
        ids.setProperty(KEY_AUTH_CODE, authCode == null ? "" : authCode);
        ids.setProperty(KEY_GOOGLE_ID, googleId == null ? "" : googleId);
        ids.setProperty(KEY_FACEBOOK_ID, facebookId == null ? "" : facebookId);
        saveIds(context, ids);
    }

    /** データ保存。name が null の場合はID類のファイル */
    public static void saveData(Context context, String name, boolean isTest, String data) throws IOException {
        // Checked first so the folder exists before the stream is opened; the write replaces any
        // earlier content of the file. data must not be null.
        checkStorage(context);
        OutputStream os = new FileOutputStream(dataFile(context, name, isTest));
        try {
            os.write(data.getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }

    /** データ読込。ファイルが無い場合はnull */
    public static String loadData(Context context, String name, boolean isTest) throws IOException {
        File file = dataFile(context, name, isTest);
        // No storage check here: an unmounted or missing folder simply reads as a missing file.
        if (!file.exists()) {
            return null;
        }
        InputStream is = new FileInputStream(file);
        try {
            // The buffer is sized from the file length and filled in a loop because read may
            // return fewer bytes than asked; on an early end of stream only the bytes read are
            // decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = is.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } finally {
            is.close();
        }
    }

    public static boolean deleteDataFile(Context context, String name, boolean isTest) {
        // Returns false when the file is absent or cannot be deleted; no storage check is made.
        return dataFile(context, name, isTest).delete();
    }

    /** 保存先の共通領域に書き込めない場合は例外 */
    public static void checkStorage(Context context) throws IOException {
        // Order matters: storage must be mounted before the folder can be created, and creation is
        // tried only when the folder is not already a directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("external storage not mounted");
        }
        File dir = dataDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        if (!dir.canWrite()) {
            throw new IOException("cannot write " + dir);
        }
    }

    /** 改造(root化)端末か */
    public static boolean checkRemodeling(Context context) {
        // Returns true as soon as any one of these paths exists; only existence is checked.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static File dataDir(Context context) {
        // The folder is <external storage>/sgp/<package name>, so each app package gets its own
        // folder.
        return new File(new File(Environment.getExternalStorageDirectory(), DATA_DIR), context.getPackageName());
    }

    private static File dataFile(Context context, String name, boolean isTest) {
        // Example: name null and isTest true give the file ids_test; name "x" and isTest false
        // give x.
        String fileName = (name == null) ? IDS_FILE : name;
        return new File(dataDir(context), isTest ? fileName + TEST_SUFFIX : fileName);
    }

    /** リリース版以外はテスト実機用のID類ファイルを使う */
    private static boolean isTestDevice(Context context) {
        // A new SgpResource is built on every call, so each load or save reads the release flag
        // again.
        return !new SgpResource(context).isRelease();
    }

    private static Properties loadIds(Context context) throws IOException {
        // A missing file yields empty Properties, so the getters return null instead of failing.
        Properties ids = new Properties();
        String data = loadData(context, null, isTestDevice(context));
        if (data != null) {
            ids.load(new StringReader(data));
        }
        return ids;
    }

    private static void saveIds(Context context, Properties ids) throws IOException {
        StringWriter writer = new StringWriter();
        // store writes the escaped keys after a date comment line, which load skips when reading
        // back.
        ids.store(writer, null);
        saveData(context, null, isTestDevice(context), writer.toString());
    }
}
