/*
 * Caches this app's package name, version code and version name, and offers static checks of the
 * running Android API level. The first getInstance call builds the one shared instance from the
 * application context of the Context it is given, and later calls ignore their argument. The
 * constructor sets packageName first and then runs both load methods, which ask the PackageManager
 * for this package's info. Each load fills its field only while the field is still null, so each
 * lookup runs once and the getters return the cached values.
 */
package com.solrodex.sgp.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solrodex.sgp.common.SgpResource;

public class AppInfo {
    static final String TAG = AppInfo.class.getSimpleName();
    /**
     * Set by the first getInstance call and kept for the life of the process.
     */
    private static AppInfo instance = null;

    private Context context = null;
    private Integer versionCode = null;
    private String versionName = null;

    private String packageName = null;
    private AppInfo(Context context) {
        // The application context is kept rather than the caller's, so the instance does not hold
        // on to an Activity or other short-lived context.
        this.context = context.getApplicationContext();
        // packageName must be set before the loads below, because both look the package up by this
        // name.
        packageName = this.context.getPackageName();
        versionCode = loadVersionCode();
        versionName = loadVersionName();
    }

    /** インスタンス取得 */
    public static AppInfo getInstance(Context context) {
        if( instance == null ) {
            instance = new AppInfo(context);
        }

        return instance;
    }

    /** アプリバージョン名の取得 */
    private String loadVersionName() {
        if (versionName == null && context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup caches an empty string, so getVersionName then returns "" rather
                // than null.
                versionName = "";
            }
        }

        return versionName;
    }

    /** アプリバージョンの取得 */
    private Integer loadVersionCode() {
        if (versionCode == null && context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup caches 0 as the version code.
                versionCode = 0;
            }
        }

        return versionCode;
    }

    /**
     * リソースに定義されたAPPIDと一致するか
     */
    public static boolean isAppIdMatch(SgpResource sgpResource, String appid) {
        sgpResource.getResourceString("APPID");
        return sgpResource.getResourceString("APPID").equals(appid);
    }

    /** バージョンコード取得 */
    public int getVersionCode() {
        // Unboxes the Integer cached by the constructor.
        return versionCode;
    }

    /** バージョン名取得 */
    public String getVersionName() {
        return versionName;
    }

    /** Android 4.1(API 16・SDK 16) 以上 */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Android 4.3(API 18・SDK 18) 以上 */
    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Android 4.4(API 19・SDK 19) 以上 */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Android 5.0(API 21・SDK 21) 以上 */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Android 6.0(API 23・SDK 23) 以上 */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Android 8.0(API 26・SDK 26) 以上 */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** cndef用ビルドか */
    public boolean isCndefBuild() {
        // True whenever the package name contains "cndef" anywhere in it, for example a name
        // ending in ".cndef".
        return packageName.contains("cndef");
    }
}
