/*
 * Shared base for the app's screens, giving each subclass a full-screen window, a gesture detector
 * whose long press opens the options menu, and a debug menu whose items depend on the screen type
 * and on release or developer flags. The back key either returns a result to the caller or asks to
 * exit. Purchase recovery runs in three steps: googleDataJson builds a SKU-to-price map,
 * makeRecovery posts a delayed sendHandler for each matching purchase, and that runnable sends the
 * receipt, consumes the item and logs each phase through sendLogTask. A single interstitial slot
 * in mInterstitialAd handles Facebook ads and reports each result to the web view screen. Fields
 * such as mApplication, mRes, mAuthCode and mSendName are filled lazily, so getResource or
 * paramSetting must run before code that reads them directly.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.solrodex.sgp.AppResourceIds;
import com.solrodex.sgp.DeviceUserInfo;
import com.solrodex.sgp.DeviceUserApi;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.appinfo.DebugFragment;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.payment.BillingHelper;
import com.solrodex.sgp.payment.ProductCatalog;
import com.solrodex.sgp.payment.Purchase;
import com.solrodex.sgp.payment.PurchaseJsonFormatter;
import com.solrodex.sgp.payment.ReceiptSender;
import com.solrodex.sgp.payment.ReceiptSender.ReceiptCallback;
import com.solrodex.sgp.billing.ProductInfo;
import com.solrodex.sgp.billing.PurchaseItem;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.common.RuntimeEnvChecker;
import com.solrodex.sgp.common.VmManager;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.dialog.DialogHelper.ButtonClickListener;
import com.solrodex.sgp.fcm.SgpNotificationUtil;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.log.PurchaseLogTask;
import com.solrodex.sgp.log.PurchaseQueryBuilder;
import com.solrodex.sgp.web.JsBridge;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGestureListener itself so that the detector built in initActivity calls back into
 * this instance; only onLongPress acts, and every other gesture callback declines the event.
 */
public abstract class SgpBaseActivity extends Activity implements GestureDetector.OnGestureListener {
	static final String TAG = SgpBaseActivity.class.getSimpleName();

	// 各画面の共通処理はここにかく
	SgpBaseActivity mActivity = null;
	/**
	 * Assigned in initActivity from getApplication(); getAuthCode and getResource also refill it
	 * when it is still null.
	 */
	public SgpApplication mApplication = null;

	/** フリック用 */
	GestureDetector mGestureDetector = null;
	/** pfの課金管理用(見ない) */
	ProductCatalog mPfmanager;

	/**
	 * Returns false while no application is attached, so callers need no null check of their own.
	 */
	public boolean getCrashlytics() {
		boolean result = false;
		if (mApplication != null) {
			result = mApplication.getCrashlytics();
		}
		return result;
	}

	/**
	 * mAppId is set only by paramSetting, so this returns null until paramSetting has run.
	 */
	public String getAppId() { return mAppId; }

	/**
	 * The keep-screen-on flag is cleared again by releaseWake, which onPause, exitApp and
	 * downloadNewVersion call, so the lock must be taken again after each resume.
	 */
	public void lockWake() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void releaseWake() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** SKUごとの課金情報 */
	HashMap<String, PurchaseItem> mPfSkuRecordHash = null;
	/** メニューのkey */
	final static int KEY_INIT = 1;
	/**
	 * Cached resource holder; getResource fills it from the application on first use, and
	 * paramSetting builds one directly if it is still missing.
	 */
	protected SgpResource mRes = null;
	protected String mAppId = null;
	protected String mAppName = null;
	/**
	 * Loaded from LOG_SEND_NAME by paramSetting or showWebDebug; it is the first argument of every
	 * sendLogTask call and, upper-cased, a path part of the debug host URLs.
	 */
	protected String mSendName = null;
	protected BillingHelper mPurchaseHelper;
	protected String mUserAgent = null;
	protected String mAuthCode;
    protected String mTermId;
	/**
	 * Cleared by offTapjoyShow; nothing in this class sets it to true.
	 */
	protected boolean isAdsShow = false;
    protected boolean nowPurchase = false;//購入処理中か否か
	/**
	 * Once true, sendCrashlytics stops pulling the WebView version out of the user agent, so that
	 * key is sent at most once until the flag is reset.
	 */
	public boolean isSendWebVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first and initActivity second, because requestWindowFeature inside
		// it must come before a subclass calls setContentView.
		super.onCreate(savedInstanceState);
		Logger.logInfo(TAG, "onCreate");
		initActivity(true);
	}

	/**
	 * isNoTitle picks between FEATURE_NO_TITLE and FEATURE_CUSTOM_TITLE; onCreate always passes
	 * true.
	 */
	private void initActivity(boolean isNoTitle) {
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(this, this);
		}
		// フルスクリーンでたちあげる場合タイトルバーを出さない
		mActivity = this;
		mApplication = (SgpApplication) getApplication();
		mRes = getResource();
		if (mApplication == null) {
			finish();
		        // メモリ不足等により mApplication が null の場合アプリを強制終了させる
		}
		// The first screen to start registers itself with the application's ad manager; later
		// screens reuse that manager and retarget it through setActivity.
		if (mApplication.getAdManager() == null) {
			Logger.logDebug(TAG, "onCreate setAdManager");
			mApplication.setAdManager(this);
		}
		// Adds FULLSCREEN and clears FORCE_NOT_FULLSCREEN, so the status bar stays hidden even if
		// a theme requested the opposite.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		if (isNoTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	}

	/**
	 * Replaces the activity used by the gesture and dialog callbacks and points the ad manager at
	 * it; relies on initActivity having registered an ad manager.
	 */
	public void setActivity(SgpBaseActivity mActivity) {
		this.mActivity = mActivity;
		mApplication.getAdManager().setActivity(mActivity);
	}

	/**
	 * Caches the code from the application on first call; if the application returns null, the
	 * next call asks again.
	 */
	public String getAuthCode() {
		if (mAuthCode == null) {
			if (mApplication == null) {
				mApplication = (SgpApplication) getApplication();
			}
			mAuthCode = mApplication.getAuthCode();
		}
		return mAuthCode;
	}

	/**
	 * Every back-key event is consumed without calling super, so the platform's own back handling
	 * never runs. Only ACTION_UP calls backCallerActivity, which keeps one press from acting
	 * twice. All other keys take the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// back keyの場合のみdispatchKeyEventで処理する
		boolean bRet = true;
		Logger.logDebug(TAG, "dispatchKeyEvent");
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			if (event.getAction() == KeyEvent.ACTION_UP) {
				backCallerActivity();
			}
		} else {
			bRet = super.dispatchKeyEvent(event);
		}
		return bRet;
	}

	// adManagerへのタップジョイ接続前の呼び出し
	protected void TapjoyConnect(String tapjoyKey, String authCode) {
		// The auth code is masked as "****" so its value never enters the log.
		Logger.logError(TAG, "TapjoyConnect authCode = " + (authCode != null ? "****" : null));
		// Without a registered ad manager the connection is skipped silently.
		if (mApplication.getAdManager() != null) {
			mApplication.getAdManager().connectTapjoy(
					getApplicationContext(), tapjoyKey, authCode);
			Logger.logWarning(TAG, "connectTapjoy");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu is then trimmed per screen: items are hidden or shown below, but none
		// are removed.
		getMenuInflater().inflate(AppResourceIds.MenuIds.sgp_menu_layout,
		        menu);

		// デバッグモードの場合だけメニューを表示
		if (getResource().getDebugMode()) {
			// KEY_INIT is handled by the fall-through branch of onOptionsItemSelected, which
			// opens the delete confirmation.
			menu.add(0,
			        KEY_INIT,
			        0,
			        getString(AppResourceIds.StringIds.SGP_CAPTION_INIT))
			        .setIcon(android.R.drawable.ic_menu_delete);
		}
		MenuItem itemToTop = menu
		        .findItem(AppResourceIds.ViewIds.sgpMenuItemToTop);
		MenuItem itemHistory = menu
		        .findItem(AppResourceIds.ViewIds.sgpMenuItemHistory);
		MenuItem itemPush = menu
		        .findItem(AppResourceIds.ViewIds.sgpMenuItemPush);
		MenuItem itemHost = menu
		        .findItem(AppResourceIds.ViewIds.sgpMenuItemHost);
		MenuItem itemHeart = menu
		        .findItem(AppResourceIds.ViewIds.sgpMenuItemHeart);
		MenuItem itemAnalyze = menu
		        .findItem(AppResourceIds.ViewIds.sgpAnalyze);
		MenuItem itemTapjoy = menu
				.findItem(AppResourceIds.ViewIds.sgpMenuTapjoyOffeewall);
		MenuItem itemCoin = menu
				.findItem(AppResourceIds.ViewIds.sgpMenuTapjoyCoin);
		MenuItem itemFB = menu
				.findItem(AppResourceIds.ViewIds.sgpMenuItemFB);
        MenuItem itemVoice = menu
                .findItem(AppResourceIds.ViewIds.sgpVoice);
        MenuItem itemProgress = menu
                .findItem(AppResourceIds.ViewIds.sgpProgress);
        // The icon mirrors the static SgpResource.isProgressShow that changeProgress toggles;
        // onOptionsItemSelected calls invalidateOptionsMenu after the toggle so this method runs
        // again and swaps the icon.
        if (SgpResource.isProgressShow && itemProgress != null) {
            itemProgress.setIcon(android.R.drawable.btn_star_big_on);
        }
        else {
            itemProgress.setIcon(android.R.drawable.btn_star_big_off);
        }

		// Release, developer and svno values are read again each time the menu is built, so a
		// change in SgpResource shows up on the next rebuild.
		mRes = getResource();
		boolean isRelease = mRes.isRelease();
		boolean isDevelop = mRes.isDeveloper();
		int svno = mRes.getSvno();
		// The two instanceof blocks below are independent; a screen that is neither type keeps the
		// XML visibility for every item except history and FB, which are set for all screens at
		// the end.
		Logger.logWarning(TAG, "isRelease = " + isRelease + " isDevelop = "
				+ isDevelop + " svno = " + svno);
		// 遷移する画面によって表示するメニューを変える
		if (this instanceof SgpTopActivity) {
			Logger.logDebug(TAG, "SgpTopActivity");
			// top画面
			if (itemToTop != null) {
				itemToTop.setVisible(false);// top画面に戻れるボタンはいらない
			}
			if (itemPush != null) {
				// 開発指定の場合表示
				itemPush.setVisible(!isRelease);
			}
			if (itemHost != null) {
				// test接続の場合はメニュー表示
				itemHost.setVisible(!isRelease);
			}
			if (itemTapjoy != null) {
				itemTapjoy.setVisible(false);
			}
			if (itemCoin != null) {
				itemCoin.setVisible(false);
			}
			if (itemHeart != null) {
				// developの場合表示
				itemHeart.setVisible(isDevelop);
			}
			if (itemAnalyze != null) {
				// test接続の場合アナライズ表示
				itemAnalyze.setVisible(!isRelease);
			}
            if (itemProgress != null) {
                // test接続の場合プログレス表示
                itemProgress.setVisible(!isRelease);
            }
            if (itemVoice != null) {
                itemVoice.setVisible(false);
            }
		}
		// On the web view screen, to-top, push, heart, analyze, offerwall, coin and progress
		// appear only outside release, and host selection never appears.
		if (this instanceof SgpWebviewActivity) {
			if (itemToTop != null) {
				// リリース時にtop画面に戻れるボタンはいらない
				itemToTop.setVisible(!isRelease);
			}
			if (itemPush != null) {
				// 開発指定の場合表示
				itemPush.setVisible(!isRelease);
			}
			if (itemHost != null) {
				itemHost.setVisible(false);// top画面以外は必要ない
			}
			if (itemHeart != null) {
				itemHeart.setVisible(!isRelease);
			}
			if (itemAnalyze != null) {
				// test接続の場合アナライズ表示
				itemAnalyze.setVisible(!isRelease);
			}
            if (itemTapjoy != null) {
                // test接続の場合Offeewall表示
                itemTapjoy.setVisible(!isRelease);
            }
            if (itemCoin != null) {
                // test接続の場合Coin表示
                itemCoin.setVisible(!isRelease);
            }
            if (itemProgress != null) {
                // test接続の場合プログレス表示
                itemProgress.setVisible(!isRelease);
            }
            // mAppId comes from paramSetting; the voice item is shown only for the app id "96"
            // and, even then, only outside release.
            if (itemVoice != null) {
                // APPID 96 のみ表示
                if (mAppId.equals("96")) {
                    itemVoice.setVisible(!isRelease);//リリース時非表示
                }
                else {
                    itemVoice.setVisible(false);
                }
            }
		}
        // These two rules apply to every screen: history is always hidden, and FB is hidden in
        // release.
        if (itemHistory != null) {
			itemHistory.setVisible(false);
        }
        if (itemFB != null) {
        	itemFB.setVisible(!isRelease);//リリース時非表示
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void openOptionsMenu() {
		// Masks out only the size bits. On screens above LARGE the whole screenLayout is
		// temporarily set to LARGE while the menu opens and is restored right after, so the panel
		// opens as it would on a large screen. Smaller screens take the plain path.
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logDebug(TAG, "onOptionsItemSelected");
		// Ids are compared in order, and the method returns true for every item so the platform
		// does no further handling.
		if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuItemAbout) {
			viewVersion();
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuItemExit) {
			confirmExit();
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuItemToTop) {
			// Only the web view screen can jump to the top; on any other screen this item does
			// nothing.
			if (this instanceof SgpWebviewActivity) {
				// topに戻る
				Intent intent = new Intent(getApplication(),
						SgpTopActivity.class);
				// CLEAR_TOP with NEW_TASK brings an existing SgpTopActivity forward and finishes
				// activities above it; TO_TOP=true travels with the intent.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("TO_TOP", true);
				startActivity(intent);
				// The container and web view base are hidden before finish so that they aren't
				// visible while this screen closes.
				ViewUtil.hide(findViewById(AppResourceIds.ViewIds.container));
				ViewUtil.hide(findViewById(AppResourceIds.ViewIds.sgpWebviewBase));
				finish();
			}
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuItemHistory
				|| item.getItemId() == AppResourceIds.ViewIds.sgpMenuItemFB) {
			// 何もしない
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuItemPush) {
			// 開発指定の場合プッシュ通知
			menuPushAction();
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuItemHost) {
			// test接続の場合ホスト変更
			showWebDebug();
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuTapjoyOffeewall) {
			// タップジョイオファーウォール
			mApplication.getAdManager().showOfferWall("launchOfferwall");
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuTapjoyCoin) {
			// Both offerwall items call the same method and differ only in the placement name
			// passed.
			mApplication.getAdManager().showOfferWall("noCoins");
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpMenuItemHeart) {
			// test接続の場合ハート数表示
			menuShowCounter();
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpAnalyze) {
			// test接続の場合アナライズ表示
			menuShowAnalyze();
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpProgress) {
			// test接続の場合プログレス表示
			changeProgress();
            // 再描画
            invalidateOptionsMenu();
		} else if (item.getItemId() == AppResourceIds.ViewIds.sgpVoice) {
            // APPID 96 のみVoice再生
            if (mAppId.equals("96")) {
                // nextInt(180)+1 yields 1 to 180; a roll of 39 becomes 40, so 39 is never played
                // and 40 comes up twice as often as any other number.
                Random rand = new Random();
                int val = rand.nextInt(180) + 1;
                if (val == 39) {
                    val++;
                }
                // The number is zero padded to four digits: 7 gives "n5_v_0007", 42 gives
                // "n5_v_0042", 100 gives "n5_v_0100" and 150 gives "n5_v_0150".
                if (val < 100) {
                    if (val < 10) {
                        new JsBridge(mActivity).playSe("n5_v_000" + val);
                    }
                    else {
                        new JsBridge(mActivity).playSe("n5_v_00" + val);
                    }
                }
                else {
                    new JsBridge(mActivity).playSe("n5_v_0" + val);
                }
            }
		} else {
			// Every item id not matched above, including the debug KEY_INIT item, falls through
			// to the delete confirmation. A new menu item needs its own branch or it will offer to
			// wipe user data.
			confirmDelete();
		}
		return true;
	}

	/**
	 * Toggle state for the debug overlay; debugFragment is created and added once, then only
	 * hidden and shown, so its state survives each toggle.
	 */
	protected boolean showDebugFragment;
	protected DebugFragment debugFragment;

	/**
	 * debug fragment表示
	 */
	private void menuShowAnalyze() {
		// Hiding instead of removing keeps the fragment alive; commitAllowingStateLoss lets the
		// toggle commit even after the activity has saved its state.
		if (showDebugFragment) {
			FragmentTransaction transaction = getFragmentManager()
			        .beginTransaction();
			transaction.hide(debugFragment);
			transaction.commitAllowingStateLoss();
			showDebugFragment = false;
		} else {
			FragmentTransaction transaction = getFragmentManager()
			        .beginTransaction();

			if (debugFragment == null) {
				Logger.logDebug(TAG, "new debugFragment");
				debugFragment = new DebugFragment();
				transaction.add(AppResourceIds.ViewIds.container, debugFragment,
				        "debugFragment");
				// The back stack entry is added only on first creation; dispatchKeyEvent in this
				// class consumes the back key, so a back press does not pop it.
				transaction.addToBackStack(null);
			} else {
				transaction.show(debugFragment);
			}
			transaction.commitAllowingStateLoss();
			showDebugFragment = true;
		}
	}

    // heartカウンター表示
	static public boolean isMenuShowheartCounter = false;

	/**
	 * The flag is static, so toggling it on one screen changes it for every screen that reads it.
	 */
	private void menuShowCounter() {
		isMenuShowheartCounter = !isMenuShowheartCounter;// 逆転
		Logger.logDebug(TAG, "menuShowCounter isMenuShowheartCounter = "
		        + isMenuShowheartCounter);
	}

	private void menuPushAction() {
		Logger.logDebug(TAG, "menuPushAction");
		// Posts a local notification with a fixed test text; no server is involved.
		SgpNotificationUtil.generateNotification(getApplicationContext(),
		        "★test_push_message★");
	}

	/**
	 * Also fills mApplication when needed, so it can be called before initActivity has run.
	 */
	public SgpResource getResource() {
		if (mRes == null) {
			if (mApplication == null) {
				mApplication = (SgpApplication) getApplication();
			}
			// SgpResourceの取得
			mRes = mApplication.getResource();
		}
		return mRes;
	}

	/**
	 * Builds the about dialog. The version line reads "Version <name>" and adds "  (build <code>)"
	 * only when the version code is above 0. The invitation code row and the linked Google id row
	 * are hidden when their value is empty. Any exception is logged and the dialog is then not
	 * shown.
	 */
	@SuppressLint("InflateParams")
	private void viewVersion() {
		Logger.logDebug(TAG, "viewVersion");
		try {
			SgpResource res = getResource();
			String strAppName = res.getResourceString("APP_NAME");
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(AppResourceIds.LayoutIds.sgp_version_dialog_layout, null);
			AppInfo appInfo = AppInfo.getInstance(this);
			int build = appInfo.getVersionCode();
			String str;
			str = String.format("Version %s", appInfo.getVersionName());
			if (build > 0) {
				// Locale.US keeps the build number in ASCII digits whatever the device locale is.
				str += String.format(Locale.US, "  (build %d)", build);
			}
			TextView text = (TextView) view
			        .findViewById(AppResourceIds.ViewIds.sgpVersionBuild);
			text.setText(str);
            // 招待コード
			final String invitationCode = mApplication
			        .getInvitationCode();
			if (!TextUtils.isEmpty(invitationCode)) {
				text = (TextView) view
				        .findViewById(AppResourceIds.ViewIds.sgpVersionInvite);
				text.setText(invitationCode);
			} else {
				text = (TextView) view
				        .findViewById(AppResourceIds.ViewIds.sgpVersionLabelInvite);
				text.setVisibility(View.GONE);
				view.findViewById(AppResourceIds.ViewIds.sgpVersionInvitBase)
				        .setVisibility(View.GONE);
			}
            // Google+ID
			String googleId = mApplication.getGoogleId();
			text = (TextView) view
			        .findViewById(AppResourceIds.ViewIds.sgpVersionLinked);
			if (!TextUtils.isEmpty(googleId)) {
				text.setText(googleId);
			} else {
				view.findViewById(AppResourceIds.ViewIds.sgpVersionLabelLinked)
				        .setVisibility(View.GONE);
				text.setVisibility(View.GONE);
			}
			Button button = (Button) view
			        .findViewById(AppResourceIds.ViewIds.sgpVersionCopyButton);
			// The copy button uses the invitation code both as the clip text and as the clip
			// description label.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData.Item item = new ClipData.Item(invitationCode);
					String[] mimetypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
					ClipData clip = new ClipData(new ClipDescription(
					        invitationCode, mimetypes), item);
					clipboard.setPrimaryClip(clip); 
					DialogHelper.showMessage(mActivity,getString(AppResourceIds.StringIds.SGP_MSG_INFO_COPIED_CLIPBOARD));
				}
			});
			// The inflated view is shown as the body of a custom dialog with one OK button and no
			// listener.
			DialogHelper
			        .showCustomDialog(
					        this, null, null, strAppName,
                            new String[] { getString(android.R.string.ok)},view);
		} catch (Exception e) {
			Logger.logError(TAG, e.getMessage());
		}
	}

	/**
	 * Only the positive button exits; any other answer leaves the app running.
	 */
	private void confirmExit() {
		Logger.logDebug(TAG, "confirmExit");
		DialogHelper.showConfirm(this, new ButtonClickListener() {
			@Override
			public void onClick(int whichButton) {
				if (whichButton == DialogInterface.BUTTON_POSITIVE) {
					exitApp();
				}
			}
		}, getString(AppResourceIds.StringIds.SGP_MSG_CONFIRM_EXIT));
	}

	/**
	 * Releases the screen lock, sends the task to the back, then kills its own process, so the
	 * remaining lifecycle callbacks of open screens may not run.
	 */
	protected void exitApp() {
		Logger.logDebug(TAG, "exitApp");
        // lock解除
        releaseWake();
		moveTaskToBack(true);

		android.os.Process.killProcess(android.os.Process.myPid());
	}


	/** 共通領域ファイル及びアプリ保存値の削除 */
	private void confirmDelete() {
		// A two-stage wipe. After confirmation, the server is asked to delete the device user. On
		// success the user is asked whether to also wipe local data. Every path after the server
		// call ends in exitApp: yes, no and a server error alike.
		DialogHelper
				.showConfirm(
						this,
						new ButtonClickListener() {
							@Override
							public void onClick(int whichButton) {
								if (whichButton == DialogInterface.BUTTON_POSITIVE) {
									try {
										// Only the hashed Android id identifies the user; the
										// other fields are empty strings and 0.
										DeviceUserInfo deviceUser = new DeviceUserInfo(
												mApplication.getAndroidIdHash(),
												"", "", "", "", "", 0);
										DeviceUserApi api = new DeviceUserApi(
												mApplication);
										api.deleteDeviceUser(
                                                new DeviceUserApi.DeviceUserCallback() {
													@Override
													public void onFinish(
															DeviceUserInfo target) {
														Logger.logDebug(
																TAG,
																"deviceuser/delete onFinish = "
																		+ target.toString());
														String[] buttons = new String[] {
																"Yes",
																"No" };
														DialogHelper
																.showButtons(
																		mActivity,
																		new ButtonClickListener() {
																			@Override
																			public void onClick(
																					int whichButton) {
																				if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                                                                    // deleteDataFile runs twice, with true and with
                                                                                    // false, for the test-device and production
                                                                                    // locations named in the inline labels, and then the
                                                                                    // VM manager's saved data is deleted. An exception
                                                                                    // in any step skips the steps after it, but exitApp
                                                                                    // below still runs.
                                                                                    try {
                                                                                        // test実機
                                                                                        SgpUtility.deleteDataFile(
                                                                                                mActivity,
                                                                                                null, true);
                                                                                        // 本番
                                                                                        SgpUtility.deleteDataFile(
                                                                                                mActivity,
                                                                                                null, false);
                                                                                        mApplication.getVMManager()
                                                                                                .deleteSavedData(mActivity);
                                                                                    } catch (Exception e) {
                                                                                        e.printStackTrace();
                                                                                    }
																				}
																				// Exits whether the user chose Yes or No.
																				exitApp();
																			}
																		},
																		"PF上で当該端末のユーザー情報を削除しました。\n引き続き端末上の共通領域ファイル及びアプリ保存値を削除しますか？",
																		null,
																		buttons);
													}

													@Override
													public void onError(
															int errorStatus) {
														Logger.logDebug(
																TAG,
																"deviceuser/delete onError = "
																		+ errorStatus);
														DialogHelper
																.showMessageWithListener(
																		mActivity,
																		new ButtonClickListener() {
																			@Override
																			public void onClick(
																					int whichButton) {
																				// On a server error the app exits once the message
																				// is acknowledged, and no local data is touched.
																				exitApp();
																			}
																		},
																		getString(AppResourceIds.StringIds.SGP_MSG_ERR_DEVICEUSER_DELETE));
													}
												}, deviceUser);
									} catch (Exception e) {
										// Exceptions while building or starting the request are
										// only logged, and the app keeps running.
										Logger.logError(TAG, "confirmDelete "
												+ e.getMessage());
									}
								}
							}
						},
						getString(AppResourceIds.StringIds.SGP_MSG_CONFIRM_INIT));
	}

	/**
	 * The int extra "resultCode" decides the path. A positive value, for example 5, returns
	 * RESULT_OK with no data and finishes. A missing extra reads as 0 and shows the exit
	 * confirmation instead.
	 */
	private void backCallerActivity() {
		Intent intent = getIntent();
		int requestCode = intent.getIntExtra(
				"resultCode", 0);
		Logger.logDebug(TAG, "backCallerActivity requestCode = " + requestCode);
		if (requestCode > 0) {
			returnCaller(RESULT_OK);
			finish();
			return;
		}
		confirmExit();
	}

	/**
	 * Sets the result with no data Intent and closes this screen.
	 */
	private void returnCaller(int resultCode) {
		setResult(resultCode, null);
		finish();
	}

	protected void showMessageDialog(String message) {
		DialogHelper.showTitledMessage(this, message, null);
	}

	/**
	 * Returning false here does not stop GestureDetector from timing a long press, which is the
	 * only gesture this class uses.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	        float distanceY) {
		return false;
	}

	/**
	 * Uses mActivity, which setActivity can change, so the menu may open on a different screen
	 * than this one.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		// メニューが表示されない画面でのメニュー表示
		mActivity.openOptionsMenu();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	        float velocityY) {
		return false;
	}

	/**
	 * Only touches that no view consumed reach here; the detector sees them first and, when it
	 * handles one, the event goes no further.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null
		        && mGestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clearing the flag on every pause means the screen lock never outlasts the visible screen.
	 */
	@Override
	public void onPause() {
		releaseWake();
		super.onPause();
	}

	/**
	 * Logs only; in this class, restarting play has no further effect.
	 */
	public void restartPlay() {
		Logger.logDebug(TAG, "restartPlay");
	}

	protected void doExit() {
		exitApp();
	}

	/** 新バージョンへの誘導ダイアログ */
	public void downloadNewVersion() {
		// The button opens the app's store page built from the package name, with NO_HISTORY so
		// that page stays off the back stack, and then releases the lock, finishes and kills the
		// process, so the app does not keep running. mRes must already be set by onCreate.
		Logger.logDebug(TAG, "downloadNewVersion()");
		String msg =  getString(AppResourceIds.StringIds.SGP_MSG_INFO_USE_NEW_VERSION);
		DialogHelper.showTitledMessageWithListener(this, new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				Uri hpUri = Uri
				        .parse("https://play.google.com/store/apps/details?id="
				                + getApplication().getPackageName());
				Logger.logDebug(TAG, "downloadNewVersion uri " + hpUri);
				// Googleplayへ
				Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW,
				         hpUri);
				googlePlayIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(googlePlayIntent);
                // lock解除
                releaseWake();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, msg , mRes.getResourceString("APP_NAME"));

	}

	/**
	 * Reads the default display's refresh rate and only logs it.
	 */
	public void showRefreshRate() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		float refreshRate = d.getRefreshRate();
		Logger.logDebug(TAG, "showRefreshRate = " + refreshRate);
	}

	/**
	 * Returns null when helper is null or yields no product map; otherwise the entries are merged
	 * into json, or into a new object when json is null.
	 */
	protected JSONObject googleDataJson(BillingHelper helper, Bundle details,
			JSONObject json) {
		//Google用データを作成
		JSONObject rtn = null;
		if (helper != null) {
			HashMap<String, ProductInfo> googleDataMap = helper
			        .getProductDetails(details);
			if (googleDataMap != null) {
				rtn = createCallBackList(googleDataMap, json);
			}
		}
		return rtn;
	}

	/**
	 * Each product becomes {"name", "price"} under its own SKU. The title is cut at its first "("
	 * when that is not the first character, so "Gem Pack (Game)" becomes "Gem Pack " with the
	 * trailing space kept, while "(Sale) Gems" stays whole. A JSON error drops only that one SKU.
	 */
	private JSONObject createCallBackList(HashMap<String, ProductInfo> googleDataMap, JSONObject rtn) {
		if (googleDataMap == null) {
			Logger.logDebug(TAG, "createCallBackList googleDataMap null");
		}
		else {
			if (rtn == null) {
				rtn = new JSONObject();
			}
			Set<String> skuKeySet = googleDataMap.keySet();
			for (String mSku : skuKeySet) {
				JSONObject value = new JSONObject();
				ProductInfo skuRecord = googleDataMap.get(mSku);
				try {
					String name = skuRecord.getTitle();
					int foot = name.indexOf("(");
					if (foot > 0) {
						name = name.substring(0, foot);
					}
					value.put("name", name);
					value.put("price", skuRecord.getPrice());
					rtn.put(skuRecord.getSku(), value);
				} catch (JSONException e) {
					Logger.logError(TAG,
							"createCallBackList JSONException");
					e.printStackTrace();
				}

			}
		}
		return rtn;
	}

	/**
	 * Does nothing unless the VM manager is enabled. The list starts with "default", followed by
	 * the member names. With members a and b, picking "b" (index 2) sets the host to the URL built
	 * from b and the upper-cased send name, and picking "default" clears the host.
	 */
	private void showWebDebug() {
		Logger.logInfo(TAG, "showWebDebug");
		
		final VmManager vmManager = getVM();
		if (!vmManager.isEnabled()) {
			return;
		}
		if (mSendName == null) {
            // パラメータ未取得時sendNameを取得
            mSendName = mRes
                    .getResourceString("LOG_SEND_NAME");
		}
        String urlFrag = mSendName.toUpperCase();
		final int memberNums = vmManager.getMemberCount();
		Logger.logInfo(TAG, "showWebDebug memberNums = " + memberNums);
		// websHost carries the extra "default" entry at index 0, so dialog index i maps to
		// websHostNames[i - 1].
		final String[] websHost = new String[memberNums + 1];//デフォルトを加える
		final String[] websHostNames = new String[memberNums];
		websHost[0] = "default";
		final String[] names = vmManager.getMemberNames();
		for (int i = 0; i < memberNums; i++) {
            if (getResource().isDeveloper() && !names[i].startsWith("vm-")) {
                // developボタン指定時のみ頭に"vm-"をつける
                // 頭に "vm-" が入っていてもそのまま取得できるようにしているので
                // 多重に付加されることはない
                names[i] = "vm-" + names[i];
            }
			websHostNames[i] = "https://" + names[i] + ".game-host.example/" +  urlFrag + "/";
			websHost[i + 1] = names[i];
			Logger.logError(TAG, "showWebDebug names = " + names[i]);
		}

		new AlertDialog.Builder(SgpBaseActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("web host 選択ダイアログ")
				.setSingleChoiceItems(websHost, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Logger.logDebug(TAG, "whichButton = "
										+ whichButton);
								// The choice takes effect on tap; the OK button only logs and
								// closes.
								if (whichButton == 0) {
									//default
									vmManager.clearHost();
									Logger.logInfo(TAG, "setVmHost null");
								} else {
									vmManager.setHost(websHostNames[whichButton - 1]);
								}
							}
						})
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Logger.logDebug(TAG, "OK whichButton = "
										+ whichButton);
							}
						}).show();

	}

	protected RuntimeEnvChecker mMaker;

	/**
	 * Built once and cached, so later changes to mRes or the VM manager reach it only if it keeps
	 * its own references; needs mApplication set.
	 */
	public RuntimeEnvChecker getUrlMaker() {
		if (mMaker == null) {
			mMaker = new RuntimeEnvChecker(getResource(),
			        mApplication.getVMManager());
		}
		return mMaker;
	}

	public String getGsUrl() {
		return getUrlMaker().getGsUrl();
	}

	/**
	 * One sender shared by every recovery runnable; each run sets its order id just before
	 * sending.
	 */
	private ReceiptSender mReceiptSender;

	/* 復帰時購入処理 */
	protected void makeRecovery(BillingHelper helper,
			ArrayList<Purchase> purchases, JSONObject json) {
		// For each pending purchase whose SKU has a price in json, as built by googleDataJson,
		// this builds the receipt data, logs phase 601 and posts a sendHandler one second later on
		// a Handler bound to the calling thread's looper. Unknown SKUs are skipped, and a JSON
		// error skips only that one purchase. All posts share the same 1000 ms delay, so the
		// runnables run back to back rather than spaced out.
		Logger.logInfo(TAG, "makeRecovery");
		// 未受注の購入情報を処理する
		if (mReceiptSender == null) {
			// This sender takes the auth code and term id straight from the application, not from
			// the fields that paramSetting fills.
			mReceiptSender = new ReceiptSender(this, mApplication.getAuthCode(),
					mApplication.getTermId(),"","");
		}

		for (Purchase purchase : purchases) {
			try {
				String tmpSku = purchase.getSku();
				Logger.logInfo(TAG, "makeRecovery purchase.getSku() = " + tmpSku);
				// A purchase without a price entry cannot be formatted, so it is left for a later
				// call.
				if (json.has(tmpSku)) {
					String recData = PurchaseJsonFormatter
					        .buildPurchaseJson(
					                purchase,
									json.getJSONObject(tmpSku).getString("price"));
					if (null != recData) { // 購入情報が存在しない時は送らない
						// log：送信データあり
						paramSetting();
						sendLogTask(mSendName, mAuthCode, purchase.getSku(),
								"", "601", purchase.getOrderId(), null,
								null, null);

						// 購入データ送信
						if (mReceiptSender == null) {
							mReceiptSender = new ReceiptSender(mActivity,
									mAuthCode, mTermId,"","");
						}
						Handler bHandler = new Handler();
						bHandler.postDelayed(new sendHandler(helper, purchase,
								recData), 1000);

					}
				} else {
					Logger.logInfo(TAG, "makeRecovery not sku");
					continue;
				}
			} catch (JSONException e) {
				Logger.logDebug(TAG, "makeRecovery JSONException");
				e.printStackTrace();
			}

		}
	}

	/**
	 * Resolved each time a runnable runs, so it follows the current host selection.
	 */
	String createPurchaseAPI() {
		return getUrlMaker().getPurchaseApiUrl();
	}

	/**
	 * Carries one purchase and its prepared receipt data to the shared mReceiptSender; all results
	 * come back in the callback below.
	 */
	protected class sendHandler implements Runnable {
		public BillingHelper helper;
		public Purchase mPurchase;
		public String mSendData;

		public sendHandler(BillingHelper helper, Purchase purchase,
				String data) {
			this.helper = helper;
			this.mPurchase = purchase;
			this.mSendData = data;

		}

		@Override
		public void run() {
			// The order id on the shared sender is set right before sendReceipt, so each send
			// carries its own purchase's id.
			mReceiptSender.setOrderId(mPurchase.getOrderId());

			mReceiptSender.sendReceipt(new ReceiptCallback() {

				@Override
				public void onReceiptAPIFinished(int status,
						boolean isForConsume, String response) {
					if (mPurchase == null) {
						// log 受注処理エラー
						sendLogTask(mSendName, mAuthCode,
								mPurchase.getSku(), "", "911",
								mPurchase.getOrderId(), String.valueOf(status), null,
								null);

						return;

					} else {
						// 購入データ送信後受注処理
						Logger.logDebug(TAG,
								"onReceiptSendFinished status "
										+ status
										+ " toConsume = "
										+ isForConsume);
						// log：送信結果
						sendLogTask(mSendName, mAuthCode,
								mPurchase.getSku(), "",
								"701",
								mPurchase.getOrderId(), String.valueOf(status),
								null, null);

						// Items are consumed only when the server response allows it; otherwise
						// phase 912 is logged and the purchase stays unconsumed.
						if (isForConsume) { // 購入を確定させていい場合のみ
							// 例外処理
							if (null == helper) {
								Logger.logWarning(TAG,
										"mReceiptSender.sendReceipt null == helper");
							} else {
								// The consume result and the HTTP status are logged as phase 801
								// before either one is checked.
								boolean request = helper
										.consumeItem(mPurchase);
								// log : 受注処理結果
								sendLogTask(mSendName, mAuthCode,
										mPurchase.getSku(), "",
										"801",
										mPurchase.getOrderId(), String
												.valueOf(status), String
												.valueOf(request), null);
								// Both are required: consume true with status 201 reports to the
								// ad manager and logs 901, while consume true with status 200 only
								// logs 913.
								if (request && status == HttpURLConnection.HTTP_CREATED) {
                                    // 成功(201)時のみ送信
                                    PurchaseItem skuRecord = null;
                                    if (mPfSkuRecordHash != null
                                            && mPfSkuRecordHash.size() > 0) {
                                        skuRecord = mPfSkuRecordHash.get(mPurchase
                                                .getSku());
                                    }
                                    if (skuRecord == null) {
                                        // 登録がない場合は価格0で扱う
                                        skuRecord = new PurchaseItem();
                                        skuRecord.sku = mPurchase.getSku();
                                        skuRecord.price = 0;
                                    }

                                    // With no ad manager the event is skipped, but phase 901 is
                                    // still logged.
                                    if (mApplication.getAdManager() != null) {
                                        // 購入イベントをAdManagerに送る
                                        Logger.logDebug(TAG, "購入結果をAdManagerに通知 "
                                                + "skuRecord.sku = "
                                                + skuRecord.sku
                                                + " skuRecord.price "
                                                + skuRecord.price);
                                        mApplication.getAdManager()
                                                .onPurchaseFinished(mActivity,
                                                        mApplication.getAuthCode(),
                                                        skuRecord.sku,
                                                        skuRecord.price);
                                    }
                                    // log：BILLING_API通信正常終了
                                    sendLogTask(
                                            mSendName,
                                            mAuthCode,
                                            mPurchase.getSku(),
                                            "",
                                            "901",
                                            mPurchase.getOrderId(),
                                            String.valueOf(status),
                                            String.valueOf(request), null);
                                }
                                else {
                                    // log：コンシュームエラー
                                    sendLogTask(
                                            mSendName,
                                            mAuthCode,
                                            mPurchase.getSku(),
                                            "",
                                            "913",
                                            mPurchase.getOrderId(),
                                            String.valueOf(status),
                                            String.valueOf(request), null);
                                }
							}
						} else { // 購入確定させない⇒購入処理未完とする
							// log 受注APIエラーの場合エラー : 受注処理結果
							sendLogTask(mSendName, mAuthCode,
									mPurchase.getSku(), "",
									"912",
									mPurchase.getOrderId(),
									String.valueOf(status), null, null);
						}
					}
				}

			}, createPurchaseAPI(), mSendData);
		}
	}

	/**
	 * Fills each field only when it is null, so repeated calls are cheap and keep earlier values.
	 * A missing SgpResource is built directly from this activity.
	 */
	protected void paramSetting() {
		if (mRes == null) {
			// just in case
			mRes = new SgpResource(this);
		}
		if (mAppId == null) {
			mAppId = mRes.getResourceString("APPID");
		}
		if (mAppName == null) {
			mAppName = mRes.getResourceString("APP_NAME");
		}
		if (mSendName == null) {
			mSendName = mRes.getResourceString("LOG_SEND_NAME");
		}
		Logger.logInfo(TAG, "paramSetting before mAuthCode = " + (mAuthCode != null ? "****" : null));
		if (mAuthCode == null) {
			mAuthCode = mApplication.getAuthCode();
		}
		Logger.logInfo(TAG, "paramSetting mAuthCode = " + (mAuthCode != null ? "****" : null));
        Logger.logInfo(TAG, "paramSetting before mTermId = " + mTermId);
		if (mTermId == null) {
            mTermId = mApplication.getTermId();
		}
        Logger.logInfo(TAG, "paramSetting mTermId = " + mTermId);
	}

	// 購入処理ログの送信
	protected void sendLogTask(String sendName, String authCode,
			String itemId, String nowTimeOverride,  // 任意 商品ID、現時間
            String phase, // 必須 処理フェイズNo
			String orderId, String status, // 任意(status受信ステータス、証明書STATUS)
            String isConsumed, // 任意 コンシューム結果 true/false
			String callbackCode) // 任意 WEB側へ返したコード
	{
		// All arguments go into one query string from PurchaseQueryBuilder, which a new
		// PurchaseLogTask carries; a fresh task object is made for every log entry.
		Logger.logError(TAG, "sendLogTask phase : " + phase);
        String purchaseQuery = PurchaseQueryBuilder.buildPurchaseQuery(sendName,
                authCode, itemId, nowTimeOverride, phase, orderId, status, isConsumed,
                callbackCode);
		PurchaseLogTask task = new PurchaseLogTask();
		task.execute(purchaseQuery);
	}

	//タップジョイでリワード完了時OFF処理
	public void offTapjoyShow(String callbackName) {
		// Clears the ad flag on every screen, but forwards the callback name only on the web view
		// screen.
		Logger.logDebug(TAG, "offTapjoyShow name = " + callbackName);
		isAdsShow = false;
		if (this instanceof SgpWebviewActivity) {
			((SgpWebviewActivity) this).execTapjoyCb(callbackName);
		}
	}

	/** User-Agentの取得 */
	protected String getUserAgent() {
		// Computed once per activity and reused afterwards.
		if (mUserAgent == null) {
			mUserAgent = SgpUtility.getUserAgent(this);
		}
		return mUserAgent;
	}

	/**
	 * Needs mApplication set, that is, initActivity or one of the lazy getters must have run.
	 */
	public VmManager getVM() {
		return mApplication.getVMManager();
	}

    /**
     * The flag is static, so the change applies to every screen; the star icon follows on the next
     * menu rebuild.
     */
    public void changeProgress() {
        boolean result = !SgpResource.isProgressShow;
        Logger.logDebug(TAG, "changeProgress result isShow " + result);
        SgpResource.isProgressShow = result;
    }

	/**
	 * paramをcrashlyticsに送信する
	 */
    public void setCrashlyticsParam(String key, String value) {
    	// Crashlytics Custom_key送信
    	try {
			// Empty keys or values are skipped, so the "" url that sendCrashlytics substitutes for
			// an empty url never updates that key. Library exceptions are only logged.
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
				Crashlytics.setString(key, value);
                Logger.logInfo(TAG, "setString key " + key + " value " + value);
			}
		} catch (Exception e) {
			Logger.logError(TAG, e.getMessage());
		}
    }

    /**
     * urlとUAをcrashlyticsに送信する
     */
    public void sendCrashlytics(String url, String uaString) {
    	// Does nothing unless Crashlytics is enabled. When the url starts with the gs URL, that
    	// prefix is cut, so gsUrl "base/" and url "base/top" send "top".
    	Logger.logInfo(TAG, "sendCrashlytics url " + url);
    	Logger.logInfo(TAG, "sendCrashlytics uaString " + uaString);
    	if (mApplication != null && mApplication.getCrashlytics()) {
            // 先頭のgsUrl部分を切る
        	if (!TextUtils.isEmpty(url)) {
                String gsUrl = getGsUrl();
                if (!TextUtils.isEmpty(gsUrl) && url.startsWith(gsUrl)) {
                    url = url.substring(gsUrl.length());
                }
        	}
        	else {
        		url = "";
        	}
            // urlをcustom keyとして送信
            setCrashlyticsParam("url", url);
            Logger.logInfo(TAG, "sendCrashlytics url " + url);
            // UAをcustom keyとして送信
    		if (!isSendWebVersion && !TextUtils.isEmpty(uaString)) {
    			// uaStringよりChromeの記載以降を切り出し<最初の空白まで>
    	        String key = "Chrome";
    	        // The version token runs from "Chrome" to the next space: a UA containing "...
    	        // Chrome/X.Y Mobile ..." sends "Chrome/X.Y". A UA that starts with "Chrome" gives
    	        // index 0 and is skipped because of the > 0 test.
    	        int chromeIndex = uaString.indexOf(key);
    	        if (chromeIndex > 0) {
    	        	String target = uaString.substring(chromeIndex,uaString.length());
    	        	String[] chromeVer = target.split(" ");
    	            if (chromeVer != null && chromeVer.length > 0) {
    	                setCrashlyticsParam("webView", chromeVer[0]);
    	            	// Set only after a value was sent, so a UA without "Chrome" is examined
    	            	// again on the next call.
    	            	isSendWebVersion = true;
    	                Logger.logInfo(TAG, "sendCrashlytics webView " + chromeVer[0]);
    	            }
    	        }
    		}
    	}
    }

    /**
     * Only the web view screen can deliver the result to the page; any other screen just logs it.
     */
    public void webAudienceCallBack(String placementId, boolean isSuccess) {
		if (this instanceof SgpWebviewActivity) {
			((SgpWebviewActivity) this).sendWebAudienceCB(placementId, isSuccess);
		} else {
	        Logger.logError(TAG, "webAudienceCallBack not SgpWebViewActivity");
        }
    }

    /* Facebook Audience */
    protected InterstitialAd mInterstitialAd;

    /**
     * Only the first placement id is used. While an ad is loading or showing, mInterstitialAd is
     * non-null, and any new request fails at once with a false callback. A null or empty array
     * reports "" as failed.
     */
    public void showFBAudience(String[] placementIds) {
    	Logger.logError(TAG, "showFBAudience");
        if ((placementIds != null) && (placementIds.length > 0)){
            String placementId = placementIds[0];
            if (mInterstitialAd == null) {
                mInterstitialAd = new InterstitialAd(this, placementId);
                Logger.logDebug(TAG, "new InterstitialAd " + placementId);

                if (mInterstitialAd != null) {
                    mInterstitialAd.setAdListener(mInterstitialAdListener);

                    Logger.logDebug(TAG, "to loadAd");
                    mInterstitialAd.loadAd();
                }
                else {
                    Logger.logDebug(TAG, "null mInterstitialAd");
                    webAudienceCallBack(placementId, false);
                }
            }
            else {
                Logger.logDebug(TAG, "overlap mInterstitialAd");
                webAudienceCallBack(placementId, false);
            }
        }
        else {
            Logger.logDebug(TAG, "unspecified PLACEMENT_ID");
            webAudienceCallBack("", false);
        }
    }

    /**
     * Ad lifecycle: a load shows the ad only if the app is in the foreground, and otherwise
     * reports failure and frees it. Display reports success, while dismissal or error frees the ad
     * so the next request can start. The displayed and dismissed callbacks cast mActivity, so ads
     * must run with an SgpWebviewActivity as mActivity.
     */
    InterstitialAdListener mInterstitialAdListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            ((SgpWebviewActivity) mActivity).startAds();
            Logger.logError(TAG, "FB onInterstitialDisplayed");
            String placementId = "";
            if (ad != null) {
                placementId = ad.getPlacementId();
            }
            webAudienceCallBack(placementId, true);
            // Interstitial ad displayed callback
            if (Logger.isDebugEnabled()) {
                toastShow("onInterstitialDisplayed");
            }

        }

        // Destroying and nulling the ad reopens the single slot for the next showFBAudience call,
        // and endAds is called after that.
        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Interstitial dismissed callback
            Logger.logError(TAG, "FB onInterstitialDismissed");
            if (mInterstitialAd != null) {
                mInterstitialAd.destroy();
                mInterstitialAd = null;
            }
            if (Logger.isDebugEnabled()) {
                toastShow("onInterstitialDismissed");
            }
            ((SgpWebviewActivity) mActivity).endAds();
        }

        // The failure is reported before the ad is freed, and the placement id falls back to ""
        // when no Ad object is passed.
        @Override
        public void onError(Ad ad, AdError adError) {
            // Ad error callback
            Logger.logError(TAG,
                    "FB onError " + adError.getErrorCode()
                    + " message " + adError.getErrorMessage());
            String placementId = "";
            if (ad != null) {
                placementId = ad.getPlacementId();
            }
            webAudienceCallBack(placementId, false);
            if (mInterstitialAd != null) {
                mInterstitialAd.destroy();
                mInterstitialAd = null;
            }
            if (Logger.isDebugEnabled()) {
                toastShow("Error: " + adError.getErrorMessage());
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Show the ad when it's done loading.
            Logger.logError(TAG, "FB onAdLoaded");
            // A load that finds the app in the background is treated as a failure, so no ad
            // appears over another app.
            if (mInterstitialAd != null) {
                if (mApplication.isActivityForeground()) {
                    mInterstitialAd.show();
                }
                else {
                    String placementId = "";
                    if (ad != null) {
                        placementId = ad.getPlacementId();
                    }
                    webAudienceCallBack(placementId, false);
                    mInterstitialAd.destroy();
                    mInterstitialAd = null;
                }
            }
            if (Logger.isDebugEnabled()){
                toastShow("onAdLoaded");
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            Logger.logError(TAG, "FB onAdClicked");
            if (Logger.isDebugEnabled()) {
                toastShow("onAdClicked");
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
            Logger.logError(TAG, "FB onLoggingImpression");
            if (Logger.isDebugEnabled()) {
                toastShow("onLoggingImpression");
            }
        }
    };

    public void toastShow(String text) {
        if (Logger.isDebugEnabled()) {
        }
    }

	public boolean getIsAdsShow() {
		return isAdsShow;
	}

    public boolean getNowPurchase() {
        return nowPurchase;
    }

    public boolean isActivityForeground() {
        return mApplication.isActivityForeground();
    }
}
