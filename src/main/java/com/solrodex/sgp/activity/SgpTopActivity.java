/*
 * Drives the landscape start screen. It checks the network, storage and the storage permission,
 * fits a key visual and the play, movie and Facebook buttons into a 1920x1080 design, and turns a
 * tap into an account request. The play button calls a create or get API, and Facebook login calls
 * a get-with or get-only API; a 404 reply from either chains into a create-only or link call. Each
 * reply is kept in mPfUser_fromStartPlay and mStatus_fromStartPlay, then registered through
 * DeviceUserApi, whose callback stores ids on mApplication and calls playContinue to open the web
 * view activity and finish. When an auth code already exists, onCreate also starts a billing setup
 * that resends held purchases.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.solrodex.sgp.DeviceUserApi;
import com.solrodex.sgp.DeviceUserApi.DeviceUserCallback;
import com.solrodex.sgp.DeviceUserInfo;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.TermUserInfo;
import com.solrodex.sgp.api.ApiCallback;
import com.solrodex.sgp.api.CreateApi;
import com.solrodex.sgp.api.CreateOnlyFbApi;
import com.solrodex.sgp.api.GetOnlyFbApi;
import com.solrodex.sgp.api.GetPlayApi;
import com.solrodex.sgp.api.GetWithFbApi;
import com.solrodex.sgp.api.LinkApi;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.common.RuntimeEnvChecker;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.dialog.DialogHelper.ButtonClickListener;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.ProductListRequest;
import com.solrodex.sgp.net.UrlListTask;
import com.solrodex.sgp.net.UrlListTask.UrlListCallback;
import com.solrodex.sgp.payment.BillingHelper;
import com.solrodex.sgp.payment.BillingHelper.SetupListener;
import com.solrodex.sgp.payment.ProductCatalog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class SgpTopActivity extends SgpBaseActivity {

    static final String TAG = SgpTopActivity.class.getSimpleName();
    
    /**
     * Request code for starting SgpMovieActivity. onActivityResult compares this value with the
     * result code, not the request code, so the movie screen's return is recognized only when it
     * finishes with result 2.
     */
    public static final int REQUEST_CODE_TOP = 2;
    
    /**
     * Permission request code passed from onStart to checkSgpPermission and matched again in
     * onRequestPermissionsResult. It shares the value 2 with REQUEST_CODE_TOP but arrives through
     * a separate callback, so the two never collide.
     */
    public static final int PER_REQUEST_CODE_TOP = 2;
    
    /**
     * Created lazily in createFaceBookFunction and fed the login activity result by
     * onActivityResult, which is what makes the login button's callback fire. It stays null until
     * findViews has run at least once.
     */
    private CallbackManager callbackManager = null;
    
    /**
     * Codes for terminalStatus. PLAY_LIMIT shows the play-limit message, PLAY_STOP the unsupported
     * message and PLAY_NOT_SD the external storage message; each dialog's only button calls
     * doExit.
     */
    private final int PLAY_LIMIT    = 98;
    private final int PLAY_STOP     = 99;
    private final int PLAY_NOT_SD   = 97;
    
    /**
     * Set after the first global layout has run setupImageView. This lets layoutSetting be called
     * many times, from onCreate, findViews and the billing failure path, without scaling the views
     * twice.
     */
    private boolean isViewSetting = false;
    
    private ImageButton mMyPageBtn;

    private ImageButton mMovieBtn;
    
    /**
     * Size of mTopBase captured on the first layout pass. Zero means not yet measured; once
     * nonzero the values are kept and the view is not read again.
     */
    private int baseWidth = 0;
    private int baseHeight = 0;
    
    private RelativeLayout mTopBase;
    
    private LoginButton facebookLoginBtn = null;
    
    /**
     * Facebook user id used when checkConnectDialogShows rebuilds a request after a network
     * failure. It is copied from mApplication on a Facebook retry, set to null on a plain retry
     * and cleared by doFacebookLogout.
     */
    private String mFacebookId = null;
    
    /**
     * Product detail JSON built from the platform product list and the SKU batches. Once set it is
     * reused, so a later recovery in the same activity skips the product fetch and goes straight
     * to makeRecovery.
     */
    private JSONObject mWebSendJson = null;
    
    /**
     * Read from the TO_TOP and StartByFCM intent extras in continueCreate. onResume uses either
     * one to resume the web view timers a single time and then clears both.
     */
    private boolean toTopFlg = false;
    
    private boolean mStartByFCM = false;
    
    /**
     * isEventStarted stops a second button flow (play, movie or Facebook) from starting while one
     * is running, and is cleared on several error, retry and cancel paths. isStarted stops
     * playContinue from launching the web view activity twice.
     */
    private boolean isEventStarted = false;
    private boolean isStarted = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    Logger.logDebug(TAG, "onCreate");
	    // The layout must be in place before layoutSetting looks up topBaseContent. The Facebook
	    // id and both guards are reset next, so a fresh screen starts with no flow in progress and
	    // no stale login.
	    setContentView(R.layout.sgp_top_layout_land);
	    
	    // Here layoutSetting only applies the background and registers a one-shot layout listener;
	    // the actual scaling waits until the views have been measured.
	    layoutSetting();
	    mApplication.setFacebookId(null);
	    isEventStarted = false;
        isStarted = false;
	    // checkConnected either wires the buttons through continueCreate or shows the retry
	    // dialog. paramSetting runs afterwards whatever the network result was.
	    checkConnected();
	    paramSetting();

	    String authCode = mApplication.getAuthCode();
	    Logger.logWarning(TAG, "onCreate authCode exists = " + !TextUtils.isEmpty(authCode));
	    // Purchase recovery starts only for an existing account and only when no billing helper
	    // exists yet. This keeps a second setup from starting while a live helper is still held.
	    if(!TextUtils.isEmpty(authCode)) {
            if(mPurchaseHelper == null) {
                Logger.logInfo(TAG, "to setUpRecovery");
                setUpRecovery();
            }
        }
	    
	    // The launch event is sent with whatever auth code is stored, including an empty or null
	    // one before any account exists.
	    mApplication.getAdManager().sendAdjustLaunchEvent(authCode);

	    // Outside release builds an optional URL list is fetched. A non-empty result replaces the
	    // VM URLs, and an empty vmUrl skips the fetch entirely.
	    if (!mRes.isRelease()) {
	        String vmUrl = getUrlMaker().vmUrl();
	        if (!TextUtils.isEmpty(vmUrl)) {
	        	fetchVmUrls(vmUrl);
	        }
	    }
    }
    
    private void fetchVmUrls(String url) {
        Logger.logDebug(TAG, "fetchVmUrls api = " + url);
        
        UrlListTask task = new UrlListTask(getUserAgent());
        task.setListener(new UrlListCallback() {
            
            @Override
            public void onPostJsonFinished(String[] urlArray) {
                Logger.logDebug(TAG, "fetchVmUrls onPostJsonFinished");
                // The task runs asynchronously, so this callback may arrive after the screen is
                // already in use. A null or empty array leaves the current VM URLs unchanged.
                if( urlArray != null && urlArray.length > 0) {
                    getVM().setUrls(urlArray);
                }
            }
        });
        task.execute(url);
    }
	
    private void checkConnected() {
        Logger.logDebug(TAG, "checkConnected");
        // This check gates only the first setup. The dialog's retry button calls continueCreate
        // directly, and that method checks the connection again itself.
        if (NetworkUtils.isConnected(this) == true) {
            continueCreate();
        } else {
            checkConnectDialogShow();
        }
    }
    
    /**
     * 各画面のビューを生成する．
     */
    private void continueCreate() {
        Logger.logDebug(TAG, "continueCreate");
        // The check is repeated because this method is also the retry target of
        // checkConnectDialogShow and afterError. A device that is still offline gets the dialog
        // again instead of having its buttons wired.
        if (NetworkUtils.isConnected(this) == false) {
            checkConnectDialogShow();
            return;
        }
        
        // A failing storage check shows the storage error through terminalStatus, and the rest of
        // this method is skipped. If even that throws, the error is only logged, with a message
        // dialog in debug builds.
        try {
            SgpUtility.checkStorage(this);
        } catch (Exception e) {
            try {
                terminalStatus(PLAY_NOT_SD);
                Logger.logDebug(TAG, "checkStorage false");
                return;
            } catch (Exception err) {
                Logger.logError(TAG, "continueCreate Exception");
                if (Logger.isDebugEnabled()) {
                    showMessageDialog("SgpTopActivity.continueCreate : error :" + err.getMessage());
                }
                return;
            }
        }
    	
        // findViews wires the three buttons and registers the layout listener. The intent extras
        // are read afterwards, so an exception thrown from findViews skips them and leaves
        // toTopFlg and mStartByFCM false.
        try {
            findViews();
            Intent intent = getIntent();
            if (intent != null) {
                toTopFlg = intent.getBooleanExtra("TO_TOP", false);
                mStartByFCM = intent.getBooleanExtra("StartByFCM", false);
                Logger.logWarning(TAG, "intent toTopFlg = " + toTopFlg + " mStartByFCM = " + mStartByFCM);
            }
        } catch (Exception e) {
            Logger.logError(TAG, "continueCreate Exception");
            if (Logger.isDebugEnabled()) {
                showMessageDialog("SgpTopActivity.continueCreate : error :" + e.getMessage());
            }
        }
    } // private void continueCreate() {

    @Override
    public void onStart() {
        super.onStart();
        
        // On API 23 and later the storage permission is checked on every start. When it is already
        // granted, this wires the buttons again through findViews; otherwise the user's answer
        // arrives in onRequestPermissionsResult.
        if(AppInfo.isMarshmallowOrLater() == true) {				
            checkSgpPermission(PER_REQUEST_CODE_TOP);
        }
    }
	
	/**
	 * 状態変更エラー表示
	 * @param viewNo 例外発生状態
	 */
	private void terminalStatus(int viewNo) {
        Logger.logDebug(TAG, "terminalStatus viewNo = " + viewNo);

        // Each of the three known codes maps to one message shown through startupError. Any other
        // value falls to the empty default and nothing is shown.
        switch (viewNo) {
	    case PLAY_NOT_SD:
	        try {
	            startupError(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE);
	        } catch (Exception e) {
	            if (Logger.isDebugEnabled()){
                    showMessageDialog("SgpTopActivity.terminalStatus: error :" + e.getMessage());
                }
	        }
            break;
	    case PLAY_LIMIT:
	        try {
	            startupError(R.string.SGP_MSG_ERR_LIMIT_PLAY);
	        } catch (Exception e) {
	            if (Logger.isDebugEnabled()) {
                    showMessageDialog("SgpTopActivity.terminalStatus: error :" + e.getMessage());
                }
	        }
	        break;
	    case PLAY_STOP:
	        try {
	            startupError(R.string.SGP_MSG_ERR_UNSUPPORTED);
	        } catch (Exception e) {
	            if (Logger.isDebugEnabled()){
                    showMessageDialog("SgpTopActivity.terminalStatus: error :" + e.getMessage());
                }
	        }
	        break;
	    default:
            
	        break;
		}
	}
	
    /**
     * 「プレイを始める」ボタンの機能を生成する．
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createStartFunction(){
        if(mMyPageBtn == null){
            mMyPageBtn = (ImageButton) this.findViewById(R.id.sgpMyPageBtn);
        }
        // The activated state marks the play button as pressed while a request runs. It is reset
        // here every time findViews wires the button, and also when the user cancels the Facebook
        // overwrite dialog.
        mMyPageBtn.setActivated(false);
        mMyPageBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Logger.logDebug(TAG, "createStartFunction isEventStarted = " + isEventStarted);

                if (isEventStarted == false) {
                    mMyPageBtn.setActivated(true);

                    isEventStarted = true;

                    String authCode = mApplication.getAuthCode();
                    // The term id comes from mApplication and the last two fields are null, so no
                    // Facebook id travels on this path.
                    TermUserInfo user = new TermUserInfo(mApplication.getTermId(), authCode,
                            null, null);
                    
                    Logger.logDebug(TAG, "mMyPageBtn click user = " + user);
                    RuntimeEnvChecker maker = getUrlMaker();
                    // With no stored auth code a new account is created through CreateApi;
                    // otherwise the existing account is fetched through GetPlayApi. Both replies
                    // register the device before playContinue, and both send errors to
                    // afterTaskError as a non-Facebook flow.
                    if (TextUtils.isEmpty(authCode)) {
                        Logger.logInfo(TAG, "SgpCreateAPI start");
                        String url = maker.createUrl();
                        new CreateApi(url , getUserAgent(), mApplication.getWarningDevice())
                                .send(createAPIListener , user);
                    } else {
                        Logger.logInfo(TAG, "SgpGetAPI start");
                        String url = maker.getUrl();
                        new GetPlayApi(url, getUserAgent(), mApplication.getWarningDevice())
                                .send(getAPIListener , user);
                    }	
                } 
            } // onClick(View v) close			
        }); // setOnClickListener close
    } // createStartFunction() close
    
    /**
     * 「SGPムービー」ボタンの機能を生成する．
     */
    private void createMovieFunction(){
        if(mMovieBtn == null){
            mMovieBtn = (ImageButton) this.findViewById(R.id.sgpMovieBtn);
        }
        
        mMovieBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Logger.logInfo(TAG, "createMovieFunction isEventStarted = " + isEventStarted);

                // The movie screen is started for a result. isEventStarted stays true until
                // onActivityResult sees result code 2, which clears it together with the button's
                // activated state.
                if (isEventStarted == false) {
                    mMovieBtn.setActivated(true);

                    isEventStarted = true;

                    Intent intent = new Intent(SgpTopActivity.this , SgpMovieActivity.class);
                    intent.putExtra("FORTOP", true);
                    intent.putExtra(SgpMovieActivity.INTENT_KEY_REQUEST_CODE, SgpMovieActivity.REQUEST_CODE_VALUE_CALL_MENU_LIST);
                    startActivityForResult(intent, REQUEST_CODE_TOP);
                }

            } // onClick(View v) close			
        }); // setOnClickListener close
    } // createMovieFunction() close
    
    private void createFaceBookFunction(){
        // The callback manager and the login callback registration are each created only once.
        // Later findViews calls find facebookLoginBtn already set and skip registration, so the
        // callback is never registered twice.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        if(facebookLoginBtn == null){
            facebookLoginBtn = (LoginButton)this.findViewById(R.id.sgpTopFacebookBtn);
            // Only the user_friends read permission is requested on login.
            facebookLoginBtn.setReadPermissions("user_friends");
            facebookLoginBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Logger.logInfo(TAG, "onSuccess isEventStarted = " + isEventStarted);
                    
                    if (isEventStarted == false) {

                        isEventStarted = true;
                        
                        // The user id from the access token is stored on mApplication, so a retry
                        // through checkConnectDialogShows can read it back later.
                        String facebookId = loginResult.getAccessToken().getUserId();
                        mApplication.setFacebookId(facebookId);
                        
                        Logger.logDebug(TAG, "onSuccess facebookId = " + facebookId);
                        
                        // The cached base-class fields are filled from mApplication only when they
                        // are null, so values loaded earlier take precedence over the stored ones.
                        if (mAuthCode == null) {
                            mAuthCode = mApplication.getAuthCode();
                        }
                        if (mTermId == null) {
                            mTermId = mApplication.getTermId();
                        }
                        RuntimeEnvChecker maker = getUrlMaker();

                        TermUserInfo user = new TermUserInfo(mTermId, mAuthCode, null, facebookId);
                        String url = maker.getUrl();
                        // With an existing auth code, GetWithFbApi looks up the account together
                        // with the Facebook id. Without one, GetOnlyFbApi sends the Facebook id
                        // alone. Both use the same get URL, and a 404 from either leads on to a
                        // create-only or link call.
                        if(!TextUtils.isEmpty(mAuthCode)){    
                            Logger.logInfo(TAG, "SgpGetWithFBAPI");
                            new GetWithFbApi(url, getUserAgent(), mApplication.getWarningDevice())
                                    .send(getWithFBListener, user);
                        } else {
                            Logger.logInfo(TAG, "SgpGetOnlyFBAPI");
                            new GetOnlyFbApi(url, getUserAgent(), mApplication.getWarningDevice())
                                    .send(getOnlyFBAPIListener ,user);
                        } //if(!TextUtils.isEmpty(mAuthCode)){ close
                    } // if (isEventStarted == false) close  
                } // onSuccess(LoginResult loginResult) close
                
                @Override
                public void onCancel() {
                    // Cancel and error both log out of the SDK and clear the stored Facebook id.
                    // isEventStarted is left unchanged on both paths.
                    Logger.logDebug(TAG, "Facebook onCancel");
                    doFacebookLogout();
                }
                
                @Override
                public void onError(FacebookException error) {
                    Logger.logError(TAG, "Facebook onError");
                    doFacebookLogout();
                }
            }); // registerCallback(callbackManager, new FacebookCallback() close
        }
    } // createFaceBookFunction() close 
    private void webViewResumeTimers() {
        Logger.logDebug(TAG, "webViewResumeTimers");
        // WebView.resumeTimers acts on every WebView in the process, so a throwaway instance is
        // enough; it is stopped and destroyed right after the call.
        WebView webview = new WebView(this);
        webview.stopLoading();
        webview.resumeTimers();
        webview.destroy();
    }
    
    private void startupError(int msgId) {
        Logger.logDebug(TAG, "startupError msgId = " + msgId);

        // findViews runs first so the buttons and layout listener exist even when continueCreate
        // stopped early. The dialog's only action is doExit, so this screen always ends here.
        findViews();
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onClick(int which) {
                doExit();
            }
        };

        String msg = getString(msgId);
        DialogHelper.showMessageWithListener(mActivity, listener, msg);
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.logWarning(TAG, "onResume isEventStarted isEventStarted = " + isEventStarted + " isViewSetting = " + isViewSetting);
        // Either flag, set from the intent in continueCreate, resumes the web view timers on the
        // first resume after creation. Both are then cleared so later resumes skip the step.
        if (toTopFlg || mStartByFCM) {
            Logger.logDebug(TAG, "onResume = " + toTopFlg + " mStartByFCM = " + mStartByFCM);
            webViewResumeTimers();
            toTopFlg = false;
            mStartByFCM = false;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
	
    @Override
    protected void onDestroy() {
        Logger.logDebug(TAG, "onDestroy");
        // The billing helper created by setUpRecovery is disposed and dropped before the base
        // class tears down.
        if(mPurchaseHelper != null){
            mPurchaseHelper.dispose();
            mPurchaseHelper = null;
        }
        super.onDestroy();
    }
	
	@Deprecated
    private void layoutSetting(){
        Logger.logDebug(TAG, "layoutSetting isViewSetting = " + isViewSetting);
        // The first block runs only while mTopBase is unset. The resource string TOP_KEY_VISUAL
        // names the background drawable, and an empty name keeps the layout's own background. mRes
        // is fetched here in case this runs before it has been set.
        if (mTopBase == null) {
            Logger.logDebug(TAG, "layoutSetting null == mTopBase");
            mTopBase = (RelativeLayout) findViewById(R.id.topBaseContent);
            if(mRes == null){
                mRes = getResource();
            }
            
            String name = mRes.getResourceString("TOP_KEY_VISUAL");
            Logger.logDebug(TAG, "layoutSetting name = " + name);
            if(!TextUtils.isEmpty(name)){
                Drawable back = mRes.getResourceDrawable(name);
                mTopBase.setBackground(back);
                Logger.logDebug(TAG, "mTopBase setBackground");
            }
            mTopBase.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        if (mTopBase  != null) {
            @SuppressWarnings("deprecation")
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Views report their real width and height only after layout, which is why
                    // setupImageView waits for this callback. The listener removes itself after
                    // the first call, and isViewSetting guards against listeners added by later
                    // layoutSetting calls.
                    if(isViewSetting == false){
                        setupImageView();
                        isViewSetting = true;
                    }

                    // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions
                    // need the deprecated removeGlobalOnLayoutListener.
                    if (AppInfo.isJellyBeanOrLater()) {
                        mTopBase.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mTopBase.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            };
            mTopBase.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }
    
    /**
     * Width of the Facebook button area, read on first use for the "96" layout branch and kept
     * once nonzero.
     */
    private int facebookWidth = 0;
    
    private void setupImageView(){
        Logger.logDebug(TAG, "setupImageView");
        // Fits a 1920x1080 design into the measured base view using letterbox margins. It then
        // places and sizes the Facebook area, the play button and the movie button from resource
        // strings, given either as fractions of the design area or in design pixels.
        ViewGroup.MarginLayoutParams mlp =  (ViewGroup.MarginLayoutParams) mTopBase.getLayoutParams();
        mRes = getResource();
        if(baseWidth == 0){
            baseWidth = mTopBase.getWidth();
        }
        if(baseHeight == 0){
            baseHeight = mTopBase.getHeight();
        }

        /* デバイス情報を取得 */
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        // density converts dp to pixels. It is used only for the 15 dp gap in the "96" branch
        // below.
        float scale = metrics.density;
        
        Logger.logDebug(TAG, "density " + scale);
        
        final double wid = 1920;
        final double hei = 1080;
        int xMargin = 0;
        int yMargin = 0;

        double setedRatio = wid / hei;
        double screenRatio  = (double)baseWidth / (double) baseHeight;
        
        // The margins keep the 16:9 design inside the view. For a 1920x1200 view the ratio 1.6 is
        // below 1.778, so y = 1200 - 1920 * 0.5625 = 120 and yMargin = 60 top and bottom. For a
        // 2400x1080 view the ratio is 2.22, so x = 2400 - 1080 * 1.778 = 480 and xMargin = 240 per
        // side. An exact 16:9 view keeps both margins at 0.
        if(setedRatio > screenRatio){
            // スクリーンより設定値が大きい
            // 上下に余白
            Logger.logDebug(TAG, "上下に余白");
            double y = baseHeight;
            double a = hei / wid;
            double x = baseWidth;
            y = y - x * a;
            yMargin = (int) (y / 2.0);
        } else if(setedRatio < screenRatio){
            // スクリーンより設定値が小さい
            // 左右に余白
            Logger.logDebug(TAG, "左右に余白");
            double x = baseWidth;
            double a = wid / hei;
            double y = baseHeight;
            x = x - y * a;
            xMargin = (int) (x / 2.0);
        }

        // The same pair of margins is applied symmetrically to both sides of mTopBase.
        mlp.setMargins(xMargin, yMargin, xMargin, yMargin);

        // dispWid and dispHei are the letterboxed design area, 1920x1080 in both examples above.
        // Every button position and size below scales against these two values.
        int dispWid = baseWidth - xMargin * 2;
        int dispHei = baseHeight - yMargin * 2;
        
        // FACEBOOK_BTN_X and FACEBOOK_BTN_Y are fractions of the design area; fX 0.8 with dispWid
        // 1920 gives fbX 1536. A value that is not a number makes parseDouble throw. When either
        // key is missing, the area is only made invisible, so it still takes up layout space.
        if(mRes.getResourceString("FACEBOOK_BTN_X") != null && mRes.getResourceString("FACEBOOK_BTN_Y") != null){
            double fX = Double.parseDouble(mRes.getResourceString("FACEBOOK_BTN_X"));
            double fY = Double.parseDouble(mRes.getResourceString("FACEBOOK_BTN_Y"));
            
            int fbX = (int) (fX * dispWid);
            int fbY = (int) (fY * dispHei);

            LinearLayout facebook = (LinearLayout)findViewById(R.id.facebookSpase);
            
            ViewGroup.MarginLayoutParams flp = (ViewGroup.MarginLayoutParams) facebook.getLayoutParams();
            
            // All three branches place the Facebook area through its top and right margins. The
            // "96" branch also subtracts the measured width and a 15 dp gap, for example 30 px at
            // density 2.0. The "83" branch uses baseWidth - fbX as the top margin and fbY as the
            // right margin. The last branch gives the same result through a reassigned fbX.
            if(AppInfo.isAppIdMatch(mRes, "96")){
                if (facebookWidth == 0){
                    facebookWidth = facebook.getWidth();
                }
                Logger.logWarning(TAG, "APP_NSEF facebookWidth = " + facebookWidth);
                int f = (int) (15 * scale); 
                flp.setMargins(0, fbX, baseWidth - fbY - facebookWidth - f, 0);
            } else if(AppInfo.isAppIdMatch(mRes, "83")){
                flp.setMargins(0, baseWidth - fbX, fbY, 0);
            } else {
                fbX = baseWidth -fbX;
                flp.setMargins(0, fbX, fbY, 0);
            }
            facebook.setLayoutParams(flp);
        } else {
            // View削除
            View facebook = findViewById(R.id.facebookSpase);
            facebook.setVisibility(View.INVISIBLE);
        }
        
        if(mMyPageBtn == null) {
            mMyPageBtn = (ImageButton) findViewById(R.id.sgpMyPageBtn);
        }
        // Width and height are design pixels scaled to the design area; a 400x200 button with
        // dispWid 960 and dispHei 540 becomes 200x100. New FrameLayout params replace the old
        // ones, so the size step must come before the position step below, which edits these new
        // params.
        if(mRes.getResourceString("MYPAGE_BTN_BASE_WIDTH") != null && mRes.getResourceString("MYPAGE_BTN_BASE_HEIGHT") != null){
        	int w = Integer.parseInt(mRes.getResourceString("MYPAGE_BTN_BASE_WIDTH"));
            int h = Integer.parseInt(mRes.getResourceString("MYPAGE_BTN_BASE_HEIGHT"));
            double ww = dispWid;
            double hh = dispHei;
            double aw = w * ww / wid; 
            double ah = h * hh / hei;
            FrameLayout.LayoutParams lps =
                    new FrameLayout.LayoutParams((int) aw, (int) ah); 
            mMyPageBtn.setLayoutParams(lps);
        }		
        // MYPAGE_BTN_X and MYPAGE_BTN_Y are fractions used as the left and top margins; 0.5 and
        // 0.75 on 1920x1080 give 960 and 810. Without them, the button keeps whatever position its
        // params already had.
        if(mRes.getResourceString("MYPAGE_BTN_X") != null && mRes.getResourceString("MYPAGE_BTN_Y") != null){
            double ww = dispWid;
            double hh = dispHei;
            
            double fX = Double.parseDouble(mRes.getResourceString("MYPAGE_BTN_X"));
            double fY = Double.parseDouble(mRes.getResourceString("MYPAGE_BTN_Y"));
            ViewGroup.MarginLayoutParams mpLp = (ViewGroup.MarginLayoutParams) mMyPageBtn.getLayoutParams();
            
            double x = ww * fX;
            double y = hh * fY;
            
            mpLp.setMargins((int)x, (int)y, 0, 0);
            mMyPageBtn.setLayoutParams(mpLp);
        }
        
        if(mMovieBtn == null){
            mMovieBtn = (ImageButton) findViewById(R.id.sgpMovieBtn);
        }
        if(mRes.getResourceString("MOVIE_BTN_BASE_WIDTH") != null && mRes.getResourceString("MOVIE_BTN_BASE_HEIGHT") != null){
            int w = Integer.parseInt(mRes.getResourceString("MOVIE_BTN_BASE_WIDTH"));
            int h = Integer.parseInt(mRes.getResourceString("MOVIE_BTN_BASE_HEIGHT"));
            
            double ww = dispWid;
            double hh = dispHei;
            double aw = w * ww / wid; 
            double ah = h * hh / hei;
            FrameLayout.LayoutParams lps =
                    new FrameLayout.LayoutParams((int) aw, (int) ah); 
            mMovieBtn.setLayoutParams(lps);
        }
        // The movie button uses the same size and position rules as the play button. Unlike the
        // play button, a missing MOVIE_BTN_X or MOVIE_BTN_Y hides the movie button altogether.
        if(mRes.getResourceString("MOVIE_BTN_X") != null && mRes.getResourceString("MOVIE_BTN_Y") != null){
            double ww = dispWid;
            double hh = dispHei;
            double fX = Double.parseDouble(mRes.getResourceString("MOVIE_BTN_X"));
            double fY = Double.parseDouble(mRes.getResourceString("MOVIE_BTN_Y"));
            ViewGroup.MarginLayoutParams mpLp = (ViewGroup.MarginLayoutParams) mMovieBtn.getLayoutParams();
            
            double x = ww * fX;
            double y = hh * fY;
            
            mpLp.setMargins((int)x, (int)y, 0, 0);
            mMovieBtn.setLayoutParams(mpLp);
        } else {
            mMovieBtn.setVisibility(View.INVISIBLE);
        }
    } // setupImageView(){ close

    // プレイを始める処理を継続します。
    private void playContinue(){
        Logger.logWarning(TAG, "playContinue isEventStarted " + isEventStarted + " isStarted = " + isStarted);
        
        try{
            // This is reached from every success path and from the maintenance status 555.
            // isStarted is set before any other work, so a second success callback returns at
            // once.
            if (isStarted == true) {
                Logger.logDebug(TAG, "playContinue return");
                return;
            }

            isStarted = true;

            String url = createTopUrl();
            
            Intent intent = new Intent(getApplicationContext(), SgpWebviewActivity.class);
            intent.putExtra("URL", url);
            Logger.logDebug(TAG, "url: = " + url);
            // The top URL travels in the URL extra. CLEAR_TOP removes any activities above an
            // existing SgpWebviewActivity in its task, and NEW_TASK is added with it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            ViewUtil.releaseView(findViewById(R.id.container));
            ViewUtil.releaseView(findViewById(R.id.sgpTopBase));
            
            // When mApplication enables Crashlytics, the auth code and term id are attached as
            // crash keys before this screen hands off.
            if (mApplication.getCrashlytics()) {
                Crashlytics.setString("auth", mApplication.getAuthCode());
                Crashlytics.setString("term", mApplication.getTermId());
            }
            
            startActivity(intent);
            
            // finish removes this screen, so Back from the web view does not return here.
            finish();
            
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                showMessageDialog("SgpTopActivity.playContinue: error :" + e.getMessage());
            }
        }
    } // private void playContinue() close

    private String createTopUrl() {
        RuntimeEnvChecker maker = getUrlMaker();
        // The APPID resource is read once into mAppId. The parameters from getGsParam, with "?"
        // passed in, are appended only when that value is non-empty; otherwise the bare top URL is
        // used.
        if (mAppId == null) {
            mAppId = mRes.getResourceString("APPID");
        }
        String topUrl = "";
        if(TextUtils.isEmpty(mAppId)){
            topUrl = maker.topUrl();
        } else {
            topUrl = maker.topUrl() + mApplication.getGsParam("?");
        }
        
        Logger.logInfo(TAG, "createTopUrl topUrl = " + topUrl);

        return topUrl;
    } // private String createTopUrl() close
    
    private void installAdManager(String authCode){
        Logger.logDebug(TAG, "installAdManager authCode exists = " + !TextUtils.isEmpty(authCode));
        // This is called only on the two new-account paths: plain create and Facebook create. The
        // ad manager is created on demand before the install is reported with the new auth code.
        if(mApplication.getAdManager() == null){
            mApplication.setAdManager(this);
        }
        mApplication.getAdManager().onNewUserInstalled(this, authCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        // The first branch matches a result code of 2, which is how the movie screen's return is
        // recognized; it clears isEventStarted and the movie button's activated state. The second
        // branch matches the request code marked as the Facebook login result and forwards it to
        // callbackManager. Any other code is dropped without calling the base class.
        if (REQUEST_CODE_TOP == resultCode) {
            Logger.logDebug(TAG, "for SgpMovieActivity");
            isEventStarted = false;
            super.onActivityResult(requestCode, resultCode, data);
            if(mMovieBtn == null){
                mMovieBtn = (ImageButton) this.findViewById(R.id.sgpMovieBtn);
            }
            if (mMovieBtn != null) {
                mMovieBtn.setActivated(false);
            }
        } else if (requestCode == 64206) {
            // Facebookログインの結果
            try {
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                if (Logger.isDebugEnabled()) {
                    showMessageDialog("SgpTopActivity.onActivityResult: error :" + e.getMessage());
                }
                // A failure while forwarding the login result goes to afterError with prefix AP
                // and status 500. afterError treats 500 as unknown, so the dialog shows CODE:AP500
                // and exits on tap.
                Logger.logDebug(TAG, "afterError(AP, 500)");
                afterError("AP", 500);
            }
        }
    }
    
    private void afterError(String codePrefix, int status) {
        // This form passes isStart false, so the dialog's button either exits or does nothing at
        // all.
        afterError(codePrefix, status, false);
    }

    private void afterError(String codePrefix, int status, final boolean isStart) {
        Logger.logError(TAG, "afterError codePrefix = " + codePrefix + " status = " + status + " isStart = " + isStart);
        
        String message = null;
        boolean flg = false;
        boolean exitFlg = false;

        findViews();
        
        // The status picks the message and what the button does. 0 shows the network message with
        // a code such as CODE:GS000 and exits only when isStart is set. 404, 432, 433 and 434 show
        // account messages and, with isStart, clear isEventStarted and rerun continueCreate; 433
        // also logs out of Facebook. 499 goes straight to downloadNewVersion and shows no dialog
        // here.
        switch (status) {
        case 0:
            message = getString(R.string.SGP_MSG_ERR_NETWORK) + String.format("\nCODE:%s000", codePrefix);
            exitFlg = isStart;
            break;
        case 404:
            message = getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
            Logger.logDebug(TAG, "404 msg " + message);
            break;
        case 432:
            message = getString(R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
            break;
        case 433:
            message = getString(R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
            Logger.logDebug(TAG, "433 紐付き登録エラー msg " + message);
            doFacebookLogout();
            break;
        case 434:
            Logger.logDebug(TAG, "招待コード不正エラー");
            message = getString(R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE);
            break;
        case 499:
            Logger.logDebug(TAG, "旧バージョン");
            downloadNewVersion();
            return;
        default:
            // 不明なエラー
            exitFlg = true;
            // Any other status exits on tap. A positive status is appended zero-padded to three
            // digits: prefix GS with 7 gives CODE:GS007, and with 500 gives CODE:GS500. A negative
            // status gets the fixed code SGPWA01. Locale.US keeps the digits ASCII whatever the
            // device locale is.
            message = getString(R.string.SGP_MSG_ERR_OTHER);
            if (status > 0) {
                message += String.format(Locale.US, "\nCODE:%s%03d", codePrefix, status);
            } else {
                message += "\nCODE:SGPWA01";
            }
            break;
        }
        Logger.logDebug(TAG, "retryFlg retryFlg = " + flg + " exitFlg = " + exitFlg);
        
        // The value is copied to a final local so the anonymous listener can read it.
        final boolean finalExitFlg = exitFlg;
        
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onClick(int which) {
                if (finalExitFlg) {
                    doExit();
                } else if (isStart) {
                    isEventStarted = false;
                    continueCreate();
                }
            }
        };
        
        DialogHelper.showMessageWithListener(mActivity, listener, message);
    }
    
    /**
     * 各画面のメインとなるViewに処理を設定する．
     */
    private void findViews(){
        Logger.logDebug(TAG, "findViews");
        // Button setup errors are caught here so that layoutSetting still runs. This method is
        // called from continueCreate, startupError, afterError and checkSgpPermission; the create
        // methods reuse their views, and the scaling work runs only once because of isViewSetting.
        try {
            createStartFunction();
            createMovieFunction();
		    createFaceBookFunction();
        } catch (Exception e) {
            if (Logger.isDebugEnabled()) {
                showMessageDialog("SgpTopActivity.findViews error :" + e.getMessage());
            }
        }
        layoutSetting();
    } // private void findViews() close
    
    /***
     * TOP画面にてネットワーク未接続の場合の再接続処理
     */
    private void checkConnectDialogShow() {
        Logger.logDebug(TAG, "checkConnectDialogShow");
        String captionReConn = getString(R.string.SGP_CAPTION_RERTY);
        String captionCancel = getString(android.R.string.cancel);
        String caption[] = new String[] {captionReConn, captionCancel };
        
        // Retry runs continueCreate, which checks the network again and reopens this dialog if the
        // device is still offline. Any other button exits.
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // 再接続
                    continueCreate();
                } else {
                    // キャンセル
                    doExit();
                }
            }
        };
        
        String msg = getString(R.string.SGP_MSG_ERR_NETWORK);
        DialogHelper.showButtons(this, listener, msg, null, caption);
    }
    
    /**
     * 通信エラー時のダイアログ表示
     */
    private void checkConnectDialogShows(final boolean isFacebook) {
        Logger.logDebug(TAG, "checkConnectDialogShows isFacebook = " + isFacebook);
        String captionReConn = getString(R.string.SGP_CAPTION_RERTY);
        String captionCancel = getString(android.R.string.cancel);
        String caption[] = new String[] { captionReConn, captionCancel };
        // Retry resends the request that failed with status 0. A Facebook flow picks GetWithFbApi
        // or GetOnlyFbApi by the cached mAuthCode field; a plain flow picks CreateApi or
        // GetPlayApi by the auth code now stored in mApplication. isEventStarted is set again
        // because afterTaskError cleared it before showing this dialog.
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // 再接続
                    Logger.logError(TAG, "checkConnectDialogShows isEventStarted true");
                    isEventStarted = true;
                    if (isFacebook == true) {
                        // The Facebook id is read back from mApplication, where onSuccess stored
                        // it. A non-Facebook retry sends none.
                        mFacebookId = mApplication.getFacebookId();
                    } else {
                        mFacebookId = null;
                    }
                    String auth = mApplication.getAuthCode();
                    if (mTermId == null) {
                        mTermId = mApplication.getTermId();
                    }

                    TermUserInfo user = new TermUserInfo(mApplication.getTermId(), auth, null, mFacebookId);
                    RuntimeEnvChecker maker = getUrlMaker();
                    
                    if (isFacebook == true) {
                        String url = maker.getUrl();
                        if (TextUtils.isEmpty(mAuthCode) == false) {
                            Logger.logInfo(TAG, "SgpGetWithFBAPI user = " + user);
                            new GetWithFbApi(url, getUserAgent(), mApplication.getWarningDevice()).send(getWithFBListener, user);
                        } else {
                            Logger.logInfo(TAG, "SgpGetOnlyFBAPI user = " + user);
                            new GetOnlyFbApi(url, getUserAgent(), mApplication.getWarningDevice()).send(getOnlyFBAPIListener, user);
                        }
                    } else { 
                        if (TextUtils.isEmpty(auth)) {
                            Logger.logInfo(TAG, "SgpCreateAPI start");
                            String url = maker.createUrl();
                            new CreateApi(url, getUserAgent(), mApplication.getWarningDevice()).send(createAPIListener, user);
                        } else {
                            Logger.logInfo(TAG, "SgpGetAPI start");
                            String url = maker.getUrl();
                            new GetPlayApi(url, getUserAgent(), mApplication.getWarningDevice()).send(getAPIListener, user);
                        }
                    }
                } else {
                    // キャンセル
                    doExit();
                }
            }
        };
        
        String msg = getString(R.string.SGP_MSG_ERR_NETWORK);
        DialogHelper.showButtons(this, listener, msg, null, caption);
    }
    
    private void setUpRecovery() {
        // Billing starts here. On success, receipts are resent for any purchases the billing
        // client still holds, and a null or empty purchase list ends the recovery at once.
        mPurchaseHelper = new BillingHelper(this);
        mPurchaseHelper.startSetup(new SetupListener() {
            
            // 正常に起動した場合、実行されるメソッド
            @Override
            public void onSetupFinished(int responseCode, String errorMessage) {
                // 正常にセッティングが完了した場合
                final ArrayList mPurchaseList = mPurchaseHelper.queryPurchases();
                
                // The size is logged only when a list exists; the check below treats null and
                // empty the same way.
                if (mPurchaseList != null) {
                    int size = mPurchaseList.size();
                    Logger.logInfo(TAG, "Googleデータ存在 size = " + size);
                }
                
                if (mPurchaseList == null || mPurchaseList.size() == 0) {
                    Logger.logInfo(TAG, "Googleデータなし リトライ処理終了");
                    return;
                } else {
                    Logger.logInfo(TAG, "Googleデータ存在 レシート再送信");
                }
                
                // Product details are needed for the resend. When mWebSendJson already exists it
                // is reused; otherwise the product list is fetched first, and the resend happens
                // inside that fetch's callback. The ProductCatalog is created only once.
                if (mWebSendJson == null) {
                    if (mPfmanager == null) {
                        mPfmanager = new ProductCatalog(mActivity);
                    }
                    mPfmanager.fetchProductList(new ProductListRequest.Callback() {
                        @Override
                        public void onPfProductGetFinished(int status, JSONObject skuJson) {
                            Logger.logDebug(TAG, "onPfProductGetFinished status = " + status);
                            switch (status) {
                            case 200:
                                // PF商品情報取得成功
                            {
                                JSONObject subJson = null;
                                // length counts the products in skuJson and drives the batch loop
                                // below. parseAllProducts fills mPfSkuRecordHash from the same
                                // JSON.
                                int length = mPfmanager.getListLength(skuJson);
                                Logger.logInfo(TAG, "onPfProductGetFinished length = " + length);
                                // 取得されたSKUをHashMapに格納
                                mPfSkuRecordHash = mPfmanager.parseAllProducts(skuJson);

                                // The SKU list is queried in batches of 20. The loop runs listNum
                                // + 1 times, so it always runs at least once. For example, 45
                                // products give listNum 2 and batches 0, 1 and 2, while exactly 40
                                // products give two. Each pass receives the previous subJson so
                                // the results accumulate.
                                int listNum = (length - 1) / 20;
                                int i = 0;
                                do {
                                    // buildSkuBundle picks batch i out of skuJson, and
                                    // googleDataJson merges that batch's details into the running
                                    // subJson.
                                    Bundle querySkus = mPfmanager.buildSkuBundle(skuJson, i);
                                    // SkuDetailsの取得
                                    // for SkuDetails
                                    // 20件以上の場合、分割して実行する
                                    subJson = googleDataJson(mPurchaseHelper, querySkus, subJson);
                                    
                                    i = i + 1;
                                } while (i <= listNum);

                                mWebSendJson = subJson;
                                break;
                            }
                            default:
                                // PFからコンテンツ情報が取得できなかった場合
                                Logger.logDebug(TAG, "onPfProductGetFinished eroor");
                                break;
                            } // switch (status) close

                            // Any status other than 200 leaves mWebSendJson null, so nothing is
                            // resent in this run.
                            if (mWebSendJson != null) {
                                Logger.logInfo(TAG, "mWebSendJson 取得  makeRecoveryData");
                                // レシートの再送信
                                makeRecovery(mPurchaseHelper, mPurchaseList, mWebSendJson);
                            }
                        }

                    });

                } else {
                    Logger.logDebug(TAG, "mWebSendJson 存在 makeRecoveryData");
                    // レシートの再送信
                    makeRecovery(mPurchaseHelper, mPurchaseList, mWebSendJson);
                }
            }

            // 正常に起動に失敗した場合、実行するメソッド
            @Override
            public void onSetupFailed(int responseCode, String errorMessage) {
                // Other response codes show the helper's own error text unchanged. After the
                // dialog, layoutSetting registers another layout listener, which does nothing new
                // once isViewSetting is set.
                String message = errorMessage;
                if (responseCode == 3) {
                    // 課金サービス利用不可エラー
                    message = getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE);
                }

                showBillingErrorDialog(message);
                Logger.logDebug(TAG, "showBillingErrorDialog");
                layoutSetting();
            }
        }); // mPurchaseHelper.startSetup(new SetupListener() close
    } // void setUpRecovery() close

    public void doFacebookLogout() {
        // Logs out of the SDK and clears both copies of the Facebook id, so later requests and
        // retries carry none. isEventStarted is not touched here.
        Logger.logInfo(TAG, "doFacebookLogout isEventStarted = " +  isEventStarted);
        LoginManager.getInstance().logOut();
        mApplication.setFacebookId(null);            
        mFacebookId = null;
    }
    
    /**
     * Bilingに失敗し、利用不可エラーになるとダイアログを表示する
     *
     * @param message
     * 表示するメッセージ
     */
    private void showBillingErrorDialog(String message) {
        Logger.logDebug(TAG, "showBillingErrorDialog message = " + message);
        String caption = "OK";
        String[] captions = new String[] { caption };
        
        // The single OK button clears isEventStarted on the positive answer, so a button flow can
        // start again.
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onClick(int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    isEventStarted = false;
                }
            }
        };
        
        DialogHelper.showButtons(this, listener, message, null, captions);
    }
    
    /** Android6.0 以降の権限リクエストの結果受取 */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Logger.logDebug(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        int grantResultsLength = grantResults.length;
        Logger.logDebug(TAG, "grantResultsLength  = " + grantResultsLength);
        
        // An empty result array, which the platform delivers when the request is interrupted, is
        // ignored. Otherwise every entry must be granted for paramSetting to run. Any denial shows
        // the storage error, whose button calls exitApp.
        if (PER_REQUEST_CODE_TOP == requestCode && grantResultsLength > 0){
            boolean isCheckResult = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isCheckResult = false;
                    break;
                }
            }
            Logger.logDebug(TAG, "isCheckResult = " + isCheckResult);
            if (isCheckResult) {
                Logger.logDebug(TAG, "許可");
                paramSetting();
            } else {
                // 拒否された場合の処理
                Logger.logDebug(TAG, "拒否");
                ButtonClickListener listener = new ButtonClickListener() {
                    @Override
                    public void onClick(int which) {
                        exitApp();
                    }
                };

                String msg = getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE);
                DialogHelper.showMessageWithListener(this, listener, msg);
            }
        }
    }

    /**
     * for Android6.0 権限の確認 */
    @SuppressLint("NewApi")
    protected void checkSgpPermission(int reqCode) {
        // Only WRITE_EXTERNAL_STORAGE is checked. When it is already granted the screen is wired
        // through findViews; otherwise the answer comes back in onRequestPermissionsResult with
        // reqCode.
        int isExternal = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Logger.logDebug(TAG, "checkSgpPermission isExternal = " + isExternal);
        if (isExternal != PackageManager.PERMISSION_GRANTED) {
            // 未許可のものをリクエスト
            requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
        } else { 
            Logger.logDebug(TAG, "権限有り");
            findViews();
        }
    }
    
    private void afterTaskError(int status, boolean isFacebook) {
        Logger.logDebug(TAG, "afterTaskError status = " + status + " isFacebook = " + isFacebook + " isEventStarted = " + isEventStarted);
        
        // This is the shared error path of the account API listeners. Status 0 clears
        // isEventStarted and offers a retry of the same request, and 555 proceeds to playContinue.
        // Anything else logs out of Facebook and calls afterError with prefix GS and isStart true;
        // for example, 432 shows the account-limit message, whose button reruns continueCreate.
        if (status == 0) {
            isEventStarted = false;
            checkConnectDialogShows(isFacebook);
        } else if (status == 555) {
            Logger.logDebug(TAG, "メンテナンス中");
            playContinue();
        } else {
            doFacebookLogout();          	
            // 他、ステータスコードが例外系の場合は、エラー画面表示
            afterError("GS" , status , true);
        }
    }
    
    /**
     * These hold the last reply in the account chain. Each ApiCallback writes them, and the
     * DeviceUserCallback it triggers reads them back, so they always describe the flow that is
     * running.
     */
    private int mStatus_fromStartPlay = 0;
    
    private TermUserInfo mPfUser_fromStartPlay = null;

    /**
     * After a new account's device is registered, the term id, auth code and invitation code from
     * the create reply are stored, and the ad manager records the install. TapjoyConnect runs when
     * its key is set, and playContinue opens the web view. A thrown exception only clears
     * isEventStarted.
     */
    private DeviceUserCallback mDeviceUserListener_fromCreateAPI = new DeviceUserCallback() {
        @Override
        public void onFinish(DeviceUserInfo info) {
            Logger.logDebug(TAG, "deviceuser/set onFinish = " + info.toString());
            
            mApplication.setDeviceUser(info);
            try {
                mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                mApplication.setAuthCode(mPfUser_fromStartPlay);
                mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                String authCode = mPfUser_fromStartPlay.getAuthCode();

                Logger.logDebug(TAG, "新規、広告SDK installAdManager");
                installAdManager(authCode);

                String tapApiKey = mRes.getResourceString("TAPJOY_SDK_KEY");
                if (!TextUtils.isEmpty(tapApiKey)) {
                    TapjoyConnect(tapApiKey, authCode);
                    Logger.logWarning(TAG, "TapjoyConnect");
                }
                playContinue();
            } catch (Exception e) {
                isEventStarted = false;
                if (Logger.isDebugEnabled()) {
                    showMessageDialog("createAPIListener : error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int status) {
            // A failed device-user registration is final on this path and on each similar callback
            // below: the dialog's only button exits.
            Logger.logDebug(TAG, "deviceuser/set onError = " + status);
            ButtonClickListener listener = new ButtonClickListener() {

                @Override
                public void onClick(int which) {
                    doExit();
                }
            };

            String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET);
            DialogHelper.showMessageWithListener(mActivity, listener, msg);
        }
    };

    /**
     * The create reply is kept in mPfUser_fromStartPlay, and the device is registered with the
     * Android id hash, the APPID resource and that user. The status is not stored, so the next
     * callback proceeds for any finished reply. A failure while building the request shows the
     * device-user error tagged (onStart) and exits on tap.
     */
    private         final   ApiCallback createAPIListener = new ApiCallback() {
        
        @Override
        public void onFinished(int status, TermUserInfo pfUser) {
            Logger.logInfo(TAG, "createAPIListener onFinished status = " + status);
            mPfUser_fromStartPlay = pfUser;

            try {
                DeviceUserInfo user = new DeviceUserInfo(
                        mApplication.getAndroidIdHash(),
                        mRes.getResourceString("APPID"),
                        mPfUser_fromStartPlay,
                        0);
                DeviceUserApi api = new DeviceUserApi(mApplication);
                api.setDeviceUser(mDeviceUserListener_fromCreateAPI, user);
            } catch (Exception e) {
                Logger.logError(TAG, "SgpTopActivity->createAPIListener onFinished: error:" + e.getMessage());
                ButtonClickListener listener = new ButtonClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                };

                String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET) + "(onStart)";
                DialogHelper.showMessageWithListener(mActivity, listener, msg);
            }
        }
        
        @Override
        public void onError(int status) {
            Logger.logError(TAG, "createAPIListener onError status = " + status);
            afterTaskError(status, false);
        }
    };
    
    /**
     * For an existing account, a positive user status shows the play-limit dialog and stops there.
     * Otherwise the term id and invitation code are refreshed, and the stored auth code is left as
     * it is before playContinue.
     */
    private DeviceUserCallback mDeviceUserListener_fromGetAPI = new DeviceUserCallback() {
        @Override
        public void onFinish(DeviceUserInfo info) {
            Logger.logDebug(TAG, "deviceuser/set onFinish = " + info.toString());
            
            mApplication.setDeviceUser(info);

            try {
                if (mPfUser_fromStartPlay.getStatus() > 0) {
                    Logger.logInfo(TAG, "プレイ制限");
                    terminalStatus(PLAY_LIMIT);
                } else {
                    mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                    mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                    String tapApiKey = mRes.getResourceString("TAPJOY_SDK_KEY");
                    if (!TextUtils.isEmpty(tapApiKey)) {
                        TapjoyConnect(tapApiKey, mPfUser_fromStartPlay.getAuthCode());
                        Logger.logWarning(TAG, "TapjoyConnect");
                    }
                    playContinue();
                }
            } catch (Exception e) {
                isEventStarted = false;
                if (Logger.isDebugEnabled()) {
                    showMessageDialog("getAPIListener error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "deviceuser/set onError = " + status);
            ButtonClickListener listener = new ButtonClickListener() {

                @Override
                public void onClick(int which) {
                    doExit();
                }
            };

            String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET);
            DialogHelper.showMessageWithListener(mActivity, listener, msg);
        }
    };

    /**
     * Uses the same registration step as createAPIListener but routes it to
     * mDeviceUserListener_fromGetAPI. Errors go to afterTaskError as a non-Facebook flow.
     */
    private final ApiCallback getAPIListener = new ApiCallback() {
        
        @Override
        public void onFinished(int status, TermUserInfo pfUser) {
            Logger.logWarning(TAG, "SgpGetAPI getAPIListener onFinished");
            mPfUser_fromStartPlay = pfUser;

            try {
                DeviceUserInfo user = new DeviceUserInfo(
                        mApplication.getAndroidIdHash(),
                        mRes.getResourceString("APPID"),
                        mPfUser_fromStartPlay, 0);
                DeviceUserApi api = new DeviceUserApi(mApplication);
                api.setDeviceUser(mDeviceUserListener_fromGetAPI, user);
            } catch (Exception e) {
                Logger.logError(TAG, "SgpTopActivity->getAPIListener onFinished: error:" + e.getMessage());
                ButtonClickListener listener = new ButtonClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                };

                String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET) + "(onStart)";
                DialogHelper.showMessageWithListener(mActivity, listener, msg);
            }
        }
        
        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "getAPIListener onError status = " + status);
            afterTaskError(status, false);
        }
    };
    
    /**
     * Only an HTTP 200 reply stores the ids and continues; a positive user status logs out and
     * shows the play-limit dialog, and no branch runs for other statuses. Failures here also log
     * out of Facebook, so the next login starts fresh.
     */
    private DeviceUserCallback mDeviceUserListener_fromGetOnlyFBAPI = new DeviceUserCallback() {
        @Override
        public void onFinish(DeviceUserInfo info) {
            Logger.logDebug(TAG, "deviceuser/set onFinish = " + info.toString());
            
            mApplication.setDeviceUser(info);

            try {
                if (mPfUser_fromStartPlay.getStatus() > 0) {
                    Logger.logInfo(TAG, "getOnlyFBListener onFinished プレイ制限");
                    doFacebookLogout();
                    terminalStatus(PLAY_LIMIT);
                } else if (mStatus_fromStartPlay == HttpURLConnection.HTTP_OK) {
                    mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                    mApplication.setAuthCode(mPfUser_fromStartPlay);
                    mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                    String tapApiKey = mRes.getResourceString("TAPJOY_SDK_KEY");
                    if (!TextUtils.isEmpty(tapApiKey)) {
                        TapjoyConnect(tapApiKey, mPfUser_fromStartPlay.getAuthCode());
                        Logger.logWarning(TAG, "TapjoyConnect");
                    }
                    playContinue();
                }
            } catch (Exception e) {
                isEventStarted = false;
                doFacebookLogout();
                if (Logger.isDebugEnabled()) {
                    showMessageDialog("getOnlyFBListener error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "deviceuser/set onError = " + status);
            ButtonClickListener listener = new ButtonClickListener() {

                @Override
                public void onClick(int which) {
                    doExit();
                }
            };

            String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET);
            DialogHelper.showMessageWithListener(mActivity, listener, msg);
        }
    };
    
    /**
     * GetOnlyFBAPI レスポンスのリスナー
     */
    private final ApiCallback getOnlyFBAPIListener = new ApiCallback() {
        
        // A 404 reply is followed by CreateOnlyFbApi, sent with the returned user to the create
        // URL, and its answer lands in createOnlyFBListener. Any other finished status goes
        // straight to device registration.
        @Override
        public void onFinished(int status, TermUserInfo pfUser) {
            Logger.logInfo(TAG, "getOnlyFBAPIListener onFinished pfUser = " + pfUser);
            mStatus_fromStartPlay = status;
            mPfUser_fromStartPlay = pfUser;

            if (mStatus_fromStartPlay == 404) {
                RuntimeEnvChecker maker = getUrlMaker();
                String url = maker.createUrl();
                Logger.logWarning(TAG, "SgpGetOnlyFBAPI → 404 → SgpCreateOnlyFBAPI");
                new CreateOnlyFbApi(url, getUserAgent(), mApplication.getWarningDevice()).send(createOnlyFBListener, mPfUser_fromStartPlay);
            } else {
            	
                try {
                    DeviceUserInfo user = new DeviceUserInfo(
                            mApplication.getAndroidIdHash(),
                            mRes.getResourceString("APPID"),
                            mPfUser_fromStartPlay, 0);
                    DeviceUserApi api = new DeviceUserApi(mApplication);
                    api.setDeviceUser(mDeviceUserListener_fromGetOnlyFBAPI, user);
                } catch (Exception e) {
                    Logger.logError(TAG, "SgpTopActivity->getOnlyFBAPIListener onFinished: error:" + e.getMessage());
                    ButtonClickListener listener = new ButtonClickListener() {

                        @Override
                        public void onClick(int which) {
                            doExit();
                        }
                    };

                    String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET) + "(onStart)";
                    DialogHelper.showMessageWithListener(mActivity, listener, msg);
                }

            }
        }
        
        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "getOnlyFBListener onError status = " + status);
            afterTaskError(status, true);
        }
    };
    
    /**
     * This callback proceeds only on HTTP 201 from the create call. As on the plain create path,
     * it reports a new install to the ad manager before TapjoyConnect and playContinue.
     */
    private DeviceUserCallback mDeviceUserListener_fromCreateOnlyFBAPI = new DeviceUserCallback() {
        
        @Override
        public void onFinish(DeviceUserInfo info) {
            Logger.logDebug(TAG, "deviceuser/set onFinish = " + info.toString());
            
            mApplication.setDeviceUser(info);

            try {
                if (mPfUser_fromStartPlay.getStatus() > 0) {
                    Logger.logInfo(TAG, "createOnlyFBListener onFinished プレイ制限");
                    doFacebookLogout();
                    terminalStatus(PLAY_LIMIT);
                } else if (mStatus_fromStartPlay == HttpURLConnection.HTTP_CREATED) {
                    mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                    mApplication.setAuthCode(mPfUser_fromStartPlay);
                    mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                    String authCode = mPfUser_fromStartPlay.getAuthCode();
                    Logger.logDebug(TAG, "SgpCreateOnlyFBAPI 新規、広告SDK installAdManager");
                    installAdManager(authCode);

                    String tapApiKey = mRes.getResourceString("TAPJOY_SDK_KEY");
                    if (!TextUtils.isEmpty(tapApiKey)) {
                        TapjoyConnect(tapApiKey, authCode);
                        Logger.logWarning(TAG, "createOnlyFBListener TapjoyConnect");
                    }
                    playContinue();
                }
            } catch (Exception e) {
                isEventStarted = false;
                doFacebookLogout();
                if (Logger.isDebugEnabled()) {
                    showMessageDialog("createOnlyFBListener error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "deviceuser/set onError = " + status);
            ButtonClickListener listener = new ButtonClickListener() {

                @Override
                public void onClick(int which) {
                    doExit();
                }
            };

            String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET);
            DialogHelper.showMessageWithListener(mActivity, listener, msg);
        }
    };

    /**
     * Stores the status and user for mDeviceUserListener_fromCreateOnlyFBAPI, which checks for
     * 201, and then registers the device. Errors are treated as a Facebook flow, so a status 0
     * retry resends through a Facebook API.
     */
    private final ApiCallback createOnlyFBListener = new ApiCallback() {
        
        @Override
        public void onFinished(int status, TermUserInfo pfUser) {
            Logger.logInfo(TAG, "SgpCreateOnlyFBAPI onFinished pfUser = " + pfUser);
            mStatus_fromStartPlay = status;
            mPfUser_fromStartPlay = pfUser;

            try {
                DeviceUserInfo user = new DeviceUserInfo(
                        mApplication.getAndroidIdHash(),
                        mRes.getResourceString("APPID"),
                        mPfUser_fromStartPlay,
                        0);
                DeviceUserApi api = new DeviceUserApi(mApplication);
                api.setDeviceUser(mDeviceUserListener_fromCreateOnlyFBAPI, user);
            } catch (Exception e) {
                Logger.logError(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:" + e.getMessage());
                ButtonClickListener listener = new ButtonClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                };

                String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET) + "(onStart)";
                DialogHelper.showMessageWithListener(mActivity, listener, msg);
            }
        }
        
        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "createOnlyFBListener onError status = " + status);
            afterTaskError(status, true);
        }
    };
    
    /**
     * GetWithFBAPI レスポンスのリスナー
     */
    private final ApiCallback getWithFBListener = new ApiCallback() {
        
        @Override
        public void onFinished(int status, TermUserInfo pfUser) {
            Logger.logInfo(TAG, "getWithFBListener onFinished pfUser = " + pfUser);
            mStatus_fromStartPlay = status;
            mPfUser_fromStartPlay = pfUser;

            try {
                // The device-user request is built first, but the reply decides how it is sent. A
                // 404 sends LinkApi instead; a 200 where the stored and returned auth codes differ
                // asks the user first; every other case registers right away.
                final DeviceUserInfo user = new DeviceUserInfo(
                        mApplication.getAndroidIdHash(),
                        mRes.getResourceString("APPID"),
                        mPfUser_fromStartPlay,
                        0);
                
                final DeviceUserCallback mDeviceUserListener_fromWithFBAPI = new DeviceUserCallback() {
                    @Override
                    public void onFinish(DeviceUserInfo info) {
                        Logger.logDebug(TAG, "deviceuser/set onFinish = " + info.toString());
                        
                        // oldAuthCode is read before setDeviceUser stores info, so it is the code
                        // held before this login.
                        String oldAuthCode = mApplication.getAuthCode();
                        String newAuthCode = info.getAuthCode();

                        mApplication.setDeviceUser(info);

                        try {
                            // A positive user status logs out and shows play limit. If the stored
                            // code matches the new one, as with "A" and "A", only the term and
                            // invitation codes are refreshed. With "A" and "B", or with no stored
                            // code, the else branch stores the new code as well.
                            if (mPfUser_fromStartPlay.getStatus() > 0) {
                                Logger.logInfo(TAG, "getWithFBListener onFinished プレイ制限");
                                doFacebookLogout();
                                terminalStatus(PLAY_LIMIT);
                            } else if (!TextUtils.isEmpty(oldAuthCode)
                                    && oldAuthCode.compareTo(newAuthCode) == 0) {
                                Logger.logDebug(TAG, "**既存AuthCodeあり：変更なし**");
                                mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                                mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                                String tapApiKey = mRes.getResourceString("TAPJOY_SDK_KEY");
                                if (!TextUtils.isEmpty(tapApiKey)) {
                                    TapjoyConnect(tapApiKey, newAuthCode);
                                    Logger.logDebug(TAG, "SgpGetWithFBAPI getWithFBListener TapjoyConnect");
                                }
                                playContinue();
                            } else {
                                Logger.logDebug(TAG, "**既存AuthCodeあり：変更あり**");
                                
                                mApplication.setTermId(mPfUser_fromStartPlay.getTermId());
                                mApplication.setAuthCode(mPfUser_fromStartPlay);
                                mApplication.setInvitationCode(mPfUser_fromStartPlay.getInvitationCode());
                                String tapApiKey = mRes.getResourceString("TAPJOY_SDK_KEY");
                                if (!TextUtils.isEmpty(tapApiKey)) {
                                    // The ad manager learns the new code only inside the key
                                    // check, and only when it exists.
                                    if (mApplication.getAdManager() != null) {
                                        mApplication.getAdManager().setAuthCode(mPfUser_fromStartPlay.getAuthCode());
                                    }
                                    TapjoyConnect(tapApiKey, mPfUser_fromStartPlay.getAuthCode());
                                    Logger.logWarning(TAG, "getWithFBListener TapjoyConnect");
                                }
                                playContinue();
                            }
                        } catch (Exception e) {
                            isEventStarted = false;
                            doFacebookLogout();
                            if (Logger.isDebugEnabled()) {
                                showMessageDialog("getWithFBListener error :" + e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(int status) {
                        Logger.logDebug(TAG, "deviceuser/set onError = " + status);
                        ButtonClickListener listener = new ButtonClickListener() {

                            @Override
                            public void onClick(int which) {
                                doExit();
                            }
                        };

                        String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET);
                        DialogHelper.showMessageWithListener(mActivity, listener, msg);
                    }
                };

                String authCode = mApplication.getAuthCode();
                String tempCode = mPfUser_fromStartPlay.getAuthCode();
                // Example: the app holds code A and the 200 reply carries B, so the confirm dialog
                // appears. The positive answer overwrites through device registration; any other
                // answer resets the play button, clears isEventStarted and logs out. If either
                // code is empty, or both are A, registration runs at once.
                if(mStatus_fromStartPlay == 404) {
                    RuntimeEnvChecker maker = getUrlMaker();
                    String userAgent = getUserAgent();

                    String url = maker.linkUrl();
                    Logger.logInfo(TAG, "SgpGetWithFBAPI → 404 → SgpLinkAPI");
                    // The link call gets null where the other APIs get the warning-device value,
                    // and its reply lands in linkListener.
                    new LinkApi(url, userAgent, null).send(linkListener , mPfUser_fromStartPlay);
                } else if(mStatus_fromStartPlay == HttpURLConnection.HTTP_OK 
                        && !TextUtils.isEmpty(authCode) 
                        && !TextUtils.isEmpty(tempCode)
                        && authCode.compareTo(tempCode) != 0) {
                    Logger.logDebug(TAG, "**既存AuthCodeあり：変更あり**");
                    ButtonClickListener listener = new ButtonClickListener() {
                        
                        @Override
                        public void onClick(int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // 上書き
                                new DeviceUserApi(mApplication).setDeviceUser(mDeviceUserListener_fromWithFBAPI, user);
                            } else {
                                // キャンセル
                                Logger.logDebug(TAG, "上書きキャンセル、更新なし");
                                mMyPageBtn.setActivated(false);
                                isEventStarted = false;
                                doFacebookLogout();
                            }
                        }
                    };
                    
                    String message = getString(R.string.SGP_MSG_CONFIRM_FACEBOOK);
                    String title = getString(R.string.SGP_TITLE_CONFIRM_FACEBOOK);
                    DialogHelper.showTitledConfirm(mActivity, listener, message, title);
                } else {
                    Logger.logDebug(TAG, "**既存AuthCodeあり：変更なし**");

                    new DeviceUserApi(mApplication).setDeviceUser(mDeviceUserListener_fromWithFBAPI, user);
                }
            } catch (Exception e) {
                // Any exception while building the request or the dialog shows the device-user
                // error tagged (onStart), and exits on tap.
                Logger.logError(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:" + e.getMessage());
                ButtonClickListener listener = new ButtonClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                };

                String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET) + "(onStart)";
                DialogHelper.showMessageWithListener(mActivity, listener, msg);
            }
        }
        
        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "getWithFBListener onError status = " + status);
            afterTaskError(status, true);
        }
    };
    
    /**
     * Linkapi レスポンスのリスナー
     */
    private final ApiCallback linkListener = new ApiCallback() {

        // Stores the link reply and registers the device through
        // mDeviceUserListener_fromlinkListener. That callback continues without checking the
        // status, and errors here go to afterTaskError as a Facebook flow.
        @Override
        public void onFinished(int status, TermUserInfo pfUser) {
            Logger.logInfo(TAG, "SgpLinkAPI linkListener onFinished pfUser = " + pfUser);
            mStatus_fromStartPlay = status;
            mPfUser_fromStartPlay = pfUser;

            try {
                DeviceUserInfo user = new DeviceUserInfo(
                        mApplication.getAndroidIdHash(),
                        mRes.getResourceString("APPID"),
                        mPfUser_fromStartPlay,
                        0);
                DeviceUserApi api = new DeviceUserApi(mApplication);
                api.setDeviceUser(mDeviceUserListener_fromlinkListener, user);
            } catch (Exception e) {
                Logger.logError(TAG, "SgpTopActivity->createOnlyFBListener onFinished: error:" + e.getMessage());
                ButtonClickListener listener = new ButtonClickListener() {

                    @Override
                    public void onClick(int which) {
                        doExit();
                    }
                };

                String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET) + "(onStart)";
                DialogHelper.showMessageWithListener(mActivity, listener, msg);
            }
        }

        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "linkListener onError status = " + status);
            afterTaskError(status, true);
        }
    };

    /**
     * After a link, no ids are copied to mApplication beyond setDeviceUser. Only TapjoyConnect,
     * when its key is set, and playContinue run, and a throw from either clears isEventStarted and
     * logs out.
     */
    private DeviceUserCallback mDeviceUserListener_fromlinkListener = new DeviceUserCallback() {
        @Override
        public void onFinish(DeviceUserInfo info) {
            Logger.logDebug(TAG, "deviceuser/set onFinish = " + info.toString());
            
            mApplication.setDeviceUser(info);

            try {
                String tapApiKey = mRes.getResourceString("TAPJOY_SDK_KEY");
                if (!TextUtils.isEmpty(tapApiKey)) {
                    TapjoyConnect(tapApiKey, mPfUser_fromStartPlay.getAuthCode());
                    Logger.logWarning(TAG, "linkListener TapjoyConnect");
                }
                playContinue();
            } catch (Exception e) {
                isEventStarted = false;
                doFacebookLogout();
                if (Logger.isDebugEnabled()) {
                    showMessageDialog("linkListener error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int status) {
            Logger.logDebug(TAG, "deviceuser/set onError = " + status);
            ButtonClickListener listener = new ButtonClickListener() {

                @Override
                public void onClick(int which) {
                    doExit();
                }
            };

            String msg = getString(R.string.SGP_MSG_ERR_DEVICEUSER_SET);
            DialogHelper.showMessageWithListener(mActivity, listener, msg);
        }
    };
}
