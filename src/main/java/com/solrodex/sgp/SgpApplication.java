/*
 * Holds process-wide state for the app. In onCreate it sets up debug logging and the Facebook
 * SDKs, and it sets up Crashlytics when the resource flag enables it. It then creates shared
 * managers lazily and caches the user identifiers. The auth code, Google ID and Facebook ID are
 * loaded together from SgpUtility on first use and written back together, while the terminal ID is
 * loaded and saved on its own. Values from the DeviceUserInfo given by setDeviceUser or
 * getDeviceUser take priority over the locally stored ones, and getTermId and getAuthCode kill the
 * process when it is missing. On a staging build running on a VM server, the IDs go through
 * VmManager instead of the cache and local storage.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.common.VmManager;
import com.solrodex.sgp.log.Logger;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.SilentLogger;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SgpApplication extends Application {
    static final String TAG = SgpApplication.class.getSimpleName();

    // 警告デバイス
    private static final int WARNING_DEVICE_NORMAL = 0; // 通常端末
    /**
     * Warning types are stored as their decimal string, so getWarningDevice returns "0", "1" or
     * "9".
     */
    private static final int WARNING_DEVICE_VM_SIM = 1; // AVM

    private static final int WARNING_DEVICE_ROOTED = 9; // 改造

    private SgpResource     mRes;
    private ActivityLifecycleTracker mSgpActivityLifecycleHandler;

    // ターミナルID
    private String mTermId = null; //ローカル管理
    // 資格
    private String mAuthCode = null; //ローカル管理
    private String mInvitationCode = null;
    /**
     * mAuthCode and mTermId use null for "not yet read from SgpUtility" and an empty string for
     * "read, but nothing stored", so the getters load from storage at most once. mGoogleId and
     * mFacebookId are filled by the same load as mAuthCode.
     */
    private String mGoogleId = null; //ローカル管理

    private String mFacebookId = null; // ローカル管理
    // Crashlytics クラッシュレポート機能 使用フラグ
    private boolean isCrashlytics = false;

    // デバッグモード
    public boolean              isDebug = false;

    private SgpAnalytics       mAdManager = null; // 広告マネジメントクラス
    private VideoAdManager     mVideoAdManager = null;
    private VmManager          mVMManager = null; // バーチャルマシン判定用クラス
    private SoundManager    mSoundManager = null; // サウンドマネージャ
    /**
     * Its identifiers take precedence over the locally stored ones in getTermId and getAuthCode.
     * It stays null on a staging VM server, because setDeviceUser and getDeviceUser do not cache
     * there.
     */
    private DeviceUserInfo          mDeviceUser = null;

    // 警告デバイス
    private String mWarningDevice = null;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logDebug(TAG, "onCreate");

        // mRes is created first because every later step reads its flags. isDebug forces debug
        // logging on whatever the resource says.
        if(null==mRes)
        {
            mRes = new SgpResource(this);
            if (isDebug) {
                Logger.setDebugEnabled(true);
            } else {
                Logger.setDebugEnabled(mRes.getDebugMode());
            }
        }
        
        // Facebook init
        FacebookSdk.sdkInitialize(getApplicationContext());
        AudienceNetworkAds.initialize(this);

        /** Facebook Audience Network ads の初期化時に例外を投げる設定 */
        if(mRes.getDebugMode())
            AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);

        // Facebook AppEvents
        if (!TextUtils.isEmpty(mRes.getResourceString("FACEBOOK_APPID"))) {
            // App event logging is activated only when a FACEBOOK_APPID resource is present and
            // non-empty.
            AppEventsLogger.activateApp(this);
            Logger.logDebug(TAG, "Facebook 初期化");
        }

        // Crashlytics初期化
        // 以下フラグで条件分岐します
        // isFabricMode
        boolean isFabricMode = mRes.getFabricMode();
        Logger.logWarning(TAG,"isFabricMode = " + isFabricMode);

        if (isFabricMode) {
            String packageName = getPackageName();
            // Debug builds keep Fabric's default logger, and otherwise SilentLogger suppresses its
            // output.
            if (isDebug) {
                // デバッグ用
                Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).appIdentifier(packageName).build());

            } else {
                Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).logger(new SilentLogger())
                        .appIdentifier(packageName).build());
            }
            // Crashlytics クラッシュレポート機能 使用フラグ
            isCrashlytics = true;
            // Logger is switched to Crashlytics reporting only after Fabric has been built with
            // the Crashlytics kit.
            Logger.setCrashlyticsEnabled(isCrashlytics);

        }

        // The tracker is registered last, and isActivityForeground depends on it.
        mSgpActivityLifecycleHandler = new ActivityLifecycleTracker();
        registerActivityLifecycleCallbacks(mSgpActivityLifecycleHandler);
    }

    // Crashlytics 実行状態
    public boolean getCrashlytics() {
        return this.isCrashlytics;
    }

    /**
     * Creates the resource object lazily, so a caller that reaches it before onCreate still gets
     * one.
     */
    public SgpResource getResource() {
        if (mRes == null) mRes = new SgpResource(this);
        return mRes;
    }

    //AndroidIdのSHA1ハッシュ化
    public String getAndroidIdHash() {
    	String id = "";
    	// Without a cached DeviceUserInfo, ANDROID_ID is hashed with SHA-1 and printed as 40
    	// lowercase hex digits. BigInteger with signum 1 keeps the value positive, and %040x
    	// restores leading zeros, so a digest starting with byte 0x00 still gives 40 characters.
    	// Any failure yields an empty string. With a cached DeviceUserInfo, its stored Android ID
    	// is returned instead.
    	if(mDeviceUser == null) {
    		try {
    			id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    			MessageDigest digest = MessageDigest.getInstance("SHA-1");
    			byte[] sha1hash = digest.digest(id.getBytes());

    			id = String.format("%040x", new BigInteger(1, sha1hash));

    		} catch (Exception e) {
    			Logger.logException(e, TAG, "getAndroidIdHash: " + e.getMessage());
    			id = "";
    		}
    	} else {
    		id = mDeviceUser.getAndroidId();
    	}
    	return id;
    }

    // ターミナルID
    public String getTermId() {
    	String id = null;
    	// The platform term ID from DeviceUserInfo wins. The locally saved one, read once and
    	// stored as empty on failure, is used only when the platform value is empty. For example,
    	// platform "" and saved "T9" returns "T9", while platform "P1" returns "P1" whatever is
    	// saved.
    	if(mDeviceUser != null) {
    		id = mDeviceUser.getTermId();
    		if(mTermId == null) {
                try {
                    mTermId = SgpUtility.getTermId(this);
                } catch (Exception e) {
                    mTermId = null;
                }
                if(mTermId == null) mTermId = "";
            }
    		if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(mTermId)) {
    			Logger.logDebug(TAG, "getTermId Local " + mTermId);
    			id = mTermId;
    		} else {
    			Logger.logDebug(TAG, "getTermId PF " + id);
    		}
    	}  else {
    		// The process is killed here when no DeviceUserInfo has been set.
    		Logger.reportError(TAG, "getTermId DeviceUser information not initialized.");
    		exitApp();
    		return "";
    	}
    	return id;
    }


    public void setTermId(String id) {
        // Blank or whitespace-only IDs are ignored, and storage is written only when the ID
        // differs from the cached one. The cache is updated before the write, so a failed write
        // still leaves the new ID in memory.
        if(id == null || id.trim().length() == 0) {
            Logger.logInfo(TAG, "setTermId null");
            return;
        }
        if (mTermId == null || mTermId.compareTo(id) != 0) {
            mTermId = id;
            try {
                SgpUtility.setTermId(this, mTermId);
                Logger.logDebug(TAG, "setTermId 更新 = " + mTermId);
            } catch (Exception e) {
                Logger.logError(TAG, e.getMessage());
            }
        } else {
            Logger.logInfo(TAG, "setTermId 更新なし");
        }
    }

    // 資格
    public String getAuthCode() {
    	String code = null;
    	// On a staging VM server the IDs come from VmManager, with index 0 the auth code and index
    	// 1 the Facebook ID. Null is returned when there are fewer than two entries or index 0 is
    	// empty, and mAuthCode is left untouched.
    	if(getResource().isStaging()) {
    		mVMManager = getVMManager();
        	if(mVMManager.isVmServer()) {
    			String[] ids = mVMManager.getVmIds(this);
                if (ids != null && ids.length > 1) {
                    if(!TextUtils.isEmpty(ids[1])) mFacebookId = ids[1]; // Facebook
                    if(!TextUtils.isEmpty(ids[0])) return ids[0]; // SGP
                }
                return code;
            }
    	}
    	if (mDeviceUser != null) {
    		code = mDeviceUser.getAuthCode();
    		// Loads the auth code, Google ID and Facebook ID together on first use, and missing
    		// trailing entries become null. Any exception clears all three, after which mAuthCode
    		// becomes empty so the load is not repeated.
    		if (mAuthCode == null) {
                try {
                    String[] ids = SgpUtility.getAuthCode(this);
                    if(ids!=null && ids.length>0)
                    {
                        for(String tmpid : ids)
                        Logger.logDebug(TAG, "getAuthCode ids = " + tmpid);
                    }
                    mAuthCode = ids[0];
                    if (ids.length > 1) mGoogleId = ids[1];
                    else mGoogleId = null;
                    if (ids.length > 2) mFacebookId = ids[2];
                    else mFacebookId = null;
                } catch (Exception e) {
                    mAuthCode = null;
                    mGoogleId = null;
                    mFacebookId = null;
                }
                if (mAuthCode == null) mAuthCode = "";
            }
    		// As in getTermId, the DeviceUserInfo value wins and the local one fills in only when
    		// it is empty.
    		if (TextUtils.isEmpty(code) && !TextUtils.isEmpty(mAuthCode)) {
    			Logger.logDebug(TAG, "getAuthCode Local " + mAuthCode);
    			code = mAuthCode;
    		} else {
    			Logger.logDebug(TAG, "getAuthCode PF " + code);
    		}
    	} else {
    		Logger.reportError(TAG, "getAuthCode DeviceUser information not initialized.");
    		exitApp();
    		return "";
    	}
    	return code;
    }


    /**
     * Unpacks the three IDs and applies the merge rules of the private overload.
     */
    public void setAuthCode(TermUserInfo termUserInfo) {
        String authCode = termUserInfo.getAuthCode();
        String googleID = termUserInfo.getGoogleId();
        String fbID = termUserInfo.getFacebookId();
        setAuthCode(authCode, googleID, fbID);
    }

    /**
     * Changes only the in-memory value; it is persisted with the next write by setAuthCode or
     * setGoogleId.
     */
    public void setFacebookId(String facebookID)
    {
        mFacebookId = facebookID;
    }

    public String getFacebookId()
    {
        return mFacebookId;
    }

    /**
     * On a staging VM server the auth code and Facebook ID go to VmManager and nothing is stored
     * locally; the Google ID is not passed on there.
     */
    private void setAuthCode(String authCode, String googleID, String fbID) {

        boolean updateFlg = false;

        if(getResource().isStaging()) {
            // VMの場合はローカルに書き込まずVMマネージャに渡す
            mVMManager = getVMManager();
            if (mVMManager.isVmServer()) {
                mVMManager.setVmIds(this, authCode, fbID);
                return;
            }
        }

        // An empty auth code never overwrites the stored one.
        if(TextUtils.isEmpty(authCode)) {
            Logger.logInfo(TAG, "setAuthCode:authCode is empty");
            return;
        }

        // When the auth code is unchanged, each of the other two IDs is replaced only by a
        // non-empty, different value, so an ID the caller leaves out never erases a stored one. If
        // neither ID changed, nothing is written.
        if(mAuthCode!=null && mAuthCode.equals(authCode))
        {
            // 資格情報が変わっていない場合
            Logger.logInfo(TAG, "setAuthCode:authCode is not change");

            if(!TextUtils.isEmpty(googleID)){

                if(TextUtils.isEmpty(mGoogleId))
                {
                    Logger.logInfo(TAG, "setAuthCode:new GoogleId " + googleID);
                    updateFlg = true;
                    mGoogleId = googleID;
                }
                else if(!mGoogleId.equals(googleID))
                {
                    updateFlg = true;
                    Logger.logInfo(TAG, "setAuthCode:new GoogleId update before "+mGoogleId +" after "+googleID);
                    mGoogleId = googleID;
                }
            }
            if(!TextUtils.isEmpty(fbID))
            {
                if (TextUtils.isEmpty(mFacebookId))
                {
                    Logger.logInfo(TAG, "setAuthCode:new facebookID " + fbID);
                    updateFlg = true;
                    mFacebookId = fbID;
                }
                else if(!mFacebookId.equals(fbID))
                {
                    Logger.logInfo(TAG, "setAuthCode:new facebookID update before "+mFacebookId + " after "+fbID);
                    updateFlg = true;
                    mFacebookId = fbID;
                }
            }

            if(!updateFlg)
            {
                Logger.logInfo(TAG, "!updateFlg return");
                return;
            }
        }
        else
        {
            // チェックする必要なし.
            mAuthCode = authCode;
            // A new auth code replaces all three values, even with null IDs, which become empty
            // strings below.
            mGoogleId = googleID;
            mFacebookId = fbID;
        }

        // null を空文字に置き換え
        if(mGoogleId==null) mGoogleId="";
        if(mFacebookId==null) mFacebookId = "";

        // All three IDs are saved together. A failed save is only logged, and the in-memory values
        // stay updated.
        try {
            Logger.logInfo(TAG, "setAuthCode:set:" + mAuthCode + " googleID:" + mGoogleId +" facebookID:" + mFacebookId);
            SgpUtility.setAuthCode(this, mAuthCode, mGoogleId, mFacebookId);
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }
    }

    public String getInvitationCode() {
        return mInvitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.mInvitationCode = invitationCode;
    }

    /**
     * Does the same one-time load as getAuthCode without needing a DeviceUserInfo, and returns the
     * locally stored Google ID rather than a platform one.
     */
    public String getGoogleId() {
        if(mAuthCode == null) {
            try {
                String[] ids = SgpUtility.getAuthCode(this);
                mAuthCode = ids[0];
                if (ids.length > 1) mGoogleId = ids[1];
                else mGoogleId = null;
                if (ids.length > 2) mFacebookId = ids[2];
                else mFacebookId = null;
            } catch (Exception e) {
                mAuthCode = null;
                mGoogleId = null;
            }
            if(mGoogleId == null) mGoogleId = "";
        }
        return mGoogleId;
    }

    public void setGoogleId(String googleId) {
        // Empty IDs are ignored. The stored IDs are loaded first, so the write keeps the saved
        // auth code and Facebook ID.
        getGoogleId();
        if (!TextUtils.isEmpty(googleId) && (mGoogleId == null || mGoogleId.compareTo(googleId) != 0)) {
            mGoogleId = googleId;
            try {
                SgpUtility.setAuthCode(this, mAuthCode, mGoogleId, mFacebookId);
            } catch (Exception e) {
                Logger.logError(TAG, "setGoogleId Exception");
            }
        }
    }

    /**
     * True when no auth code is available, whether null or empty. Outside the staging VM path,
     * going through getAuthCode also kills the process if no DeviceUserInfo is set.
     */
    public boolean canCreateNewId() {
    	boolean moveFlg = TextUtils.isEmpty(getAuthCode());
    	Logger.logDebug(TAG, "canCreateNewId = " + moveFlg);
        return moveFlg;
    }

    // パラメータ取得
    public String getGsParam(String resourceUrl) {
        // Both getters kill the process when no DeviceUserInfo is set, so this needs one to be
        // present first.
        String opensocialId = getAuthCode();
        String termId = getTermId();

        StringBuilder stringBuilder = new StringBuilder();

        // resourceUrl is prepended as given, so it must already end with ? or & to form a query.
        // For example, "page?" with auth code A1 and term ID T1 gives
        // page?opensocial_owner_id=A1&sgp_term_id=T1&sgp_market_type=2.
        if (resourceUrl != null && resourceUrl.length() > 0) {
            stringBuilder.append(resourceUrl);
        }
        stringBuilder.append("opensocial_owner_id=").append(opensocialId);
        stringBuilder.append("&sgp_term_id=").append(termId);
        stringBuilder.append("&sgp_market_type=").append("2");

        return stringBuilder.toString();
    }

    public SgpAnalytics getAdManager() {
        return mAdManager;
    }

    /**
     * Creates and initializes the analytics manager once, with the first activity passed; later
     * calls keep that instance and ignore their activity.
     */
    public void setAdManager(SgpBaseActivity activity) {
        if (null==mAdManager){
            mAdManager = new SgpAnalytics();
            mAdManager.initialize(activity);
         }
    }

    public VideoAdManager getVideoAdManager(){
        return this.mVideoAdManager;

    }

    public void setVideoAdManager(SgpBaseActivity activity)
    {
        // The one instance, bound on every call to this activity.
        this.mVideoAdManager = VideoAdManager.getInstance(activity);
    }

    /**
     * The sound manager is built from the first activity passed in and then reused for later
     * activities.
     */
    public SoundManager getSoundManager(SgpBaseActivity activity) {
        if(mSoundManager == null) {
            mSoundManager = new SoundManager(activity);
            Logger.logDebug(TAG, "new SgpSoundManager");
        }
        return mSoundManager;
    }

    public VmManager getVMManager() {
        if (mVMManager == null) mVMManager = new VmManager();
        return mVMManager;
    }

    // いずれかのActivityが前面にあるかを判定する
    public boolean isActivityForeground(){
        // Requires onCreate to have registered the tracker.
        return mSgpActivityLifecycleHandler.isActive();
    }

    /** Activity の resume / pause 回数を数えて前面状態を判別する */
    private static final class ActivityLifecycleTracker
            implements Application.ActivityLifecycleCallbacks{
        /**
         * The counts only ever grow, and an activity sitting between resume and pause makes
         * resumedCount exceed pausedCount. For example, A resumes (1,0): active. A pauses and B
         * resumes (2,1): active. B pauses (2,2): inactive.
         */
        private int resumedCount;
        private int pausedCount;
        public boolean isActive(){
            Logger.logDebug(TAG,"SgpActivity is Active :"+(resumedCount > pausedCount));
            return resumedCount > pausedCount;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            ++resumedCount;
            Logger.logDebug(TAG,"SgpActivity resumed :"+resumedCount);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ++pausedCount;
            Logger.logDebug(TAG,"SgpActivity paused :"+pausedCount);

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * @return DeviceUserInfo 生成できなかった場合はnull
     */
    public DeviceUserInfo getDeviceUser() {
        // On a staging VM server a new DeviceUserInfo is built on every call and never cached.
        // Otherwise it is built once and kept, and null is returned if construction throws.
        if(getResource().isStaging()) {
            // VMの場合はメモリキャッシュしない
            mVMManager = getVMManager();
            if (mVMManager.isVmServer()) {
                try {
                    return new DeviceUserInfo(this.getAndroidIdHash(),getResource().getResourceString("APPID"), "", "", "", "", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        if(mDeviceUser == null) {
            try {
                mDeviceUser = new DeviceUserInfo(this.getAndroidIdHash(), getResource().getResourceString("APPID"), "", "", "", "", 0);
            } catch (Exception e) {
                e.printStackTrace();
                mDeviceUser = null;
            }
        }
        return mDeviceUser;
    }

    /**
     * Ignored on a staging VM server, which keeps the cache empty there.
     */
    public void setDeviceUser(DeviceUserInfo deviceUser) {
        if(getResource().isStaging()) {
            // VMの場合はメモリキャッシュしない
            mVMManager = getVMManager();
            if (mVMManager.isVmServer()) {
                return;
            }
        }
        this.mDeviceUser = deviceUser;
    }

    /**
     * 警告デバイス種別
     * 0: 通常端末
     * 1: AVM
     * 9: 改造
     * @return 種別の文字列
     */
    public String getWarningDevice() {
        // Computed once and cached. The emulator check runs first and can only match while debug
        // logging is enabled; otherwise SgpUtility's rooting check decides between 0 and 9.
        if(mWarningDevice==null) {
            int warningType = WARNING_DEVICE_NORMAL;
            if(isAvm()) {
                warningType = WARNING_DEVICE_VM_SIM; // デバッグモード時のみ判定される
            } else if(SgpUtility.checkRemodeling(getApplicationContext())) {
                warningType = WARNING_DEVICE_ROOTED;
            }
            mWarningDevice = String.valueOf(warningType);
        }
        return mWarningDevice;
    }

    private boolean isAvm() {
        // Recognises emulator builds by Build.PRODUCT starting with vbox or equal to sdk or
        // google_sdk.
        return Logger.isDebugEnabled() && (Build.PRODUCT.indexOf("vbox") == 0 ||
                Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk"));
    }

    protected void exitApp() {
        // Terminates the app's own process at once; getTermId and getAuthCode call it when
        // DeviceUserInfo is missing.
        Logger.logDebug(TAG,"exitApp Process.myPid "+android.os.Process.myPid());
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
