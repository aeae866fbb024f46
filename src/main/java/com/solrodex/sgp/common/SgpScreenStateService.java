/*
 * Service that, while running, listens for screen-on and user-present broadcasts through a
 * receiver registered in onCreate. Each screen-on starts SgpMypageActivity in a new task. A
 * user-present broadcast unregisters the receiver, stops this service, clears the "pref" shared
 * preferences, cancels the app's notifications and starts SgpTopActivity. Every step sits in its
 * own try, so one failure does not skip the rest.
 */
package com.solrodex.sgp.common;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.log.Logger;

/**
 * 画面状態の変化を監視するサービス
 */

public class SgpScreenStateService extends Service {
	static final String TAG = SgpScreenStateService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent arg) {
		// The service is started, not bound; returning null refuses any bind request.
		return null;
	}

	public SgpScreenStateService() {

	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			// Registered once, when the service is created; exceptions are discarded.
			registerReceiver(screenReceiver, filter);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		try {
			// The receiver may already have unregistered itself on user-present; the exception
			// that follows is swallowed.
			unregisterReceiver(screenReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logDebug(TAG, "onReceive");
			try {
				String action = intent.getAction();
				Logger.logDebug(TAG, "action = " + action);
				if(action.equals(Intent.ACTION_SCREEN_ON)){
					try {
						Intent i = new Intent(context, SgpMypageActivity.class);
						// NEW_TASK is needed to start an activity from a non-activity context;
						// CLEAR_TOP reuses an instance already in the task by closing the
						// activities above it.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Logger.logDebug(TAG, "to SgpMypageActivity");
						context.startActivity(i);
					}
					catch(Exception e){
					}
				} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
					try {
						unregisterReceiver(screenReceiver);
					} catch (Exception e) {
					}
					try {
						stopService(new Intent(context, SgpScreenStateService.class));
					} catch (Exception e) {
					}
					try {
						getSharedPreferences("pref", MODE_PRIVATE).edit().clear().apply();
					} catch (Exception e) {
					}
					try {
						NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
						notificationManager.cancelAll();
					} catch (Exception e) {
					}
					try {
						Intent i = new Intent(context, SgpTopActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Logger.logDebug(TAG, "to startActivity");
						context.startActivity(i);
					} catch(Exception e) {
					}
				}
			} catch(Exception e) {
			}
		}
	};
}
