/*
 * Runs the launch sequence. It first fetches the device user through DeviceUserApi and stores it
 * on the application. On Marshmallow or later it then makes sure WRITE_EXTERNAL_STORAGE is granted
 * before continueSplash runs. continueSplash creates the notification channel and registers for
 * push when an APPID resource exists. One second later SplashHandler starts either the opening
 * movie or SgpTopActivity and finishes this screen. A denied permission shows a dialog that either
 * closes the app or opens the system settings page, and the permission is checked again on return
 * in onActivityResult.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.solrodex.sgp.DeviceUserApi;
import com.solrodex.sgp.DeviceUserInfo;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.dialog.DialogHelper.ButtonClickListener;
import com.solrodex.sgp.dialog.PermissionDescriptionFragment;
import com.solrodex.sgp.fcm.SgpFCMRegister;
import com.solrodex.sgp.log.Logger;

/**
 * SGPモジュールアプリの起動時に最初に読み込まれるActivityクラス
 */
public class SgpSplashActivity extends FragmentActivity {
	/**
	 * アプリの許諾に関するリクエストコード（パーミッションアクセス）
	 */
	private static final int PER_REQUEST_CODE_SPLASH = 1;

	/**
	 * Request code for the app details settings screen, matched in onActivityResult.
	 */
	private static final int PER_REQUEST_CODE_SETTING = 2;

	/**
	 * ログ出力用タグ文字列
	 */
	static String TAG = SgpSplashActivity.class.getSimpleName();

	/**
	 * パーミッション説明ダイアログ
	 */
	private PermissionDescriptionFragment mSgpPermissionDialogFragment;

	/**
	 * パーミッション要求ダイアログを操作できる状態かどうか
	 */
	private boolean canTapPermissionDialog = false;

	private SgpResource mRes;
	private SgpApplication mApp = null;
	private Activity mAct = null;

	/**
	 * Callback for the device-user fetch. Its onFinish is the only route from onCreate on to the
	 * permission check and continueSplash.
	 */
	private DeviceUserApi.DeviceUserCallback mDeviceUserListener = new DeviceUserApi.DeviceUserCallback() {
		@Override
		public void onFinish(DeviceUserInfo devuserinfo) {
			Logger.logDebug(TAG, "deviceuser/get onFinish = " + devuserinfo.toString());

			mApp.setDeviceUser(devuserinfo);

			// Runtime permissions exist only from Marshmallow, so older devices go straight to
			// continueSplash.
			if (AppInfo.isMarshmallowOrLater()) {
				if (isStoragePermissionGranted()) {
					continueSplash();
				} else {
					requestStoragePermission();
				}
			} else {
				continueSplash();
			}
		}

		@Override
		public void onError(int response) {
			Logger.logDebug(TAG, "deviceuser/get onError = " + response);
			ButtonClickListener btnclk = new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					finish();
				}
			};
			// mAct is set in onCreate before the fetch starts, so it is non-null here.
			DialogHelper.showMessageWithListener(mAct, btnclk, getString(R.string.SGP_MSG_ERR_DEVICEUSER_GET));
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logInfo(TAG, "onCreate");
		setContentView(R.layout.sgp_splash_layout_land);
		mApp = (SgpApplication) getApplication();

		mAct = SgpSplashActivity.this;

		try {
			// The stored device user is passed back into the fetch. Any exception thrown while
			// starting it shows the unsupported message, whose button finishes the activity.
			DeviceUserInfo deviceInfo = mApp.getDeviceUser();

			DeviceUserApi api = new DeviceUserApi(mApp);
			api.getDeviceUser(mDeviceUserListener, deviceInfo);
		} catch (Exception ex) {
			ButtonClickListener btnclk = new ButtonClickListener() {
				@Override
				public void onClick(int which) {
					finish();
				}
			};
			DialogHelper.showMessageWithListener(mAct, btnclk, getString(R.string.SGP_MSG_ERR_UNSUPPORTED));
		}
	}

	/**
	 * スプラッシュ画面後の処理を継続する際に呼び出されるメソッド。
	 * <p>パーミッション確認が必要な端末では、許諾が確認された後に呼び出される。
	 * パーミッション要求とレスポンス処理はそれぞれ{@link #requestStoragePermission()}と{@link #onRequestPermissionsResult(int, String[], int[])}参照。
	 * </p>
	 */
	public void continueSplash() {
		Logger.logWarning(TAG, "continueSplash");
		// Creating a channel with an existing id does not add a second channel, so this runs on
		// every launch.
		createChannelIfNeeded();

		// APPIDが指定されている場合のみプッシュ通知登録処理
		if (null == mRes) {
			mRes = new SgpResource(this);
		}
		// pushRegist reads GCM_SENDER_ID only when APPID is non-empty. Any failure there is logged
		// and does not stop the splash.
		if (!TextUtils.isEmpty(mRes.getResourceString("APPID"))) {
			pushRegist();
		}

		// 1秒後にSplash処理を開始する
		final int SPLASH_DELAY_TIME = 1000;
		Handler hn = new Handler();
		// The next screen is chosen one second later in SplashHandler, not here.
		hn.postDelayed(new SplashHandler(), SPLASH_DELAY_TIME);
	}

	/**
	 * Android O 以降の場合、通知チャンネルを作成する。
	 */
	private void createChannelIfNeeded() {
		if (AppInfo.isOreoOrLater()) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(
					getString(R.string.DEFAULT_PUSH_CHANNEL_ID),
					getString(R.string.DEFAULT_PUSH_CHANNEL_NAME),
					NotificationManager.IMPORTANCE_HIGH
			);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * プッシュ通知の登録を実行する。
	 *
	 * @リソースから取得したSENDER IDを元にプッシュ通知の登録処理を
	 * 行います。
	 */
	private void pushRegist() {
		Logger.logDebug(TAG, "pushRegist start");
		try {
			String senderId = mRes.getResourceString("GCM_SENDER_ID");

			SgpFCMRegister register = new SgpFCMRegister(this);
			register.register(senderId);
		} catch (Exception ex) {
			Logger.logError(TAG, ex.getMessage());
		}
	}

	/**
	 * WRITE_EXTERNAL_STORAGE のパーミッション許諾を確認する。
	 *
	 * @return boolean 端末がパーミッションを許可している場合はtrue 、そうでない場合はfalse
	 */
	private boolean isStoragePermissionGranted() {
		// checkSelfPermission needs API 23, and every caller checks isMarshmallowOrLater first.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	/**
	 * ストレージへのアクセス許諾を要求する。
	 *
	 * @パーミッション要求。結果に関しては onRequestPermissionsResult メソッドで返ってくる。
	 */
	private void requestStoragePermission() {
		// When isCndefBuild is true, the system prompt is requested at once. Otherwise the
		// description fragment, given the same request code, is shown after a delay.
		if (AppInfo.getInstance(this).isCndefBuild()) {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PER_REQUEST_CODE_SPLASH);
		} else {
			mSgpPermissionDialogFragment = new PermissionDescriptionFragment(this, PER_REQUEST_CODE_SPLASH);
			mSgpPermissionDialogFragment.showAfterDelay();
		}
	}

	/**
	 * ストレージへのアクセス許諾が得られなかった場合に、再起動または設定画面からの
	 * パーミッション許諾を促すダイアログを表示させる。
	 *
	 */
	private void permissionFailAction() {
		// The rationale check separates a plain denial, where asking again is still possible, from
		// one the system will no longer prompt for.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Storage Permission was Denied. Just Restart App
			showRestartDialog();
		} else {
			// Storage Permission was denied "Never Ask Again" Option. So, Open Dialog For AppStorePermission
			showOpenSettingDialog();
		}
	}

	private void showRestartDialog() {
		// 再起動を促すダイアログを表示
		ButtonClickListener btnclk = new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				if (mSgpPermissionDialogFragment != null) {
					mSgpPermissionDialogFragment.dismiss();
				}
				finish();
			}
		};
		DialogHelper.showMessageWithListener(this, btnclk, getString(R.string.OPEN_SETTING_DESCRIPTION_1));
	}

	private void showOpenSettingDialog() {
		// 設定画面へ誘導するダイアログを表示。
		final String[] buttons = { getString(R.string.SGP_OPEN_SETTING_BUTTON_2), getString(R.string.SGP_CLOSE_APP_2) };

		ButtonClickListener btnclk = new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				// Only the positive button opens settings. Any other which value, including the
				// close button, dismisses the fragment and finishes.
				if (which == AlertDialog.BUTTON_POSITIVE) {
					String packageResourcePath = "package:" + getPackageName();
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageResourcePath));
					// Settings is started for a result, so returning from it rechecks the
					// permission in onActivityResult.
					startActivityForResult(intent, PER_REQUEST_CODE_SETTING);
					if (mSgpPermissionDialogFragment != null) {
						mSgpPermissionDialogFragment.dismiss();
					}
				} else {
					// 自身を終了させる
					if (mSgpPermissionDialogFragment != null) {
						mSgpPermissionDialogFragment.dismiss();
					}
					finish();

					return;
				}
			}
		};
		DialogHelper.showButtons(this, btnclk, getString(R.string.OPEN_SETTING_DESCRIPTION_2), null, buttons);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logWarning(TAG, "onDestroy");
		// 自身が表示するレイアウトを開放
		ViewUtil.releaseView(findViewById(R.id.sgpSplashBase));
	}

	@SuppressWarnings("unused")
	public boolean getCanTapPermissionDialog() {
		return canTapPermissionDialog;
	}

	public void setCanTapPermissionDialog(boolean canTapPermissionDialog) {
		this.canTapPermissionDialog = canTapPermissionDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings request is handled. If the permission is still denied,
		// requestStoragePermission runs again and repeats the prompt cycle.
		switch (requestCode) {
			case PER_REQUEST_CODE_SETTING:
				// 設定画面から戻ってきた時の処理
				// 許可されたか確認し、許可されていたらスプラッシュ画面処理を継続する
				if (AppInfo.isMarshmallowOrLater()) {
					if (isStoragePermissionGranted()) {
						continueSplash();
					} else {
						requestStoragePermission();
					}
				}
				break;
		}
	}

	/**
	 * パーミッションNG時にユーザーからのActivityDestroyを抑止するために、OSのバックボタンアクションを動作させないようにする。
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * ユーザーからのパーミッション許諾を受け、許可された場合はスプラッシュ画面後の
	 * 処理を継続し、そうでない場合は再起動または設定画面への遷移を促すダイアログを表示す
	 * る。
	 */
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean checkResult = false;
		// An empty grantResults array, which the system can deliver when the request is
		// interrupted, is treated as a denial.
		int length = grantResults.length;

		switch (requestCode) {
			case PER_REQUEST_CODE_SPLASH:
				if (length > 0) {
					// ストレージアクセス許諾確認
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							checkResult = false;
							break;
						} else {
							checkResult = true;
						}
					}
					// checkResult ends true only if every entry is granted. For example, [GRANTED,
					// GRANTED] gives true, while [GRANTED, DENIED] stops at the second entry with
					// false.
					Logger.logDebug(TAG, "checkResult = " + checkResult);
					if (checkResult) {
						// 許可された場合
						continueSplash();
						if (mSgpPermissionDialogFragment != null) {
							// Calls the fragment's onDismiss with its own dialog rather than
							// dismiss, after continueSplash has already posted SplashHandler.
							mSgpPermissionDialogFragment.onDismiss(mSgpPermissionDialogFragment.getDialog());
						}
					} else {
						permissionFailAction();
					}
				} else {
					// なんの許諾もおりていない場合
					permissionFailAction();
				}
				break;
			// Other request codes skip straight to the flag update below.
			default:
				break;
		}

		// 処理後はパーミッション要求ダイアログを操作できる状態にしておく
		setCanTapPermissionDialog(true);
	}

	private class SplashHandler implements Runnable {
		@Override
		public void run() {
			Logger.logDebug(TAG, "SplashHandler run");
			Intent intent;

			SgpApplication app = (SgpApplication) getApplication();
			if (mRes == null) {
				mRes = new SgpResource(app);
			}
			String myPath = mRes.getResourceString("OPENING_MOVIE");

			// The opening movie plays only when canCreateNewId returns true and OPENING_MOVIE is
			// non-empty. SgpMovieActivity is started here without FORTOP or request_code, so it
			// later starts SgpTopActivity itself.
			if (app.canCreateNewId() == true) {
				if (!TextUtils.isEmpty(myPath)) {
					// 最初にオープニング動画を再生
					intent = new Intent(SgpSplashActivity.this, SgpMovieActivity.class);
				} else {
					intent = new Intent(SgpSplashActivity.this, SgpTopActivity.class);
				}

			} else {
				intent = new Intent(SgpSplashActivity.this, SgpTopActivity.class);
				Logger.logDebug(TAG, "to SgpTopActivity start");
			}
			// NEW_TASK with CLEAR_TOP removes any activities above an existing instance of the
			// target in its task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			// 自身のActivityは破棄する
			finish();
		}
	}
}
