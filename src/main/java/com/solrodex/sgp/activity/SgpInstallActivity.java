/*
 * Reports an install launch to the application's ad manager, passing this activity and the
 * launching intent, then finishes itself through a handler post about 10 ms later.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.log.Logger;

/**
 * インストール起動用中継クラス
 * <p>インストール計測を行うための中継クラスです。
 * 計測後、即座に自身を終了します。</p>
 */
public class SgpInstallActivity extends Activity {
	static String TAG = SgpInstallActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug(TAG, "onCreate");

		SgpApplication app = (SgpApplication) getApplication();
		if (app != null) {
			if (app.getAdManager() != null) {
				app.getAdManager().onInstalled(this, getIntent());
				Logger.logDebug(TAG, "application.getAdManager installed");
			}
			Handler handler = new Handler();
			// The finish is posted only inside the null check, so when getApplication returns null
			// the activity stays open.
			handler.postDelayed(new FinishHandler(), 10);

		}
	}

	private class FinishHandler implements Runnable {
		@Override
		public void run() {
			try {
				Logger.logDebug(TAG, "finish");
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
