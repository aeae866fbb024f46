/*
 * Holds the list of VM server URLs and which one is chosen as host, both only in memory and lost
 * with the instance. Credentials for the chosen host live in a private SharedPreferences file
 * under keys suffixed with the host, so each VM server keeps its own auth code and Facebook ID
 * apart from the release IDs. Emulator detection reads Build properties.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

/**
 * デバッグビルドの接続先(VM)選択と端末判定。
 * 選択したVMサーバーで使うIDは本番のIDと分けて保存する。
 */
public class VmManager {
    static final String TAG = VmManager.class.getSimpleName();

    private static final String PREF_NAME = "sgp_vm";
    /**
     * Key prefixes; the full key is the prefix followed by the chosen host URL.
     */
    private static final String KEY_AUTH = "auth_";
    private static final String KEY_FACEBOOK = "facebook_";

    /** メンバー一覧 (サーバーから取得) */
    private String[] urls = null;
    /** 選択中のVMサーバーURL。null はデフォルト */
    private String host = null;

    /**
     * Keeps the caller's array itself; null or an empty array turns host selection off.
     */
    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    /** ホスト選択が使えるか (メンバー一覧取得済み) */
    public boolean isEnabled() {
        return urls != null && urls.length > 0;
    }

    public int getMemberCount() {
        return (urls == null) ? 0 : urls.length;
    }

    /** メンバー名: URLならホストの先頭ラベル、それ以外はそのまま */
    public String[] getMemberNames() {
        // Members are trimmed first. A member whose parsed host is alpha.beta gets the name alpha;
        // a member without a scheme, such as dev1, has no host and is shown as is.
        String[] names = new String[getMemberCount()];
        for (int i = 0; i < names.length; i++) {
            String member = urls[i].trim();
            String memberHost = Uri.parse(member).getHost();
            names[i] = (memberHost == null) ? member : memberHost.split("\\.")[0];
        }
        return names;
    }

    public void setHost(String url) {
        host = url;
    }

    public void clearHost() {
        host = null;
    }

    public boolean isVmServer() {
        return host != null;
    }

    public String getVmServerUrl() {
        return host;
    }

    /** 選択中VM用のID [認証コード, FacebookID]。未保存ならnull */
    public String[] getVmIds(Context context) {
        if (host == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String auth = pref.getString(KEY_AUTH + host, null);
        // No auth code saved for this host means no IDs, even if a Facebook ID was saved.
        if (auth == null) {
            return null;
        }
        return new String[] {auth, pref.getString(KEY_FACEBOOK + host, "")};
    }

    public void setVmIds(Context context, String authCode, String facebookId) {
        if (host == null) {
            return;
        }
        // Nulls are stored as empty strings; apply writes to disk in the background, but later
        // reads through the same preferences see the new values at once.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_AUTH + host, authCode == null ? "" : authCode)
                .putString(KEY_FACEBOOK + host, facebookId == null ? "" : facebookId)
                .apply();
    }

    public void deleteSavedData(Context context) {
        // Clears the saved IDs for every host and drops the selection; the member list is kept.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        host = null;
    }

    /** エミュレーターか */
    public boolean isEmulator() {
        // Any one matching build value counts as an emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }
}
