/*
 * Hosts the game's web page in an SgpWebView and connects it to native services: Google Play
 * billing through BillingHelper, ad callbacks, sound control and a heartbeat watchdog. Native
 * results reach the page as a script built by JsScripts. The script runs through
 * evaluateJavascript on KitKat and later, or as a javascript: URL before that. The heartbeat is a
 * Timer ticking once a second, with its work posted to the UI thread; if the page does not call
 * heartBeat again before the countdown runs out, a reload-or-wait dialog appears. A purchase goes
 * launch, receipt send, consume, then a callback to the page, with a sendLogTask call carrying a
 * step code at each stage.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodex.sgp.AppResourceIds;
import com.solrodex.sgp.DeviceUserInfo;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.ProductListRequest;
import com.solrodex.sgp.payment.BillingHelper;
import com.solrodex.sgp.payment.ProductCatalog;
import com.solrodex.sgp.payment.Purchase;
import com.solrodex.sgp.payment.PurchaseJsonFormatter;
import com.solrodex.sgp.payment.ReceiptSender;
import com.solrodex.sgp.billing.PurchaseItem;
import com.solrodex.sgp.web.JsScripts;
import com.solrodex.sgp.web.SgpWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpWebviewActivity extends SgpBaseActivity {
	// debug
	static final String TAG = SgpWebviewActivity.class.getSimpleName();
	/**
	 * Permissions request code
	 */
	private static final int PER_REQUEST_CODE_WEB = 3;
	// 購入リクエストコード
	private static final int REQUEST_CODE = 2;
	/**
	 * member variables
	 */
	private BillingHelper mPurchaseHelper;
	/**
	 * The one WebView this activity drives; webClean, execPurchaseCallBack and toTopActivity each
	 * overwrite this field with the view they are given.
	 */
	private SgpWebView mWebView = null;
	/**
	 * Taken from the launching Intent's "URL" extra and loaded again by the reload buttons of both
	 * reload dialogs.
	 */
	private String mUrl = null;

	/**
	 * Last product list sent to the page, stored by execGetPurchaseListCb (null included) and by
	 * recoveryReceipt; the purchase path reads each product's price from it, keyed by product ID.
	 */
	private JSONObject webSendJson = null;
	/**
	 * Posts heartbeat updates to the UI thread
	 */
	private final Handler handler = new Handler();
	/**
	 * real time timer
	 */
	private Timer mTimer = null;
	/**
	 * Countdown length in seconds used by continueWeb and the wait button, and the value webClean
	 * resets mCurrentHeartBeatCount to.
	 */
	public static final int HEARTBEAT_DEFAULT_TIMEOUT = 20;
	/**
	 * Tick interval in milliseconds, so one tick is one second of the countdown.
	 */
	public static final long HEARTBEAT_PERIOD = 1000;
	/**
	 * Ticks since the last reloadTimer call; reloadTimer starts it at -1 so the immediate first
	 * tick brings it to 0.
	 */
	private int mHeartBeatCount = 0;
	/**
	 * Countdown length in ticks, set by the most recent reloadTimer call.
	 */
	private int mHeartBeatTimer = 0;
	/**
	 * These two debug labels exist only when debugViewSetting ran outside a release build, so
	 * every use checks them for null.
	 */
	private TextView mCurrentHeartBeatView = null;
	private TextView mTimerLengthView = null;

	/**
	 * Ticks since the last restart; used only to blank the timer-length label after more than
	 * three ticks.
	 */
	private int debugCount = 0;
	/**
	 * Dialog shown by either reload dialog, or null; a heartbeat tick that finds it non-null
	 * dismisses it instead of counting down.
	 */
	private AlertDialog mReloadDialog = null;
	/**
	 * Keeps both reload dialogs from opening twice; closeReloadDialog clears it, and the retry
	 * button of showReloadDialog clears it directly.
	 */
	private boolean isShowReloadDialog = false;
	/**
	 * Ticks left, recomputed each tick as mHeartBeatTimer minus mHeartBeatCount; a value below
	 * zero brings up the reload-or-wait dialog.
	 */
	private int mCurrentHeartBeatCount = HEARTBEAT_DEFAULT_TIMEOUT;
	// Permission
	private boolean isExit = false;
	/**
	 * Set by toTopActivity so onStop skips pauseTimers while moving to the top screen; onCreate
	 * resets it.
	 */
	private boolean toTopFlg = false;

	/**
	 * VM host name label, created once in debug builds when running against a VM server.
	 */
	private TextView mVMHostView = null;
	/**
	 * Debug labels for load and script text, replaced with fresh views each time debugViewSetting
	 * runs; clearDebugView blanks both.
	 */
	public TextView mWebLoadDebugView = null;
	public TextView mWebScriptDebugView = null;

	/**
	 * Restores the device user when the system recreates the activity, inflates the layout, loads
	 * the URL, starts billing setup and adds debug labels outside release builds. The heartbeat is
	 * not started here; onResume or the permission check starts it through continueWeb.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * OSによる再起動時は端末ユーザー情報を復元
		 */
		if (savedInstanceState != null) {
			// Keys must match those written in onSaveInstanceState; a missing string comes back as
			// null and a missing status as 0.
			final String androidId = savedInstanceState.getString("DUK_ANDROIDID");
			final String appId = savedInstanceState.getString("DUK_APPID");
			final String termId = savedInstanceState.getString("DUK_TERMID");
			final String authCode = savedInstanceState.getString("DUK_AUTHCODE");
			final String googleId = savedInstanceState.getString("DUK_GOOGLEID");
			final String facebookId = savedInstanceState.getString("DUK_FACEBOOKID");
			final int status = savedInstanceState.getInt("DUK_STATUS");
			try {
				// If building the user throws, the failure is logged and exitApp finishes the
				// activity.
				final DeviceUserInfo deviceUser = new DeviceUserInfo(androidId, appId, termId, authCode, googleId,
				            facebookId, status);
				mApplication.setDeviceUser(deviceUser);
			} catch (final Exception e) {
				Logger.logException(e, TAG,
				            "onCreate saveInstanceState Failure: " + e.getMessage() + " / "
				            + mApplication.getDeviceUser().toString());
				exitApp();
			}
			Logger.logVerbose(TAG, "onCreate saveInstanceState Success: " + mApplication.getDeviceUser().toString());
		}

		// The layout must hold the WebView id that settingWebView looks up and the RelativeLayout
		// base that debugViewSetting adds labels to.
		setContentView(AppResourceIds.LayoutIds.sgp_webview_layout_land);

		// Each game screen binds the video ad manager to itself; the manager and its ads are kept.
		mApplication.setVideoAdManager(this);

		/**
		 * param setting
		 */
		paramSetting();
		/**
		 * Intent get url
		 */
		final Intent intent = getIntent();
		if (intent != null) {
			// Without an Intent, mUrl stays null and is passed to settingWebView as is.
			mUrl = intent.getStringExtra("URL");

			Logger.logDebug(TAG, "onCreate url = " + mUrl);
		}

		settingWebView(mUrl);

		//Google Play支払い関連
		if (mPurchaseHelper == null) {
			// Setup finishes asynchronously; its listener only logs on success and shows a toast
			// on failure.
			Logger.logDebug(TAG, "onCreate mPurchaseHelper null to setUpPurchaseHelper");
			setUpPurchaseHelper();
		}

		// mRes must be set before getTimeOverride runs, because that method reads isRelease from
		// it.
		mRes = getResource();

		// リリース以外
		if (!mRes.isRelease()) {
			// Adds the debug overlay labels; on a VM server the host name label is added too.
			debugViewSetting(getVM().isVmServer(), getVM().getVmServerUrl());
		}

		setActivity(this);
		toTopFlg = false;
	}

	/**
	 * Each tick starts one of these threads only to post the tick's work to the Handler, which was
	 * created on the main thread, so all counters and views below are touched on the UI thread.
	 */
	private class MyThread extends Thread {
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				@SuppressLint( {"SetTextI18n"})
				public void run() {
					// The first tick after reloadTimer moves the count from -1 to 0. For a timer
					// of 20 the remaining count reads 20, then 19, and reaches -1, the trigger, on
					// the 22nd tick, about 21 seconds after the restart.
					mHeartBeatCount++;
					debugCount++;
					// While a reload dialog is open, the tick dismisses it and skips the countdown
					// for that tick, but the count still advances.
					if (mReloadDialog != null) {
						// リロードダイアログ表示中
						Logger.logInfo(TAG, "MyThread closeReloadDialog");
						closeReloadDialog();
					}

					else {
						mCurrentHeartBeatCount = mHeartBeatTimer - mHeartBeatCount;
						// With the heart counter menu flag on, the label shows the remaining
						// count; otherwise both debug labels are blanked on every tick.
						if (isMenuShowheartCounter) {
							if (mCurrentHeartBeatView != null) {
								mCurrentHeartBeatView
										.setText("CurrentHeartBeatCount = "
												+ mCurrentHeartBeatCount + " TimerLength = " + mHeartBeatTimer);
								mCurrentHeartBeatView.invalidate();
							}
							Logger.logInfo(TAG, "reloadTimer mHeartBeatCount = " + mHeartBeatCount);
							// The text written by heartBeat is cleared on the fourth tick after a
							// restart, about three seconds later.
							if (debugCount > 3 && mTimerLengthView != null) {
								mTimerLengthView.setText("");
								mTimerLengthView.invalidate();
							}
						} else {
							if (mCurrentHeartBeatView != null) {
								mCurrentHeartBeatView.setText("");
								mCurrentHeartBeatView.invalidate();
							}
							if (mTimerLengthView != null) {
								mTimerLengthView.setText("");
								mTimerLengthView.invalidate();
							}
						}

						// Countdown ran out: the dialog is offered only if a WebView exists, and
						// the timer is cancelled in both cases, so no more ticks arrive until
						// reloadTimer runs again.
						if (mCurrentHeartBeatCount < 0) {
							Logger.logInfo(TAG, "MyThread CurrentHeartBeatCount = " + mCurrentHeartBeatCount);
							if (mWebView != null) {
								Logger.logDebug(TAG, "null != mWebView showSelectReloadDialog");
								showSelectReloadDialog();
							} else {
								Logger.logDebug(TAG, "null == mWebView not showSelectReloadDialog");
							}
							mTimer.cancel();
							debugCount = 0;
							mHeartBeatCount = 0;
						}

					}
				}
			});
		}
	}

	/**
	 * Runs on the Timer's own background thread once a second and only starts a MyThread.
	 */
	private class MyTimer extends TimerTask {
		@Override
		public void run() {
			new MyThread().start();
		}
	}

	/**
	 * @param timer
	 *            再起動するタイマー秒数
	 */
	private void reloadTimer(final int timer) {
		// Restarts the countdown at the given number of seconds. The old Timer is cancelled and
		// replaced because a cancelled java.util.Timer cannot take new tasks. The zero delay makes
		// the first tick fire at once.
		mHeartBeatCount = -1;
		debugCount = 0;
		mHeartBeatTimer = timer;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		mTimer.schedule(new MyTimer(), 0, HEARTBEAT_PERIOD);
	}

	/**
	 * Looks up the layout's WebView, attaches it to this activity and loads the page; if the view
	 * is missing, the app exits instead.
	 */
	private void settingWebView(final String webUrl) {
		Logger.logDebug(TAG, "settingWebView");
		mWebView = (SgpWebView) findViewById(AppResourceIds.ViewIds.sgpWebView);
		// WebViewが見つからない
		if (mWebView == null) {
			doExit();
		}

		else {
			mWebView.setVerticalScrollbarOverlay(true);
			mWebView.attach(this);
			// A transparent background lets the layout behind the page show until the page draws.
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			mWebView.jsBridge.setSound(mWebView.jsBridge.getSound());
			mUrl = webUrl;

			mWebView.loadPage(mUrl);
		}
	}

	/**
	 * Releases sound, destroys the WebView, disposes the billing helper and finishes; onDestroy
	 * later runs the same release steps.
	 */
	@Override
	protected void exitApp() {
		super.exitApp();
		Logger.logDebug(TAG, "exitApp");
		// オブジェクト開放
		if (mWebView != null && mWebView.jsBridge != null) {
			mWebView.jsBridge.releaseSound();
		}
		webClean(mWebView);

		// Googleの課金ヘルパー情報開放
		if (mPurchaseHelper != null) {
			Logger.logDebug(TAG, "onDestroy mPurchaseHelper.dispose");
			mPurchaseHelper.dispose();
			// Nulling the helper keeps onDestroy from disposing it a second time.
			mPurchaseHelper = null;
		}
		finish();
	}

	// 設定値でWebViewのBACKキーのオン/オフ
	@Override
	public boolean dispatchKeyEvent(final KeyEvent e) {
		// BACKキーが押された
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Acts only on key release, so the key-down event still goes to super. With
			// ENABLE_WEB_BACK on and page history available, the WebView goes back and the event
			// is consumed; otherwise the activity handles BACK as usual.
			if (e.getAction() == KeyEvent.ACTION_UP) {
				// The flag is read again on every BACK release.
				final SgpResource res = new SgpResource(this);
				if (res.getBooleanValue("ENABLE_WEB_BACK")) {
					Logger.logDebug(TAG, "EnableWebBack() true");
					if (mWebView != null && mWebView.canGoBack()) {
						mWebView.goBack();
						return true;
					}
				}
			}
		}
		Logger.logDebug(TAG, "super.dispatchKeyEvent(e)");
		return super.dispatchKeyEvent(e);
	}

	/**
	 * While an ad is showing, only the WebView is resumed. Otherwise sound resumes and, on Android
	 * 6 and later, the storage permission is checked; if it is already granted, the heartbeat
	 * restarts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Logger.logDebug(TAG, "onStart");
		// Ads処理
		if (isAdsShow) {
			if (mWebView != null) { // null check
				try {
					// The WebView's onResume is called through reflection; any lookup or
					// invocation failure is printed and ignored.
					final Method method = mWebView.getClass().getMethod("onResume");
					method.invoke(mWebView);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			Logger.logWarning(TAG, "onStart isAdsShow");
		}

		else {
			resumeSound();
			//OS 6以上
			if (AppInfo.isMarshmallowOrLater()) {
				Logger.logWarning(TAG, "onStart checkSgpPermission");
				checkSgpPermission(PER_REQUEST_CODE_WEB);
			}

		}
	}

	//音系停止
	public void pauseSound() {
		// Both sound methods do nothing until the WebView and its bridge exist.
		if (mWebView != null && mWebView.jsBridge != null) {
			Logger.logDebug(TAG, "pauseSound");
			mWebView.jsBridge.pauseSound();
		}
	}

	//サウンド復活
	public void resumeSound() {
		if (mWebView != null && mWebView.jsBridge != null) {
			Logger.logWarning(TAG, "resumeSound");
			mWebView.jsBridge.resumeSound();
		}
	}

	/**
	 * Does nothing once a permission denial has set isExit. Otherwise it hands the activity to the
	 * ad manager, resumes the WebView and, unless an ad is showing, restarts the heartbeat.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebug(TAG, "onResume isExit = " + isExit);
		if (!isExit) {
			//動画広告
			if (mApplication.getAdManager() != null) {
				mApplication.getAdManager().onContextReady(this);
			}
			//Ads処理
			if (mWebView != null) { // null check
				try {
					final Method method = mWebView.getClass().getMethod("onResume");
					method.invoke(mWebView);
					Logger.logInfo(TAG, "to WebView onResume");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			Logger.logDebug(TAG, "onResume isAdsShow = " + isAdsShow);
			if (!isAdsShow) {
				Logger.logDebug(TAG, "onResume to continueWeb");
				continueWeb();
			}
		}
	}

	//リアルタイム処理再開
	public void continueWeb() {
		// Restarts the countdown with the default 20 seconds.
		Logger.logDebug(TAG, "continueWeb");
		reloadTimer(HEARTBEAT_DEFAULT_TIMEOUT);
	}

	/**
	 * The base class's exit hook leads to exitApp.
	 */
	@Override
	protected void doExit() {
		exitApp();
	}

	/**
	 * Cancels the heartbeat Timer but keeps the reference; reloadTimer replaces it with a new
	 * Timer when counting resumes.
	 */
	private void stopTimers() {
		Logger.logDebug(TAG, "stopTimers");

		// リアルタイムタイマーキャンセル
		if (mTimer != null) {
			mTimer.cancel();
			Logger.logInfo(TAG, "mTimer.cancel");

		}
		mHeartBeatCount = 0;
	}

	/**
	 * Pauses the WebView through reflection, then sound and the heartbeat, all before
	 * super.onPause.
	 */
	@Override
	public void onPause() {
		Logger.logDebug(TAG, "onPause");
		// Ads処理

		if (mWebView != null) { // null check
			try {
				final Method method = mWebView.getClass().getMethod("onPause");
				method.invoke(mWebView);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		//音の停止
		pauseSound();
		//静的タイマー停止
		stopTimers();
		super.onPause();
	}

	/**
	 * pauseTimers pauses timers for every WebView in the process; it is skipped when toTopActivity
	 * is moving to the top screen.
	 */
	@Override
	public void onStop() {

		super.onStop();
		Logger.logDebug(TAG, "onStop");

		// WebView一時ストップ
		if (mWebView != null) {
			if (!toTopFlg) {
				mWebView.pauseTimers();
			}
		}
		//静的タイマー停止
		stopTimers();
	}

	/**
	 * Runs the same release steps as exitApp, then stops the heartbeat before super.onDestroy.
	 */
	@Override
	public void onDestroy() {

		Logger.logDebug(TAG, "onDestroy");
		if (mWebView != null && mWebView.jsBridge != null) {
			mWebView.jsBridge.releaseSound();
		}
		// webViewを開放
		webClean(mWebView);

		// Googleの課金ヘルパー情報開放
		if (mPurchaseHelper != null) {
			Logger.logDebug(TAG, "onDestroy mPurchaseHelper.dispose()");
			mPurchaseHelper.dispose();
			mPurchaseHelper = null;
		}

		//静的タイマー停止
		stopTimers();
		super.onDestroy();
	}

	/**
	 * Writes each device user field under the keys onCreate reads back; status is stored as an
	 * int.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		Logger.logDebug(TAG, "onSaveInstanceState : " + mApplication.getDeviceUser().toString());
		outState.putString("DUK_ANDROIDID", mApplication.getDeviceUser().getAndroidId());
		outState.putString("DUK_APPID", mApplication.getDeviceUser().getAppId());
		outState.putString("DUK_TERMID", mApplication.getDeviceUser().getTermId());
		outState.putString("DUK_AUTHCODE", mApplication.getDeviceUser().getAuthCode());
		outState.putString("DUK_GOOGLEID", mApplication.getDeviceUser().getGoogleId());
		outState.putString("DUK_FACEBOOKID", mApplication.getDeviceUser().getFacebookId());
		outState.putInt("DUK_STATUS", mApplication.getDeviceUser().getStatus());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Webviewをクリーナ
	 */
	private void webClean(final SgpWebView view) {
		// Detaches the clients, removes the view from its parent and destroys it; destroy sits in
		// finally, so it runs even if removal throws. The heartbeat is then stopped and the
		// remaining count reset, whether or not a view was given.
		mWebView = view;
		Logger.logDebug(TAG, "webClean");
		if (mWebView != null) {
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			unregisterForContextMenu(mWebView);
			try {
				final ViewGroup parent = (ViewGroup) mWebView.getParent();
				if (parent != null) {
					parent.removeView(mWebView);
				}
			} catch (final Exception e) {
				Logger.logError(TAG, "clear webView fail");
				e.printStackTrace();
			} finally {
				mWebView.destroy();
				Logger.logDebug(TAG, "webClean finally");
			}
			Logger.logDebug(TAG, "webClean finish");
		} else {
			Logger.logDebug(TAG, "webClean null");
		}
		stopTimers();
		mCurrentHeartBeatCount = HEARTBEAT_DEFAULT_TIMEOUT;
	}

	//==================================================================
	// GoogleプレイアイテムのIDを取得
	//==================================================================
	/**
	 * プロダクトリスト(サーバより取得)とGoogleより取得したアイテム情報をまとめて
	 * WEB側へ送信する
	 * 
	 */
	public void getPurchaseListCallBack(final SgpWebView view) {
		// Fetches the server product list, then queries Google in batches of 20 SKUs. Each
		// googleDataJson call receives the object built so far and returns the next. The result
		// goes to the page; if billing is unavailable or the fetch fails, null is sent instead.
		Logger.logInfo(TAG, "getPurchaseListCallBack start");
		// 課金処理が出来ない状態
		if (mPurchaseHelper == null) {
			Logger.logDebug(TAG, "getPurchaseListCallBack null is mPurchaseHelper");
			execGetPurchaseListCb(view, null);
		}

		else {
			// The catalog is created on first use and shared with recoveryReceipt.
			if (mPfmanager == null) {
				mPfmanager = new ProductCatalog(this);
			}
			// 商品リスト獲得処理
			mPfmanager.fetchProductList(new ProductListRequest.Callback() {

				@Override
				public void onPfProductGetFinished(final int status, final JSONObject response) {
					JSONObject sJson = null;
					switch (status) {
						// 取得完了
						case 200:
							final int length = mPfmanager.getListLength(response);
							Logger.logInfo(TAG, "onPfProductGetFinished length = " + length);
							// The purchase path later looks up the bought SKU's record in
							// mPfSkuRecordHash.
							mPfSkuRecordHash = mPfmanager.parseAllProducts(response);

							// 20件ずつGoogleへ問い合わせる
							final int repetitionCounts = ((length - 1) / 20);
							int i = 0;
							do {
								final Bundle skus = mPfmanager.buildSkuBundle(response, i);
								sJson = googleDataJson(mPurchaseHelper, skus, sJson);
							} while (++i <= repetitionCounts);

							Logger.logInfo(TAG, "to execGetPurchaseListCb");
							execGetPurchaseListCb(view, sJson);
							break;
						// 取得失敗
						default:
							Logger.logDebug(TAG, "onPfProductGetFinished eroor");
							execGetPurchaseListCb(view, null);
							Logger.logDebug(TAG, "to execGetPurchaseListCb");
							break;
					}
				}
			});
		}
	}

	/**
	 * WEB側でJsonデータを使用して商品のグリッドを表示するスクリプトを発行
	 * 
	 * @param view
	 * @param webSendJson
	 *            WEBにたいしての商品一覧情報が詰め込まれたJsonデータ
	 */
	@SuppressLint( {"SetJavaScriptEnabled", "NewApi"})
	private void execGetPurchaseListCb(final SgpWebView view, final JSONObject webSendJson) {
		// Stores the list, null included, in the field the purchase and recovery paths read, then
		// runs the page's list script. A null view shows the network retry dialog instead.
		Logger.logDebug(TAG, "execGetPurchaseListCb start");
		this.webSendJson = webSendJson;
		if (view == null) {
			showReloadDialog();
			Logger.logError(TAG, "execGetPurchaseListCb webView is null showReloadDialog");
		} else {
			final String script = JsScripts.purchaseListScript(webSendJson);
			Logger.logInfo(TAG, "execGetPurchaseListCb script = " + script);
			//Android4.4未満の場合
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Logger.logDebug(TAG, "19以下");
				view.loadUrl("javascript:" + script);
			} else {
				// >= 4.4
				view.evaluateJavascript(script, null);
			}
		}
	}

	//==================================================================
	// Tapjoy
	//==================================================================
	/**
	 * Tapjoyへアイテムインセンティブが成功したことを通知
	 * 
	 * @param param
	 */
	@SuppressLint( {"SetJavaScriptEnabled", "NewApi"})
	public void execTapjoyCb(final String param) {
		// Sends the reward result to the page, and resumes sound even when there is no WebView.
		final String script = JsScripts.tapjoyCallbackScript(param);
		Logger.logDebug(TAG, "execTapjoyCb param = " + param + " script = " + script);
		if (mWebView != null) {
			// < 4.4
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Logger.logDebug(TAG, "19以下");
				final String jsCall = "javascript:" + script;
				mWebView.loadUrl(jsCall);
			}
			// >= 4.4
			else {
				mWebView.evaluateJavascript(script, null);
			}
		}
		//再びサウンドON
		resumeSound();
	}

	//==================================================================
	// onActivityResult
	//==================================================================
	// 購入関連処理
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The billing helper must exist here; it decides whether the request code, REQUEST_CODE
		// for purchases, belongs to it, and a false result is only logged.
		Logger.logDebug(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		// Pass on the activity result to the helper for handling
		if (!mPurchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
			Logger.logDebug(TAG, "onActivityResult !mPurchaseHelper.handleActivityResult(requestCode, resultCode, data) == false");
		}
	}

	/**
	 * 未処理情報があるか否かを判定して、あるならば、それを再度送信する
	 */
	public void recoveryBilling() {
		// Public entry for sending again the receipts of purchases that Google still holds.
		Logger.logDebug(TAG, "recoveryBilling");
		googleRecovery();
	}

	private void googleRecovery() {
		// With billing ready, held purchases are queried at once; otherwise a new helper is built
		// and the query runs once setup finishes. In both cases a non-empty list goes to
		// recoveryReceipt.
		Logger.logDebug(TAG, "googleRecovery");
		if (mPurchaseHelper != null && mPurchaseHelper.billingService != null) {
			final ArrayList<Purchase> mPurchaseList = mPurchaseHelper.queryPurchases();
			if (mPurchaseList != null && mPurchaseList.size() > 0) {
				Logger.logInfo(TAG, "Google未保存データ存在  レシート再送信");
				recoveryReceipt(mPurchaseList);
			}
		} else {
			// Replaces the current helper, if there is one.
			mPurchaseHelper = new BillingHelper(this);
			mPurchaseHelper.startSetup(new BillingHelper.SetupListener() {

				// google側の応答成功
				@Override
				public void onSetupFinished(final int code, final String msg) {
					Logger.logDebug(TAG, "onIabSetupFinished status " + code + " meg " + msg);
					final ArrayList<Purchase> mPurchaseList = mPurchaseHelper.queryPurchases();
					if (mPurchaseList != null && mPurchaseList.size() > 0) {
						Logger.logInfo(TAG, "Google未保存データ存在  レシート保存後リカバー");
						recoveryReceipt(mPurchaseList);
					}
				}

				// google側の応答失敗
				@Override
				public void onSetupFailed(final int code, final String msg) {
					Logger.logDebug(TAG, "onSetupFailed status = " + code);
				}
			});
		}
	}

	/**
	 * Google Play 未保存領域データをリカバー
	 * 
	 * @param mPurchaseList
	 *            リカバリー対象データ
	 */
	private void recoveryReceipt(final ArrayList<Purchase> mPurchaseList) {

		// makeRecovery needs the product list. If none is stored yet, one is fetched and built the
		// same way getPurchaseListCallBack builds it, then stored, and only then is recovery run;
		// a failed fetch leaves webSendJson null and skips recovery.
		Logger.logDebug(TAG, "recoveryReceipt");

		//注文リスト未取得ならば、リストを取得へ
		if (webSendJson == null) {
			if (mPfmanager == null) {
				mPfmanager = new ProductCatalog(this);
			}
			// 商品リスト獲得処理
			mPfmanager.fetchProductList(new ProductListRequest.Callback() {

				@Override
				public void onPfProductGetFinished(final int status, final JSONObject response) {
					// Only status 200 builds the product list.
					Logger.logDebug(TAG, "onPfProductGetFinished status = " + status);
					JSONObject sJson = null;
					switch (status) {
						// 取得完了
						case 200:
							final int length = mPfmanager.getListLength(response);
							Logger.logInfo(TAG, "onPfProductGetFinished length = " + length);
							mPfSkuRecordHash = mPfmanager.parseAllProducts(response);
							// Same batch count as the list path: (length - 1) / 20 batches after
							// batch 0.
							final int count = ((length - 1) / 20);
							Logger.logInfo(TAG, "PF repetitionCounts = " + count);
							int i = 0;
							do {
								final Bundle skus = mPfmanager.buildSkuBundle(response, i);
								sJson = googleDataJson(mPurchaseHelper, skus, sJson);

							} while (++i <= count);
							// 商品リスト状態を保存
							webSendJson = sJson;
							break;
						// 取得失敗
						default:
							Logger.logDebug(TAG, "onPfProductGetFinished eroor");
							break;
					}
					// Also reached after a failed fetch; webSendJson is still null then, so
					// nothing is recovered.
					if (webSendJson != null) {
						makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);
					}
				}
			});
		} else {
			Logger.logInfo(TAG, "Google未保存データ存在");
			makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);
		}
	}

	// ==========================================================================================
	// 購入ボタンを押したときの処理補助処理
	// ==========================================================================================
	/**
	 * GooglePlayストアへの処理終了後にWEBページ側に実行させるスクリプトを発行
	 * 
	 * @param productId
	 *            WEB側の判別用プロダクトID
	 * @param status
	 *            購入処理完了ステータス
	 * @param resultStatus
	 *            WEB側へ渡すパラメータ
	 */
	@SuppressLint( {"SetJavaScriptEnabled", "NewApi"})
	private void execPurchaseCallBack(final SgpWebView view, final String productId, final int status, final String resultStatus) {
		// Maps the raw status through callbackReturnStatus, which also clears nowPurchase, then
		// runs the page's purchase callback and resumes sound. With a null view the status is
		// still mapped, but nothing reaches the page.
		Logger.logDebug(TAG, "execPurchaseCallBack productId = " + productId + " status = " + status + " param = " + resultStatus);
		final int callbackReturnStatus = callbackReturnStatus(status);
		// The field follows the view passed in, so a null view also sets mWebView to null.
		mWebView = view;
		if (view != null) {
			// スクリプト発行
			final String sendScript = JsScripts.purchaseCallbackScript(productId, callbackReturnStatus, resultStatus);
			Logger.logInfo(TAG, "sendScript = " + sendScript);
			//Android4.4未満の場合
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				view.loadUrl("javascript:" + sendScript);
			} else {
				view.evaluateJavascript(sendScript, null);
			}
			resumeSound();
		}
	}

	/**
	 * コールバックをリターンさせるステータスを変換
	 * 
	 * @param getStatus
	 *            購入処理ステータス
	 * @return 判断用ステータスへ変換
	 */
	public int callbackReturnStatus(final int getStatus) {
		// Maps purchase and receipt statuses to page codes: -1005 becomes 200, 200 and 201 become
		// 100, 430 becomes 902, 437 becomes 904, 500 and 999 become 903, and anything else, 7
		// included, becomes 900. Every call clears nowPurchase, including calls made only to build
		// a log value.
		Logger.logInfo(TAG, "callbackReturnStatus  status = " + getStatus);
		int responseStatus = 0;
		switch (getStatus) {
			case -1005:
				responseStatus = 200;
				break;
			case 200:
			case 201:
				responseStatus = 100;
				break;
			case 430:
				responseStatus = 902;
				break;
			case 437:
				responseStatus = 904;
				break;
			case 500:
			case 999:
				responseStatus = 903;
				break;
			default:
				responseStatus = 900;
				break;
		}
		Logger.logDebug(TAG, "callbackReturnStatus status " + getStatus + " responceStatus = " + responseStatus);
		nowPurchase = false;
		return responseStatus;
	}

	//==================================================================
	// Google側初期化
	//==================================================================
	private void setUpPurchaseHelper() {
		// Creates the helper and starts setup; success is only logged and failure shows a toast.
		// googleRecovery builds its own helper later if billingService is still null.
		Logger.logDebug(TAG, "setUpPurchaseHelper");
		mPurchaseHelper = new BillingHelper(this);
		mPurchaseHelper.startSetup(new BillingHelper.SetupListener() {

			// google側の応答成功
			@Override
			public void onSetupFinished(final int code, final String msg) {
				Logger.logDebug(TAG, "onIabSetupFinished status " + code + " meg " + msg);
			}

			// google側の応答失敗
			@Override
			public void onSetupFailed(final int code, final String msg) {
				Logger.logDebug(TAG, "onSetupFailed status " + code + " meg " + msg);
				Toast.makeText(mActivity, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Outside release builds, returns the value of the now_time_override parameter in the page's
	 * current URL, or an empty string. For a URL ending in &now_time_override=abc, the substring
	 * skips the name plus its equals sign and yields abc.
	 */
	private String getTimeOverride() {
		String timeOverride = "";
		if (!mRes.isRelease()) {
			// Needs a WebView here; release builds never read it.
			final String url = mWebView.getUrl();
			if (!TextUtils.isEmpty(url) && url.contains("now_time_override")) {
				for (final String p : url.split("&")) {
					if (p.startsWith("now_time_override=")) {
						timeOverride = p.substring("now_time_override".length() + 1);
						break;
					}
				}
			}
		}
		return timeOverride;
	}

	/**
	 * GooglePlayの購入処理を開始し、結果をWEB側へ通知する
	 * 
	 * @param productId
	 *            購入するプロダクトID
	 */
	public void toExecPurchaseCallBack(final String productId) {
		// A null product ID is reported to the page with the -1005 status, without contacting
		// billing.
		if (null == productId) {
			execPurchaseCallBack(mWebView, null, -1005, null);
		} else {

			paramSetting();

			// 課金処理
			if (mPurchaseHelper != null && mPurchaseHelper.billingService != null) {
				// Billing is ready: sound pauses, nowPurchase stays set until callbackReturnStatus
				// clears it, and step 101 is sent before the purchase screen opens.
				pauseSound();
				nowPurchase = true;
				Logger.logDebug(TAG, "mPurchaseHelper.inAppPurchase");
				// The same override value goes with every step log and with the receipt request
				// for this purchase.
				final String timeOverride = getTimeOverride();
				sendLogTask(mSendName, mAuthCode, productId, timeOverride, "101", null, null, null, null);
				// 課金画面表示
				mPurchaseHelper.launchPurchaseFlow(new BillingHelper.PurchaseListener() {
					// google側の応答があった

					@Override
					public void onPurchaseFinished(final int status, final String msg, final Purchase purchase) {
						Logger.logDebug(TAG, "onPurchaseFinished status = " + status + " msg = " + msg);
						// 購入成功
						if (null != purchase) {
							// The price comes from the stored product list and stays "0" if the
							// list is null or lacks the product or its price.
							Logger.logDebug(TAG, "null != purchase");
							// 購入した商品をWEB側で使用するjsonデータに変換
							String price = "0";
							if (webSendJson != null) {
								try {
									price = webSendJson.getJSONObject(productId).getString("price");
								} catch (final JSONException e) {
									e.printStackTrace();
								}
							}
							// A null payload ends the purchase here: the page gets 900 and step
							// 514 is sent.
							final String senderData = PurchaseJsonFormatter.buildPurchaseJson(purchase, price);
							// サーバー送信領域
							if (null == senderData) {
								Logger.logError(TAG, "null == senderData");
								execPurchaseCallBack(mWebView, productId, 900, null);
								sendLogTask(mSendName, mAuthCode, productId, timeOverride, "514", purchase.getOrderId(),
								            null, null, "900");
							} else {
								sendLogTask(mSendName, mAuthCode, productId, timeOverride, "201", purchase.getOrderId(),
								            null, null, null);
								// The receipt request carries the auth code, terminal id, time
								// override and order id; its result decides whether the item is
								// consumed.
								final ReceiptSender rs = new ReceiptSender(mActivity, mAuthCode, mTermId, timeOverride,
								            purchase.getOrderId());
								rs.sendReceipt(new ReceiptSender.ReceiptCallback() {

									@Override
									public void onReceiptAPIFinished(final int status, final boolean isConsume,
									            final String param) {
										Logger.logDebug(TAG, "onReceiptSendFinished status " + status + " toConsume = " + isConsume + " param = " + param);
										sendLogTask(mSendName, mAuthCode, productId, timeOverride, "301",
										            purchase.getOrderId(), String.valueOf(status), null, null);
										// The item is consumed and the page told the outcome only
										// when the server asks for consumption. Status 201 selects
										// steps 401 and 501; any other status selects 411 and 516.
										if (isConsume) {
											// 消費処理
											final boolean isConsumed = mPurchaseHelper.consumeItem(purchase);
											Logger.logWarning(TAG, "consumeItem isConsume = " + isConsumed + " purchase = " + purchase.getSku());
											if (status == 201) {
												sendLogTask(mSendName, mAuthCode, productId, timeOverride, "401",
												            purchase.getOrderId(), String.valueOf(status), String.valueOf(isConsumed), null);
											} else {
												sendLogTask(mSendName, mAuthCode, productId, timeOverride, "411",
												            purchase.getOrderId(), String.valueOf(status), String.valueOf(isConsumed), null);
											}
											// The ad manager hears only about a purchase that was
											// consumed with status 201; a SKU missing from
											// mPfSkuRecordHash is reported with price 0.
											if (isConsumed && status == 201) {
												PurchaseItem skuRecord = null;
												if (mPfSkuRecordHash != null && mPfSkuRecordHash.size() > 0) {
													skuRecord = mPfSkuRecordHash.get(purchase.getSku());
												}
												if (skuRecord == null) {
													skuRecord = new PurchaseItem();
													skuRecord.sku = purchase.getSku();
													skuRecord.price = 0;
												}
												// 購入結果をAdManagerへ通知
												if (mApplication.getAdManager() != null) {
													Logger.logDebug(TAG, "購入結果をAdManagerに通知 skuRecord.sku = " + skuRecord.sku
													                + " skuRecord.price " + skuRecord.price);
													mApplication.getAdManager().onPurchaseFinished(mActivity,
													            mApplication.getAuthCode(),
													            skuRecord.sku, skuRecord.price);
												}
											}
											// The page is told using the purchased SKU rather than
											// the requested product ID, together with the server's
											// param.
											execPurchaseCallBack(mWebView, purchase.getSku(), status, param);
											if (status == 201) {
												sendLogTask(mSendName, mAuthCode, productId, timeOverride, "501",
												            purchase.getOrderId(), String.valueOf(status), String.valueOf(isConsumed),
												            String.valueOf(callbackReturnStatus(status)));
											} else {
												sendLogTask(mSendName, mAuthCode, productId, timeOverride, "516",
												            purchase.getOrderId(), String.valueOf(status), String.valueOf(isConsumed),
												            String.valueOf(callbackReturnStatus(status)));
											}
										}
										// レシートが承認されなかった
										else {
											// No consumption: the page gets the server status
											// mapped by callbackReturnStatus, so 430 becomes 902,
											// and step 515 is sent.
											Logger.logInfo(TAG, "productId = " + productId + " status = "
											               + status);
											execPurchaseCallBack(mWebView, productId, status, null);
											sendLogTask(mSendName, mAuthCode, productId, timeOverride, "515",
											            purchase.getOrderId(), String.valueOf(status), null, String.valueOf(callbackReturnStatus(status)));
										}
									}
								}, createPurchaseAPI(), senderData);
							}
						}
						// 購入に失敗
						else {
							// A finished flow with no purchase is reported to the page as 900 with
							// step 513, while the logged return code is mapped from the flow's own
							// status.
							Logger.logDebug(TAG, "purchase is null");
							execPurchaseCallBack(mWebView, productId, 900, null);
							sendLogTask(mSendName, mAuthCode, productId, timeOverride, "513", null, String.valueOf(status), null,
							            String.valueOf(callbackReturnStatus(status)));
						}
					}

					// g側の応答完全失敗
					@Override
					public void onPurchaseError(final int status, final String msg) {
						// The -1005 status is passed through, so the page sees 200, with step 502.
						// Status 7 sends held receipts again when a product list exists, then
						// reports -1005 with step 511. Any other status reports 900 with step 512.
						Logger.logDebug(TAG, "onPurchaseError status = " + status + " msg = " + msg);
						// ユーザーキャンセル
						if (status == -1005) {
							execPurchaseCallBack(mWebView, productId, status, null);
							sendLogTask(mSendName, mAuthCode, productId, timeOverride, "502", null, null, null,
							            String.valueOf(callbackReturnStatus(status)));
						// 所有アイテム同一
						} else if (status == 7) {
							Logger.logInfo(TAG, "アイテム所持");
							final ArrayList<Purchase> mPurchaseList = mPurchaseHelper.queryPurchases();
							if (mPurchaseList != null && mPurchaseList.size() > 0 && webSendJson != null) {
								makeRecovery(mPurchaseHelper, mPurchaseList, webSendJson);
								Logger.logInfo(TAG, "makeRecovery");
							}
							execPurchaseCallBack(mWebView, productId, -1005, null);
							sendLogTask(mSendName, mAuthCode, productId, timeOverride, "511", null, null, null,
							            String.valueOf(callbackReturnStatus(status)));
						// その他
						} else {
							execPurchaseCallBack(mWebView, productId, 900, null);
							sendLogTask(mSendName, mAuthCode, productId, timeOverride, "512", null, null, null,
							            String.valueOf(callbackReturnStatus(status)));

						}
					}
				}, REQUEST_CODE, productId);
			} else {
				// Helper missing or its billingService null: the page gets 900 at once and no step
				// is sent.
				execPurchaseCallBack(mWebView, productId, 900, null);
			}
		}
	}

	//==================================================================
	// mGestureDetector
	//==================================================================
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The gesture detector, when set, sees the event first; only events it does not consume
		// reach the default handler.
		boolean ret = false;
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
			Logger.logDebug(TAG, "onTouchEvent");
			ret = true;
		} else {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	/**
	 * リロードダイアログを閉じる
	 * 
	 */
	private void closeReloadDialog() {
		// Dismiss failures are swallowed, so the reference and the open flag are cleared even if
		// dismiss throws.
		Logger.logInfo(TAG, "closeReloadDialog");
		if (mReloadDialog != null) {
			try {
				mReloadDialog.dismiss();
			} catch (final Exception e) {

			}
			mReloadDialog = null;
		}
		isShowReloadDialog = false;
	}

	/**
	 * もう一度リロードするか待機するか選択するダイアログを表示する
	 */
	private void showSelectReloadDialog() {
		// Offered when the heartbeat runs out: reload loads mUrl again, and wait starts a fresh
		// 20-second countdown. The open flag keeps a second dialog from appearing.
		Logger.logDebug(TAG, "showSelectReloadDialog");
		// 既にダイアログが 表示されている
		if (isShowReloadDialog) {
			Logger.logDebug(TAG, "showSelectReloadDialog true return");
			return;
		}
		isShowReloadDialog = true;
		final String[] buttons = new String[] {
		        getString(AppResourceIds.StringIds.SGP_CAPTION_RELOAD), getString(AppResourceIds.StringIds.SGP_CAPTION_WAIT) };

		mReloadDialog = DialogHelper.showButtons(this, new DialogHelper.ButtonClickListener() {

			@Override
			public void onClick(final int which) {
				// リロード
				if (which == DialogInterface.BUTTON_POSITIVE) {
					closeReloadDialog();
					// Reload does not restart the countdown; the timer stays cancelled until
					// heartBeat or continueWeb next runs.
					mWebView.loadPage(mUrl);
				}
				// 待機
				else {
					reloadTimer(HEARTBEAT_DEFAULT_TIMEOUT);
					closeReloadDialog();
				}
			}
		}, getString(AppResourceIds.StringIds.SGP_CAPTION_WAIT_TITLE), null, buttons);
	}

	public void showReloadDialog() {
		// Shown when the product list cannot reach the page. Retry reloads mUrl and clears only
		// the open flag; mReloadDialog stays set, so the next heartbeat tick calls
		// closeReloadDialog. Cancel exits the app.
		Logger.logDebug(TAG, "showReloadDialog mUrl = " + mUrl);
		// 既にダイアログが 表示されている
		if (isShowReloadDialog) {
			Logger.logDebug(TAG, "isShowReloadDialog true return");
			return;
		}
		isShowReloadDialog = true;

		final String[] buttons = new String[] {
		        getResources().getString(AppResourceIds.StringIds.SGP_CAPTION_RERTY), getResources().getString(android.R.string.cancel) };
		mReloadDialog = DialogHelper.showButtons(this, new DialogHelper.ButtonClickListener() {

			@Override
			public void onClick(final int which) {
				// リロード
				if (which == DialogInterface.BUTTON_POSITIVE) {
					isShowReloadDialog = false;
					mWebView.loadPage(mUrl);
				}
				// 終了
				else {
					closeReloadDialog();
					doExit();
				}
			}
		}, getString(AppResourceIds.StringIds.SGP_MSG_ERR_NETWORK), null, buttons);
	}

	/**
	 * Called with a countdown length; shows it on the debug label when the counter flag is on and
	 * restarts the timer, so each call pushes the reload dialog further away.
	 */
	public void heartBeat(final int timer) {

		if (isMenuShowheartCounter) {
			if (mTimerLengthView != null) {
				mTimerLengthView.setText("heartBeat = " + timer);
				mTimerLengthView.setTextSize(14);
				mTimerLengthView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				mTimerLengthView.invalidate();
			}
		}
		reloadTimer(timer);
	}

	// 最初の画面へ戻す
	public void toTopActivity(final SgpWebView view) {
		// Tears down the WebView and billing helper, then starts the top activity with TO_TOP set
		// and finishes this one.
		Logger.logDebug(TAG, "toTopActivity");

		// Set before teardown so the onStop that follows skips pauseTimers.
		toTopFlg = true;

		if (view != null) {
			mWebView = view;
			webClean(mWebView);
			Logger.logDebug(TAG, "view.webClean");
		}

		// Google課金ヘルパー終了

		if (mPurchaseHelper != null) {
			mPurchaseHelper.dispose();
			Logger.logDebug(TAG, "mPurchaseHelper dispose");
		}

		final Intent intent = new Intent(getApplication(), SgpTopActivity.class);
		intent.putExtra("TO_TOP", true);
		//新しいタスクとして起動し、スタック上のトップ以下をクリア
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * If write-storage access is already granted, the heartbeat restarts at once; otherwise the
	 * system permission dialog opens and onRequestPermissionsResult handles the answer.
	 */
	@SuppressLint("NewApi")
	protected void checkSgpPermission(final int requestCode) {
		final int isExternal = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Logger.logDebug(TAG, "checkSgpPermission isExternal = " + isExternal);

		//拒否状態なら
		if (isExternal != PackageManager.PERMISSION_GRANTED) {
			//許可要求
			requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		} else {
			//継続
			Logger.logDebug(TAG, "権限有り to continueWeb");
			continueWeb();
		}
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
	            final int[] grantResults) {
		// Handles only PER_REQUEST_CODE_WEB, and every result must be granted to continue. Any
		// denial sets isExit, which makes onResume do nothing, and shows a message whose button
		// exits. An empty result array, as for an interrupted request, is only logged.
		Logger.logDebug(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
		final int grantResultsLength = grantResults.length;
		Logger.logDebug(TAG, "grantResultsLength  = " + grantResultsLength);
		if (PER_REQUEST_CODE_WEB == requestCode) {
			if (grantResultsLength > 0) {
				//リザルト検証
				boolean isCheckResult = true;
				for (final int index : grantResults) {
					if (index != PackageManager.PERMISSION_GRANTED) {
						isCheckResult = false;
						break;
					}
				}
				Logger.logDebug(TAG, "isCheckResult = " + isCheckResult);
				//許可
				if (isCheckResult) {
					Logger.logDebug(TAG, "許可");
					continueWeb();
				}
				//拒否
				else {
					Logger.logDebug(TAG, "拒否");
					isExit = true;
					DialogHelper.showMessageWithListener(this, new DialogHelper.ButtonClickListener() {

						@Override
						public void onClick(final int which) {
							//どのボタンが押されたとしても必ず終了
							exitApp();
						}
					}, getString(AppResourceIds.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE));
				}
			} else {
				Logger.logDebug(TAG, "grantResultsLength 0");
			}
		}
	}

	/**
	 * オファーウォールを表示する
	 */
	public void showOfferWall(final String placementId) {
		// Marks an ad as showing before handing off, so onStart and onResume skip the heartbeat
		// restart until endAds clears the flag.
		Logger.logDebug(TAG, "showOfferWall = " + placementId);
		//音を消す
		pauseSound();
		//Web側の挙動(タイマー)を止める必要あり
		isAdsShow = true;

		// Unlike onResume, this call assumes the ad manager exists.
		mApplication.getAdManager().showOfferWall(placementId);
	}

	/**
	 * Web側の挙動(タイマー)を止める必要あり
	 */
	public void startAds() {
		// Same flag and sound handling as showOfferWall, but nothing is opened; endAds reverses
		// both but does not restart the heartbeat itself.
		pauseSound();
		isAdsShow = true;
	}

	/**
	 * Web側の挙動(タイマー)を復活させる
	 */
	public void endAds() {
		isAdsShow = false;
		resumeSound();
	}

	public void sendWebAudienceCB(final String placementID, final boolean isShow) {
		// Runs the page's audience-ad callback with the placement and whether the ad was shown;
		// without a WebView nothing happens.
		Logger.logInfo(TAG, "sendWebAudienceCB placementID:isShow = " + placementID + ":" + isShow);
		if (mWebView != null) {
			final String script = JsScripts.fanCallbackScript(placementID, isShow);
			Logger.logError(TAG, "FB webAudienceCallBack placementID:isShow = "
			                + placementID + ":" + isShow);
			// < 4.4
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				final String loadString = "javascript:" + script;
				mWebView.loadUrl(loadString);
				Logger.logInfo(TAG, "loadUrl ★ script = " + script);
			}
			// >= 4.4
			else {
				mWebView.evaluateJavascript(script, null);
				Logger.logInfo(TAG, "evaluateJavascript ★ script = " + script);
			}
		}
	}

	public void sendAdrValidCb(final int result, final String tag) {
		// Same dispatch as the other page callbacks, with the version test done through
		// AppInfo.isKitKatOrLater.
		if (mWebView != null) {
			final String script = JsScripts.adrValidCallbackScript(result, tag);
			Logger.logDebug(TAG, "VideoAd adrValidCallBack = " + script);

			// >= 4.4
			if (AppInfo.isKitKatOrLater()) {
				mWebView.evaluateJavascript(script, null);
				Logger.logDebug(TAG, "evaluateJavascript ★ script = " + script);
			}
			// < 4.4
			else {

				final String loadUrlScript = "javascript:" + script;
				mWebView.loadUrl(loadUrlScript);
				Logger.logDebug(TAG, "loadUrl ★ script = " + script);
			}
		}
	}

	public void sendAdrShowCb(final String message, final String tag, final String sessionId,
	            final boolean isReward) {
		// Passes the video ad message, tag, session id and reward flag to the page.
		if (mWebView != null) {
			final String script = JsScripts.adrShowCallbackScript(message, tag, sessionId,
			            isReward);
			Logger.logDebug(TAG, "VideoAd adrShowCallBack = " + script);
			// >= 4.4
			if (AppInfo.isKitKatOrLater()) {
				mWebView.evaluateJavascript(script, null);
				Logger.logDebug(TAG, "evaluateJavascript ★ script = " + script);
			}
			// < 4.4
			else {
				final String loadUrlScript = "javascript:" + script;
				mWebView.loadUrl(loadUrlScript);
				Logger.logDebug(TAG, "loadUrl ★ script = " + script);
			}
		}

	}

	//==================================================================
	// debug
	//==================================================================
	private void debugViewSetting(final boolean isVm, final String host) {
		// Builds the debug overlay in the base RelativeLayout. The heartbeat label sits at the
		// top, the timer-length label 50 px down, the VM host 100 px down, load text at 200 px and
		// script text at 500 px.
		Logger.logDebug(TAG, "debugViewSetting isVm " + isVm + " url " + host);
		if (mCurrentHeartBeatView == null) {
			mCurrentHeartBeatView = new TextView(this);
			mCurrentHeartBeatView.setTextColor(Color.WHITE);
		}
		mCurrentHeartBeatView.setText("");
		// The base layout must exist; this runs only outside release builds.
		final RelativeLayout layout = ((RelativeLayout) findViewById(AppResourceIds.ViewIds.sgpWebviewBase));

		layout.addView(mCurrentHeartBeatView);

		//debug用タイマーレングス表示用TextView
		if (mTimerLengthView == null) {
			mTimerLengthView = new TextView(this);
			mTimerLengthView.setTextColor(Color.RED);
		}

		final RelativeLayout.LayoutParams timerContParam = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); // パラメータ設定
		timerContParam.setMargins(0, 50, 0, 0);
		timerContParam.addRule(RelativeLayout.ALIGN_BOTTOM);
		layout.addView(mTimerLengthView, timerContParam);
		mTimerLengthView.setText("");

		// The VM label is created once; later calls keep the existing one.
		if (mVMHostView == null) {
			// VM環境の場合はホスト名を表示
			if (isVm) {
				final RelativeLayout.LayoutParams vmParam = new RelativeLayout.LayoutParams(
				            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); // パラメータ設定
				String vmHost = "";
				if (host.contains("hotfixes")) {
					vmHost = "hotfixes";
				} else {
					vmHost = host.substring(8, host.indexOf("."));
				}

				mVMHostView = new TextView(this);
				mVMHostView.setTextColor(Color.RED);
				vmParam.setMargins(0, 100, 0, 0);
				layout.addView(mVMHostView, vmParam);
				mVMHostView.setText(vmHost);
				mVMHostView.setTextSize(14);
				mVMHostView.invalidate();
			}
		}

		//WebLoadDebugView
		if (mWebLoadDebugView != null) {
			// An old load label, and below an old script label, is cleaned through ViewUtil before
			// a new one replaces it.
			ViewUtil.cleanTextView(mWebLoadDebugView);
			Logger.logDebug(TAG, "debugViewSetting cleanTextView");
		}

		mWebLoadDebugView = new TextView(this);

		final RelativeLayout.LayoutParams loadParam = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT); // パラメータ設定

		mWebLoadDebugView.setBackgroundColor(Color.WHITE);
		mWebLoadDebugView.setTextColor(Color.RED);

		loadParam.setMargins(0, 200, 0, 0);
		layout.addView(mWebLoadDebugView, loadParam);

		mWebLoadDebugView.setTextSize(10);
		mWebLoadDebugView.invalidate();

		//WebScriptDebugView
		if (mWebScriptDebugView != null) {
			ViewUtil.cleanTextView(mWebScriptDebugView);
			Logger.logDebug(TAG, "mWebScriptDebugView cleanTextView");
		}

		mWebScriptDebugView = new TextView(this);

		final RelativeLayout.LayoutParams scriptParam = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT,
		            RelativeLayout.LayoutParams.WRAP_CONTENT); // パラメータ設定

		scriptParam.setMargins(0, 500, 0, 0); // 横,縦(h)
		layout.addView(mWebScriptDebugView, scriptParam);
		mWebScriptDebugView.setBackgroundColor(Color.WHITE);
		mWebScriptDebugView.setTextColor(Color.BLUE);

		mWebScriptDebugView.setTextSize(10);
		mWebScriptDebugView.invalidate();
	}

	/**
	 * Empty or null text is ignored, so the label keeps its last message until clearDebugView.
	 */
	public void setLoadText(final String text) {
		Logger.logDebug(TAG, "setText " + text);
		if (mWebLoadDebugView != null) {
			if (!TextUtils.isEmpty(text)) {
				mWebLoadDebugView.setText(text);
				mWebLoadDebugView.invalidate();
			}
		}
	}

	public void clearDebugView() {
		// Blanks both debug labels; in release builds they are null and nothing changes.
		Logger.logInfo(TAG, "clearDebugView " + SgpResource.isProgressShow);
		if (mWebLoadDebugView != null) {
			mWebLoadDebugView.setText("");
			mWebLoadDebugView.invalidate();
		}
		if (mWebScriptDebugView != null) {
			mWebScriptDebugView.setText("");
			mWebScriptDebugView.invalidate();
		}
	}

}
