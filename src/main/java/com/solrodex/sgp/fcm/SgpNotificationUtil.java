/*
 * Builds and posts a tray notification for an FCM message text. Tapping it opens the activity
 * named by the FCM_PUSH_CLASS_NAME resource string, with the text in the "message" extra. After
 * posting, it starts SgpScreenStateService. Any exception along the way is logged and swallowed,
 * so in that case no notification appears.
 */
package com.solrodex.sgp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solrodex.sgp.AppResourceIds;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.common.SgpScreenStateService;
import com.solrodex.sgp.log.Logger;

/**
 * FCMの通知処理クラス
 *  トレイに表示する
 */
public class SgpNotificationUtil {

    private static final String TAG = SgpNotificationUtil.class.getSimpleName();

	public static void generateNotification(Context context, String message) {
        Logger.logDebug(TAG, "generateNotification message = " + message);
        try {
    		// The pending intent uses request code 0 with FLAG_UPDATE_CURRENT, so a matching
    		// existing PendingIntent is reused and its extras are replaced with the newest
    		// message.
    		SgpResource resource = new SgpResource(context);

    		// PUSH表示クラスへのインテント
        	PendingIntent intent = PendingIntent.getActivity(
                    context, 
                    0, 
                    makeIntent( 
                    		context, 
                    		resource.getResourceString("FCM_PUSH_CLASS_NAME"), 
                    		message ), 
                    PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		// タイトル取得
            String title = resource.getResourceString("APP_NAME"); // タイトル名 = アプリ名

        	// リソースID取得
            int icon = resource.getResourceId("s_icon", "drawable"); // 通知アイコン
            // Zero means the resource was not found. The icon falls back from the "s_icon"
            // drawable to the app icon, then to the system info icon.
            if( icon == 0 ) {
                icon = resource.getIcon(context);
            }
            if( icon == 0) {
                icon = android.R.drawable.ic_dialog_info;
            }

            //通知を構築
            NotificationCompat.Builder notifyCompat = new NotificationCompat.Builder(context);
            notifyCompat.setSmallIcon(icon);

            String base64Icon = resource.getResourceString( "DRAWABLE_PUSH_TAP_ICON");
            // A large icon is set only when this string is non-empty and resolves to a drawable.
            // The cast assumes a BitmapDrawable; any other type throws ClassCastException, which
            // the catch below logs, and then nothing is posted.
            if (!TextUtils.isEmpty(base64Icon)) {
                Drawable drawableIcon = resource.getResourceDrawable(base64Icon);
                if (drawableIcon != null) {
                    notifyCompat.setLargeIcon(((BitmapDrawable)drawableIcon).getBitmap());
                }
            }
            
            notifyCompat.setContentTitle(title);
            notifyCompat.setSubText(message); //サブテキスト
            notifyCompat.setContentText(message); //詳細メッセージ
            notifyCompat.setContentIntent(intent);  //インテント登録
            notifyCompat.setAutoCancel(true);    //通知をタップしたら通知の表示をキャンセルする
            notifyCompat.setWhen(System.currentTimeMillis());

            //通知を発行する
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android O on, a notification needs a channel ID, so the default push channel ID
            // string is attached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifyCompat.setChannelId(context.getString(AppResourceIds.StringIds.DEFAULT_PUSH_CHANNEL_ID));
            }

            // The icon resource ID doubles as the notification ID, so a new message with the same
            // icon replaces the previous notification instead of stacking.
            nm.notify(icon, notifyCompat.build());
            // 通知中は画面状態を監視し、画面ON でメッセージ画面、ロック解除で TOP 画面を開く
            context.startService(new Intent(context, SgpScreenStateService.class));

        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }

	}
	
    //通知タップ時に起動するインテントを生成する
	private static Intent makeIntent( Context context, String fcmClassName, String message ) {
        Logger.logDebug(TAG, "makeIntent = " + fcmClassName + " message = " + message);
    	// タップされたことを通知するインテントを生成します
        Intent intent = new Intent();
        intent.setClassName(context, fcmClassName);
        // With CLEAR_TOP and SINGLE_TOP, a target activity already on top receives the intent in
        // onNewIntent instead of a new instance being created.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("message", message);
        return intent;
	}
}
