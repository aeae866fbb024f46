/*
 * Entry screen for launches from a push notification. An intent with a non-empty message extra
 * shows that text in a dialog titled with the APP_NAME resource; its button relaunches
 * SgpSplashActivity with StartByFCM set, after 100 ms. An intent without a message goes straight
 * to the splash screen. The first launch and later intents delivered to the existing instance both
 * pass through onNewIntent.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.solrodex.sgp.R;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.dialog.DialogHelper.ButtonClickListener;
import com.solrodex.sgp.log.Logger;

/**
 * Push通知から起動された際に最初に表示されるActivityクラス
 */
public class SgpMypageActivity extends Activity {
	final static String TAG = SgpMypageActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate reuses onNewIntent, so the first launch and later deliveries follow the same
		// branch.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.logDebug(TAG, "onNewIntent");
		String message = null;
		if (intent != null) {
			message = intent.getStringExtra("message");
		}
		// A null intent, a missing extra and an empty string all count as no message.
		if (TextUtils.isEmpty(message)) {
			Intent splashIntent = new Intent(getApplicationContext(), SgpSplashActivity.class);
			splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(splashIntent);

			finish();

		} else {
			viewMessage(message);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.logDebug(TAG, "onStop");
		// ウィンドウのフラグをクリア
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	private void viewMessage(final String message) {
		Logger.logDebug(TAG, "viewMessage message = " + message);

		SgpResource res = new SgpResource(this);

		setContentView(R.layout.sgp_top_layout_land_push_receive);

		ButtonClickListener btnclk = new ButtonClickListener() {
			@Override
			public void onClick(int which) {
				Logger.logDebug(TAG, "onClick");
				Handler handler = new Handler();
				handler.postDelayed(new MyPageHandler(), 100);
			}
		};
		// The listener ignores which, so any button reported to it starts the same delayed
		// relaunch.
		DialogHelper.showButtons(this, btnclk, message, res.getResourceString("APP_NAME"), null);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logWarning(TAG, "onDestroy");
		// 自身が表示するレイアウトを開放
		ViewUtil.releaseView(findViewById(R.id.sgpPushReceiveBase));
	}

	private class MyPageHandler implements Runnable {
		@Override
		public void run() {
			Logger.logDebug(TAG, "MyPageHandler run");
			Intent intent = new Intent(getApplicationContext(), SgpSplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// StartByFCM marks this splash launch as coming from the notification dialog; the
			// no-message branch above omits it.
			intent.putExtra("StartByFCM", true);
			startActivity(intent);
			finish();
		}
	}

}
