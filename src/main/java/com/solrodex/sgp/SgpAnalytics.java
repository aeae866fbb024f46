/*
 * Wires a game's analytics and ad SDKs (Facebook app events, Adjust, Tapjoy and Crashlytics
 * Answers) behind one object configured from resource strings. initialize must run first: it
 * stores the activity and resource, creates the Facebook logger and the Adjust configuration when
 * their keys are set, and starts fetching the Tapjoy placement name list from a server. Later
 * calls share the same fields (activity, resource, authCode, the once-only flags).
 * onPurchaseFinished passes one purchase on to each SDK that is set up. The Tapjoy connect
 * listeners request content for placement names and keep placements with available content in a
 * map that showOfferWall consults. Whenever a show attempt cannot display content right away,
 * offTapjoyShows notifies the current activity if it is a webview activity.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.JsonRequestTask;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

public class SgpAnalytics {
	static final String TAG = SgpAnalytics.class.getSimpleName();

	/**
	 * Set true in initialize whenever ADJUST_APP_TOKEN is non-empty, even if the Adjust setup
	 * threw; every Adjust send is gated on it.
	 */
	private boolean isAdjustEnabled = false;
	/**
	 * Null means Facebook events are skipped; created in initialize, or lazily by the level and
	 * tutorial senders, but not by onPurchaseFinished.
	 */
	private AppEventsLogger facebookLogger = null;
	/**
	 * Replaced by setActivity; used for resources, network checks, Tapjoy's activity and the
	 * offTapjoyShows notification.
	 */
	private SgpBaseActivity activity = null;
	public SgpResource resource = null;
	public String authCode = null;
	/**
	 * Filled asynchronously by fetchPlacementList; it stays null until a 200 response arrives and
	 * becomes null again after a failed one.
	 */
	public String[] tapjoyPlacementNames = null;
	/**
	 * Maps placement name to a placement whose last request reported content available; created
	 * lazily before placementListener can be asked to fill it.
	 */
	public HashMap<String, TJPlacement> tapjoyPlacements = null;
	/**
	 * Once-only flags: set after the first successful send and never reset here, so each event
	 * goes out at most once per instance.
	 */
	public boolean isAdjustLaunchSent = false;
	public boolean isAdjustTutorialSent = false;
	public String currentLevel = null;
	/**
	 * Written by resumeTapjoy and read later by resumeConnectListener when the asynchronous
	 * connect completes.
	 */
	public String currentPlacementName = null;
	private boolean isCrashlyticsEnabled = false;

	public void initialize(SgpBaseActivity activity) {
		Logger.logInfo(TAG, "Create");
		this.activity = activity;
		Context context = this.activity.getApplicationContext();
		// An already assigned resource is kept, so re-initializing with another activity does not
		// replace it.
		if (resource == null){
			resource = this.activity.getResource();
		}

		isCrashlyticsEnabled = this.activity.getCrashlytics();

		// facebookログ出力
		String applicationId = resource.getResourceString("FACEBOOK_APPID");
		if ( !TextUtils.isEmpty(applicationId) ){
			Logger.logDebug(TAG, "create FACEBOOK_APPID facebookAppId "+ applicationId);
			facebookLogger = AppEventsLogger.newLogger(context);
		}

		String adjustToken = resource.getResourceString("ADJUST_APP_TOKEN");
		Logger.logDebug(TAG, "AdjustToken = "+adjustToken);
		if ( !TextUtils.isEmpty(adjustToken) ) {
			resource.getSvno();
			try {
				final boolean isRelease = resource.isRelease();
				final String environment = (isRelease) ? "production" : "sandbox";
				final boolean isDebugger = Debug.isDebuggerConnected();
				Logger.logDebug(TAG, "Adjust isDebugger = " + isDebugger + " isRelease = " + isRelease);
				// A debugger takes priority over the build type: release with debugger gives
				// VERBOSE, release without gives ASSERT, and a non-release build without debugger
				// gives ERROR.
				LogLevel logLevel;
				if (isDebugger) {
				    logLevel = LogLevel.VERBOSE;
				} else if (isRelease) {
				    logLevel = LogLevel.ASSERT;
				} else {
				    logLevel = LogLevel.ERROR;
				}
				Logger.logDebug(TAG, "Adjust level = " + logLevel);

				AdjustConfig config = new AdjustConfig(this.activity, adjustToken, environment);
				config.setLogLevel(logLevel);
				Adjust.onCreate(config);

				// Registering on the Application makes Adjust.onResume/onPause follow every
				// activity of the app, not only the one passed in.
				this.activity.getApplication().registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

			} catch (Exception e) {
				Logger.logError(TAG, "Exception Adjust " + e.toString());
			}
			// Outside the try, so Adjust sends are still attempted when setup threw.
			isAdjustEnabled = true;
		}
		// Tapjoyのplacementリスト取得
		applicationId = resource.getResourceString("TAPJOY_SDK_KEY");
		// The list is fetched only while no names are cached, so a later initialize with a new
		// activity does not fetch it again.
		if ( !TextUtils.isEmpty(applicationId) && tapjoyPlacementNames == null ){
			Logger.logDebug(TAG, "create getPlacementList");
			fetchPlacementList(context);
		}
	}

	/**
	 * A null argument is ignored and the previous activity stays in use.
	 */
	public void setActivity(SgpBaseActivity activity){
		if ( activity != null ) {
			Logger.logDebug(TAG, "setActivity "+activity.getClass().getSimpleName());
			this.activity = activity;
		}
	}


	/**
	 * The launch event is sent at most once; if ADJUST_LAUNCH is empty nothing is sent and the
	 * flag stays false. The auth_code parameter is added only when authCode is non-empty.
	 */
	public void sendAdjustLaunchEvent(String authCode) {
		Logger.logDebug(TAG, "AdjustSendLaunchEvent isAdjust = "+isAdjustEnabled+" isAdjustLaunch = "+isAdjustLaunchSent+" authCode "+authCode);
		if ( !isAdjustEnabled || isAdjustLaunchSent ) return;
		SgpResource res = activity.getResource();
		String adjustLaunchToken = res.getResourceString("ADJUST_LAUNCH");
		if ( !TextUtils.isEmpty(adjustLaunchToken) ) {
			AdjustEvent event = new AdjustEvent(adjustLaunchToken);
			if ( null != event ) {
				if ( !TextUtils.isEmpty(authCode) ) {
					event.addCallbackParameter("auth_code", authCode);
				}
				Adjust.trackEvent(event);
				isAdjustLaunchSent = true;
				Logger.logDebug(TAG, "AdjustSendLaunchEvent send");
			}
		}
	}


	/**
	 * The level is stored even when no Facebook logger exists, so the event is skipped.
	 */
	public void sendFacebookLevelEvent(String level){
		String facebookAppId = resource.getResourceString("FACEBOOK_APPID");
		// 現在のレベルを保持する
		currentLevel = level;

		// The logger is created lazily from the activity when an app id is configured but
		// initialize did not create one.
		if ( !TextUtils.isEmpty(facebookAppId) && null == facebookLogger ) {
			facebookLogger = AppEventsLogger.newLogger(activity);
		}
		if ( null != facebookLogger ) {
			Logger.logInfo(TAG, "send EVENT_NAME_ACHIEVED_LEVEL eventValue = " + level);
			Bundle parameters = new Bundle();
			parameters.putString("fb_level", level);
			facebookLogger.logEvent("fb_mobile_level_achieved", parameters);
		}
	}


	public void sendFacebookTutorialEndEvent(){
		Logger.logDebug(TAG, "FacebookSendTutorialEndEvent");

		String facebookAppId = resource.getResourceString("FACEBOOK_APPID");

		if ( !TextUtils.isEmpty(facebookAppId) && null == facebookLogger ) {
			facebookLogger = AppEventsLogger.newLogger(activity);
		}
		if ( null != facebookLogger ) {
			// The value 1.0 is passed as the event's value to sum.
			facebookLogger.logEvent("fb_mobile_tutorial_completion", 1.0);
			Logger.logDebug(TAG, "AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL");
		}
	}

	/**
	 * Once-only like the launch event, but auth_code is attached even when authCode is null or
	 * empty.
	 */
	public void sendAdjustTutorialClearEvent(String authCode){
		Logger.logDebug(TAG, "ADJUST_TUTORIAL_CLEAR isAdjust "+isAdjustEnabled+" isAdjustTutorialSend "+isAdjustTutorialSent);
		if ( isAdjustEnabled && !isAdjustTutorialSent ) {
			SgpResource res = activity.getResource();
			String tutorialID = res.getResourceString("ADJUST_TUTORIAL_CLEAR");
			Logger.logDebug(TAG, "tutorialID = "+tutorialID+" authCode "+authCode);
			if ( !TextUtils.isEmpty(tutorialID) ) {
				AdjustEvent event = new AdjustEvent(tutorialID);
				if ( null != event ) {
					event.addCallbackParameter("auth_code", authCode);
					Adjust.trackEvent(event);
					isAdjustTutorialSent = true;

					Logger.logWarning(TAG, "AdjustSendTutorialEndEvent send");
				}
			}
		}

	}

	/**
	 * Not once-only: every call with a non-empty token while Adjust is enabled sends a new event.
	 */
	public void sendAdjustCustomEvent(String eventToken, String authCode){
		Logger.logDebug(TAG, "ADJUST_CUSTOM_EVENT eventToken "+eventToken+" authCode "+authCode);
		if ( isAdjustEnabled && !TextUtils.isEmpty(eventToken) ) {
			AdjustEvent event = new AdjustEvent(eventToken);
			if ( null != event ) {
				event.addCallbackParameter("auth_code", authCode);
				Adjust.trackEvent(event);

				Logger.logWarning(TAG, "ADJUST_CUSTOM_EVENT "+eventToken+" send");
			}
		}

	}


	/**
	 * Static so it holds no reference to the analytics object; it only forwards resume and pause
	 * to Adjust.
	 */
	private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Adjust.onPause();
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

	public void onNewUserInstalled(SgpBaseActivity activity, String authCode){
		Logger.logDebug(TAG, "install NewUser authCode "+authCode);
		// A new user is reported as a purchase with the exact sku "NewUser" and price 0, which
		// onPurchaseFinished branches on.
		onPurchaseFinished(activity, authCode, "NewUser", 0);
	}


	/**
	 * Resources and the application come from installActivity, while the intent is built from, and
	 * started by, the stored activity field. The movie screen is chosen only when canCreateNewId
	 * is true and OPENING_MOVIE is non-empty.
	 */
	public void onInstalled(Activity installActivity, Intent intent) {
		Logger.logDebug(TAG, "installed");
		SgpApplication application = (SgpApplication) installActivity.getApplication();
		SgpResource res = new SgpResource(installActivity);
		if ( application != null ) {
			Intent startIntent = null;
			String movieId = res.getResourceString("OPENING_MOVIE");
			if ( application.canCreateNewId() && !TextUtils.isEmpty(movieId) ){
				// 動画再生が設定されていて最初の起動
				startIntent = new Intent(activity.getApplication(), SgpMovieActivity.class);
			}else{
				// 通常の起動
				startIntent = new Intent(activity.getApplication(), SgpTopActivity.class);
			}
			// CLEAR_TOP closes any activities above an existing instance of the target, and
			// NEW_TASK starts it in a new task if needed.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(startIntent);
		}
	}


	public void onContextReady(Context context){

	}


	/**
	 * authCode is stored even when null; nothing is sent unless both authCode and sku are
	 * non-null. For sku "gem100" and price 120: Facebook logs a 120 JPY purchase, Adjust sends
	 * ADJUST_CUSTOM_EVENT_TOKEN with 120 JPY revenue, Tapjoy tracks it if its key is set, and
	 * Answers logs it if Crashlytics is enabled.
	 */
	public void onPurchaseFinished(SgpBaseActivity activity, String authCode, String sku, int price ){
		Logger.logDebug(TAG, "finishedPurchase sku = "+sku+" price "+price);
		this.authCode = authCode;
		if ( null != authCode && null != sku ) {
			SgpResource res = activity.getResource();
			// Exact, case-sensitive match; any other sku is treated as a real purchase.
			boolean isNewUser = sku.compareTo("NewUser") == 0;
			Logger.logDebug(TAG, "finishedPurchase isNewUser = " + isNewUser);
			// facebook
			if ( null != facebookLogger ) {
				// Exceptions are swallowed so a failure in one SDK does not stop the others from
				// being notified.
				try {
					if (isNewUser) {
						facebookLogger.logEvent("fb_mobile_complete_registration");
						Logger.logDebug(TAG, "finishedPurchase EVENT_NAME_COMPLETED_REGISTRATION");
					} else {
						// Locale.JAPAN resolves to the yen, matching the "JPY" code the other SDKs
						// use.
						facebookLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(Locale.JAPAN));
						Logger.logDebug(TAG, "finishedPurchase logPurchase = " + price);
					}
				} catch (Exception e) {
				}
			}


			// Adjust
			if (isAdjustEnabled) {
				try {
					if (isNewUser) {
						String eventToken = res.getResourceString("ADJUST_NEWUSER_EVENT_TOKEN");
						final AdjustEvent event = new AdjustEvent(eventToken);
						event.addCallbackParameter("auth_code", authCode);
						Adjust.trackEvent(event);
						Logger.logDebug(TAG, "finishedPurchase Adjust isNewUser");
					} else {
						String eventToken = res.getResourceString("ADJUST_CUSTOM_EVENT_TOKEN");
						final AdjustEvent event = new AdjustEvent(eventToken);
						event.addCallbackParameter("auth_code", authCode);
						event.setRevenue(price, "JPY");
						Adjust.trackEvent(event);
						Logger.logDebug(TAG, "finishedPurchase Adjust eventId = " + eventToken);
					}
				} catch (Exception e) {
				}
			}

			// tapjoy
			if (!isNewUser) {
				String apiKey = res.getResourceString("TAPJOY_SDK_KEY");
				if ( !TextUtils.isEmpty(apiKey)) {
					Tapjoy.trackPurchase(sku, "JPY", price, null);
					Logger.logWarning(TAG, "Tapjoy.trackPurchase = " + sku + " price = "+price);
				}
			}

			// Crashlytics
			if ( isCrashlyticsEnabled && !isNewUser ) {
				Logger.logWarning(TAG, "Crashlytics logPurchase  " + sku + " price = "+price);
				try {
					Answers.getInstance().logPurchase(new PurchaseEvent()
																.putItemPrice(BigDecimal.valueOf(price))
																.putCurrency(Currency.getInstance("JPY"))
																.putItemId(sku)
																.putSuccess(true));
				} catch ( Exception e ) {
				}
			}
		}
	}

	/**
	 * authCode is stored before the early returns so the connect listener can use it. When Tapjoy
	 * is already connected, only the user ID is updated and no placements are requested.
	 */
	public void connectTapjoy(Context context, String apiKey, String authCode){
		Logger.logInfo(TAG, "connectTapjoy tapjoyKey = "+apiKey+" authCode = "+authCode);
		this.authCode = authCode;
		if ( TextUtils.isEmpty(apiKey) || !NetworkUtils.isConnected(activity) ) {
			return;
		}
		if ( !Tapjoy.isConnected() ) {

			// Tapjoyのconnect　フラグ
			Hashtable<String, String> tjConnectFlags = new Hashtable<String, String>();
			// The same flag set is built in resumeTapjoy; logging is added only for non-release
			// builds.
			tjConnectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
			// デバッグ判定
			if (!resource.isRelease()) {
				tjConnectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
				Logger.logInfo(TAG, "connectTapjoy ENABLE_LOGGING true *****");
			}


			// Tapjoyのconnect実行
			Logger.logInfo(TAG, "***** Tapjoy connect実行 *****");
			// On success, connectListener requests content for every fetched placement name.
			Tapjoy.connect(context, apiKey, tjConnectFlags, connectListener);

		}else{
			Logger.logError(TAG, "***** Tapjoy connect 済み setUserId = "+authCode);
			Tapjoy.setUserID(authCode);
		}
	}

	/**
	 * The placement name is saved even when the method returns early. Unlike connectTapjoy it does
	 * not check Tapjoy.isConnected, and its listener requests only that one placement.
	 */
	public void resumeTapjoy(Context context, String apiKey, String placementName){
		Logger.logError(TAG, "resumeTapjoy tapjoyKey = "+apiKey+" currentPlacementName = "+placementName);
		currentPlacementName = placementName;
		if ( TextUtils.isEmpty(apiKey) || !NetworkUtils.isConnected(activity) ) {
			return;
		}
		// Tapjoyのconnect　フラグ
		Hashtable<String, String> tjConnectFlags = new Hashtable<String, String>();
		tjConnectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
		// デバッグ判定
		if (!resource.isRelease()) {
			tjConnectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
			Logger.logInfo(TAG, "connectTapjoy ENABLE_LOGGING true *****");
		}

		// Tapjoyのconnect実行
		Logger.logInfo(TAG, "***** Tapjoy connect実行 resume *****");
		Tapjoy.connect(context, apiKey, tjConnectFlags, resumeConnectListener);
	}
	/**
	 * Once connected, it restores the resource and authCode if missing, notifies the activity for
	 * the pending placement, then requests content for that single placement so a later
	 * showOfferWall can find it in the map.
	 */
	private TJConnectListener resumeConnectListener = new TJConnectListener() {
		@Override
		public void onConnectSuccess() {
			Logger.logWarning(TAG, "Tapjoy resume onConnectSuccess mCurrentPlacementName = "+currentPlacementName);
			if (resource == null){
				resource = activity.getResource();
			}
			Tapjoy.setDebugEnabled(  !resource.isRelease() );
			// Falls back to the application's auth code when none was passed in before the connect
			// completed.
			if ( authCode == null ){
				SgpApplication application = (SgpApplication)activity.getApplication();
				authCode = application.getAuthCode();
			}
			Tapjoy.setUserID(authCode);
			Tapjoy.setActivity(activity);

			if ( tapjoyPlacements == null ){
				tapjoyPlacements = new HashMap<String, TJPlacement>();
			}
			offTapjoyShows(currentPlacementName);
			if ( currentPlacementName != null ){
				try {
					TJPlacement tjPlacement = Tapjoy.getPlacement(currentPlacementName, placementListener);
					Tapjoy.setUserID(authCode);
					tjPlacement.requestContent();
				} catch (Exception e) {
					Logger.logError(TAG, "resume onConnectSuccess Exception");
				}
			}
		}

		@Override
		public void onConnectFailure() {
			Logger.logError(TAG, "Tapjoy resume connect failed!");
		}
	};

	// Tapjoyの接続リスナー設定
	private TJConnectListener connectListener = new TJConnectListener() {
		@Override
		public void onConnectSuccess() {
			if (resource == null){
				resource = activity.getResource();
			}
			Tapjoy.setDebugEnabled(  !resource.isRelease() );
			if ( authCode == null ){
				SgpApplication application = (SgpApplication)activity.getApplication();
				authCode = application.getAuthCode();
			}
			Tapjoy.setUserID(authCode);
			Tapjoy.setActivity(activity);
			String senderId = resource.getResourceString("GCM_SENDER_ID");
			Logger.logWarning(TAG, "Tapjoy onConnectSuccess setUserID = "+authCode+" senderId = "+senderId);
			// Passes the GCM_SENDER_ID resource value to Tapjoy.
			Tapjoy.setGcmSender(senderId);

			if ( tapjoyPlacements == null ){
				tapjoyPlacements = new HashMap<String, TJPlacement>();
			}
			if ( null != tapjoyPlacementNames && tapjoyPlacementNames.length > 0 ){
				try {
					for (String name : tapjoyPlacementNames) {
						Logger.logInfo(TAG, "** name ** " + name);
						TJPlacement tjPlacement = Tapjoy.getPlacement(name, placementListener);
						// The user ID is set again before each request so every request carries
						// the current authCode.
						Tapjoy.setUserID(authCode);
						tjPlacement.requestContent();
					}
				} catch (Exception e) {
					Logger.logError(TAG, "onConnectSuccess Exception");
				}
			}
		}

		@Override
		public void onConnectFailure() {
			Logger.logError(TAG, "Tapjoy connect failed!");
		}
	};
	// Tapjoyのリクエストコンテンツリスナー作成
	private TJPlacementListener placementListener = new TJPlacementListener() {

		// コンテンツリクエストを受信
		@Override
		public void onRequestSuccess(TJPlacement tjPlacement) {
			// Keeps the map in step with availability: a placement stays in the map only while its
			// latest successful request reported content. Request failures leave the map
			// unchanged.
			String placementName = tjPlacement.getName();
			Logger.logWarning(TAG, "mTJPlacementListener onRequestSuccess "+placementName );
			if (tjPlacement.isContentAvailable()) {
				Logger.logInfo(TAG, "onRequestSuccess put");
				tapjoyPlacements.put(placementName, tjPlacement);
			}else{
				Logger.logInfo(TAG, "onRequestSuccess !isContentAvailable remove");
				tapjoyPlacements.remove(placementName);
			}
		}

		// リクエストエラーを受信
		@Override
		public void onRequestFailure(TJPlacement tjPlacement, TJError error) {
			Logger.logInfo(TAG, "onRequestFailure error: " + error.message);
		}

		// 広告取得時リスナー
		@Override
		public void onContentReady(TJPlacement tjPlacement) {
			Logger.logInfo(TAG, "onContentReady tjplacement.getName(): " + tjPlacement.getName());
		}

		@Override
		public void onContentShow(TJPlacement tjPlacement) {
			Logger.logInfo(TAG, "onContentShow = "+tjPlacement.getName());
		}

		@Override
		public void onContentDismiss(TJPlacement tjPlacement) {
			Logger.logInfo(TAG, "onContentDismiss for tjplacement " + tjPlacement.getName());
			Tapjoy.setUserID(authCode);
			tjPlacement.requestContent();
			Logger.logInfo(TAG, "onContentDismiss offTapjoyShows");
			offTapjoyShows(tjPlacement.getName());
		}

		// Tapjoyのクリックリスナ
		@Override
		public void onClick(TJPlacement tjPlacement) {
		}

		@Override
		public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
			Logger.logDebug(TAG, "Tapjoy onPurchaseRequest");
		}

		@Override
		public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
		}
	};

	public void setAuthCode(String authCode){
		this.authCode = authCode;
	}

	/**
	 * Shows content at once only when the cached placement is ready. In every other case it starts
	 * a request or a connect and calls offTapjoyShows, so the caller must retry later. A missing
	 * key or no network only notifies the activity.
	 */
	public void showOfferWall(String name){
		Logger.logInfo(TAG, "selectShowOfferWall name = "+name);
		if ( resource == null ){
			resource = activity.getResource();
		}
		String apiKey = resource.getResourceString("TAPJOY_SDK_KEY");
		if ( !TextUtils.isEmpty(apiKey)) {
			Logger.logInfo(TAG, "selectShowOfferWall tapjoySdkKey = "+apiKey);
			if ( NetworkUtils.isConnected(activity) ) {

				if ( Tapjoy.isConnected() ) {
					if (tapjoyPlacements == null) {
						tapjoyPlacements = new HashMap<String, TJPlacement>();
					}
					boolean isContained = tapjoyPlacements.containsKey(name);
					Logger.logInfo(TAG, "ShowPlacement isContained = "+isContained+" name = "+name);
					if ( isContained ) {
						TJPlacement targetPlacement = tapjoyPlacements.get(name);
						String placementName = targetPlacement.getName();
						// Ready means content can be shown now; available means content exists but
						// is not loaded. Both non-ready branches re-request in the same way.
						if (targetPlacement.isContentReady()) {
							Logger.logInfo(TAG, "ShowPlacement isContentReady showContent "+placementName);
							targetPlacement.showContent();
						} else if (targetPlacement.isContentAvailable()) {
							Logger.logInfo(TAG, "ShowPlacement isContentAvailable requestContent "+placementName);
							Tapjoy.setUserID(authCode);
							targetPlacement.requestContent();
							offTapjoyShows(targetPlacement.getName());
						} else {
							Logger.logWarning(TAG, "ShowPlacement not isContentAvailable "+placementName);
							Tapjoy.setUserID(authCode);
							targetPlacement.requestContent();
							offTapjoyShows(targetPlacement.getName());
						}
					} else {
						// A placement not seen yet is created and requested; placementListener
						// adds it to the map when content is available.
						Tapjoy.setActivity(activity);
						TJPlacement tjPlacement = Tapjoy.getPlacement(name, placementListener);
						Tapjoy.setUserID(authCode);
						tjPlacement.requestContent();
						offTapjoyShows(name);
					}
				}else{
					// Not connected: the name is saved and requested after the resume connect
					// succeeds.
					resumeTapjoy(activity.getApplicationContext(), apiKey, name);
					Logger.logDebug(TAG, "!Tapjoy.isConnected resumeTapjoy");
					offTapjoyShows(name);
				}
			}else{
				Logger.logInfo(TAG, "selectShowOfferWall !NetworkUtils.isConnected");
				offTapjoyShows(name);
			}
		}else{
			Logger.logInfo(TAG, "selectShowOfferWall not TAPJOY_SDK_KEY");
			offTapjoyShows(name);
		}
	}

	/**
	 * Only a SgpWebviewActivity is notified; for any other activity type the call only logs.
	 */
	public void offTapjoyShows(String name){
		Logger.logWarning(TAG, "offTapjoyShows name = "+name);
		if ( activity instanceof SgpWebviewActivity ){
			activity.offTapjoyShow(name);
			Logger.logDebug(TAG, "no Tapjoy offTapjoyShow");
		}
	}

	// tapjoyのplacementリストの取得
	public void fetchPlacementList(Context context){

		// A null context is only logged; the request still proceeds with it.
		if (context == null) {
			Logger.logInfo(TAG, "getPlacementList null == context");
		}

		String tapjoyApi = activity.getUrlMaker().getTapjoyApiUrl();
		Logger.logInfo(TAG, "tapjoyApi = " + tapjoyApi);
		JsonRequestTask jsonRequestTask = new JsonRequestTask(SgpUtility.getUserAgent(context));
		jsonRequestTask.setListener(new JsonRequestTask.JsonCallback() {
			@Override
			public void onJsonReceived(JSONObject json) {
				try {
					int responseCode = -1;
					// A missing status leaves -1, which takes the failure branch and clears the
					// names.
					if (json.has("status")) {
						// A status that is not an Integer throws, and the catch below clears the
						// names.
						responseCode = (Integer) json.get("status");
					}
					if (200 == responseCode) {
						if (json.has("data")) {
							JSONObject data = (JSONObject) json.get("data");
							JSONObject tapjoyobj = data.getJSONObject("tapjoy");
							// The placement value is expected as a JSON-array-style string. For
							// example, ["a","b"] loses its brackets to become "a","b", is split on
							// commas into "a" and "b" (still quoted), and has its quotes removed
							// to give a and b. Spaces after commas are kept in the names.
							String placementNames = tapjoyobj.getString("placement");

							if (placementNames != null) {
								// JSON配列形式の文字列から括弧と引用符を除いて名前を取り出す
								placementNames = placementNames.replaceAll("\\[", "");
								placementNames = placementNames.replaceAll("\\]", "");
								String[] array = placementNames.split(",");
								int size = array.length;
								// split always yields at least one element, so an empty string
								// produces a single empty name.
								if (size > 0) {
									tapjoyPlacementNames = new String[size];
									for (int i = 0; i < size; i++) {
										String name = array[i];
										name = name.replaceAll("\"", "");
										tapjoyPlacementNames[i] = name;
									}
								}
							}
						}
					} else {
						tapjoyPlacementNames = null;
					}
				} catch (Exception e) {
					tapjoyPlacementNames = null;
				}

			}
		});
		// The request runs asynchronously; the names are set only when the callback fires,
		// possibly after Tapjoy has already connected.
		jsonRequestTask.execute(tapjoyApi);
	}

}
