/*
 * Turns JavaScript confirm() and alert() calls from the game page into native actions, and logs
 * the page's console output. onJsConfirm answers the "get_sound" query from the bridge's sound
 * setting and shows a native OK/Cancel dialog for any other text. onJsAlert matches the alert text
 * against fixed command names or prefixes and forwards each one to the JsBridge or to the hosting
 * activity. Its finally block confirms the alert on every path, so the page's alert() call
 * returns.
 */
package com.solrodex.sgp.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;

class SgpChromeClient extends WebChromeClient {

    static final String TAG = (SgpChromeClient.class).getSimpleName();

    private final SgpWebviewActivity activity;
    /**
     * Receives the sound, media, clipboard and analytics commands; onJsConfirm treats a null
     * bridge as sound off.
     */
    private JsBridge listener = null;

    public SgpChromeClient(SgpWebviewActivity activity, JsBridge jsBridge) {
        super();
        this.activity = activity;
        listener = jsBridge;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // JS Confirm
        // ----------------------------------------------------------------------------------
        // get_sound	: 効果音設定の値を confirm / cancel で返す
        // それ以外		: ダイアログで確認する
        // ----------------------------------------------------------------------------------
        boolean isConfirm = false;
        // 応答処理に入る前に失敗した場合のみ cancel する
        boolean isHandled = false;
        try {
            if (message.compareTo("get_sound") == 0) {
                if(listener != null) {
                    // A true sound setting confirms, so the page's confirm() returns true; false
                    // or a null bridge cancels, so it returns false.
                    isConfirm = listener.getSound();
                }
                // Set before the result is resolved, so the finally block never cancels a result
                // that was already confirmed or cancelled.
                isHandled = true;
                if (isConfirm) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            } else {
                // The dialog's OK and Cancel buttons own the result from here on, so the finally
                // block leaves it alone.
                isHandled = true;
                // ダイアログを表示する
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        }).create().show();
            }

        } finally {
            // Reached only when an exception is thrown before isHandled is set, for example by the
            // comparison on a null message; the result is cancelled and the exception still
            // propagates.
            if (!isHandled) {
                result.cancel();
            }
        }
        // 戻り値の指定が必要
        return true;
    }

    /**
     * Returning true means the app handles the alert, so WebView shows no dialog of its own.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        if (message != null) {
            // indexOf != 0 means the text does not start with "heartbeat", so periodic heartbeat
            // pings stay out of the log and the debug view.
            if (message.indexOf("heartbeat") != 0) { // heartbeat以外はログに出す
                Logger.logDebug(TAG, "onJsAlert message " + message);
                if (SgpResource.isProgressShow) {
                    if (activity != null && activity.mWebScriptDebugView != null) {
                        activity.mWebScriptDebugView.setText(message);
                        activity.mWebScriptDebugView.invalidate();
                    }
                }
            }
        }

        // compareTo == 0 needs an exact match, while indexOf == 0 and startsWith accept any text
        // after the prefix, so "get_purchaseList", "execPurchase" and "goToTop" also match longer
        // messages; text that matches no branch is only logged.
        try {
            if (message.compareTo("regist_account") == 0) {
                // アカウント登録
                listener.registAccount();

            } else if (message.compareTo("change_account") == 0) {
                // アカウント変更
                listener.changeAccount();

            } else if (message.compareTo("start_billing") == 0) {
                // 何もしない
            } else if (message.compareTo("sound_on") == 0) {

                listener.setSound(true);

            } else if (message.compareTo("sound_off") == 0) {

                listener.setSound(false);

            } else if (message.indexOf("play_bgm:") == 0) {
                // BGM再生
                String param = message.substring("play_bgm:".length());
                // For example, "play_bgm:title" passes "title"; the parameter is everything after
                // the colon and may be empty.
                listener.playBgm(param);

            } else if (message.compareTo("stop_bgm") == 0) {
                // BGM停止
                listener.stopBgm();
            } else if (message.indexOf("play_se:") == 0) {
                // SE再生
                String param = message.substring("play_se:".length());
                listener.playSe(param);

            } else if (message.compareTo("stop_se") == 0) {
                // SE停止
                listener.stopSe();

            } else if (message.indexOf("to_clipboard:") == 0) {

                String param = message.substring("to_clipboard:".length());
                listener.copyToClipboard(param);

            } else if (message.compareTo("view_offer_wall") == 0) {
                // 何もしない

            } else if (message.compareTo("restart") == 0) {

                activity.restartPlay();

            } else if (message.indexOf("play_movie:") == 0) {

                String param = message.substring("play_movie:".length());
                listener.openMovie(param);

            } else if (message.compareTo("clear_history") == 0) {

                ((SgpWebView)view).clearHistory();

            } else if (message.compareTo("enable_backbutton") == 0) {
                // 何もしない

            } else if (message.indexOf("get_purchaseList") == 0) {
                Logger.logDebug(TAG, "JS_GET_PURCHASE_LIST");
                // The view is passed so the activity can deliver the purchase list back into this
                // page.
                activity.getPurchaseListCallBack((SgpWebView) view);

            } else if (message.indexOf("execPurchase") == 0) {
                Logger.logDebug(TAG, "JS_EXEC_PURCHASE");
                // Skips the name plus one separator character, so "execPurchase:item1" gives
                // "item1"; the message needs at least one character after the name, or substring
                // throws.
                String param = message.substring("execPurchase".length() + 1);
                Logger.logDebug(TAG, "execPurchase message = " + message + " param = " + param);
                activity.toExecPurchaseCallBack(param);
                Logger.logDebug(TAG, "toExecPurchaseCallBack param = " + param);

            } else if (message.indexOf("goToTop") == 0) {
                // ＴＯＰ遷移
                activity.toTopActivity((SgpWebView)view);
                Logger.logDebug(TAG, "goToTop");
                // Background music is stopped after the move to the top screen has been requested.
                listener.stopBgm();
            } else if (message.compareTo("tutorial_clear") == 0) {
                Logger.logInfo(TAG, "JS_SEND_TUTORIAL_END_EVENT");

                // The Facebook event is sent before the Adjust one.
                listener.sendFacebookTutorialEndEvent();
                listener.sendAdjustTutorialClearEvent();

            } else if (message.startsWith("SGP")) {

                String sgpEventName = message.substring("SGP".length() + 1);
                Logger.logDebug(TAG, "SGP sgpEventName = " + sgpEventName);

                if(sgpEventName.startsWith("tapjoy")) {

                    String event = sgpEventName.substring("tapjoy".length() + 1);
                    Logger.logDebug(TAG, "Tapjoy showOfferWall param = " + event);
                    activity.showOfferWall(event);

                } else if (sgpEventName.indexOf("game_status:") == 0) {
                    // JS_SDK_LOG
                    String param = sgpEventName.substring("game_status:".length());
                    Logger.logDebug(TAG, "FacebookCustomEvent JS_SDK_LOG param = " + param);
                    listener.sendFacebookLevelEvent(param);

                } else if (sgpEventName.startsWith("fan")) {
                    // "fan:a:b" gives "a:b", which splits into {"a", "b"}; limit 0 drops trailing
                    // empty strings.
                    String param = sgpEventName.substring("fan".length() + 1);
                    activity.showFBAudience(param.split(":", 0));

                } else if (sgpEventName.startsWith("adjust:")) {
                    String param = sgpEventName.substring("adjust:".length());
                    // For example, "SGP:adjust:abc" reaches this line as "adjust:abc" and sends
                    // "abc".
                    listener.sendAdjustCustomEvent(param);

                } else if (sgpEventName.startsWith("adm_setup:")) {
                    String param = sgpEventName.substring("adm_setup:".length());
                    // The three ad commands each hand the text after their prefix to the bridge:
                    // adm_setup loads, adm_valid prepares and adm_show shows.
                    listener.loadVideoAd(param);
                } else if (sgpEventName.startsWith("adm_valid:")) {
                    String param = sgpEventName.substring("adm_valid:".length());
                    listener.prepareVideoAd(param);
                } else if (sgpEventName.startsWith("adm_show:")) {
                    String param = sgpEventName.substring("adm_show:".length());
                    listener.showVideoAd(param);
                }
            } else if (message.indexOf("heartbeat") == 0) {
                // For example, "heartbeat:30" gives "30" and an interval of 30.
                String param = message.substring("heartbeat".length()+1);
                // Stays -1 when the text is not a number, so the check below skips non-numeric
                // values as well as zero and negative ones.
                int interval = -1;
                try {
                    interval = Integer.parseInt(param);
                } catch (NumberFormatException nfe) {
                    // なにもしない
                }
                if (interval > 0) {
                    activity.heartBeat(interval);
                    if (SgpBaseActivity.isMenuShowheartCounter) {
                        // Shows the raw interval text as a toast while the heartbeat counter menu
                        // flag is on.
                        Toast.makeText(activity, param, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Logger.logDebug(TAG, "message = " + message);
            }
        } finally {
            // Confirms on every path, including when a handler throws, so the page's alert()
            // returns; any exception still propagates afterwards.
            result.confirm();
        }
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Each console message is logged at info level; the level-matched copy below is written
        // only when debug logging is enabled.
        Logger.logInfo(TAG, "onConsoleMessage message = " + consoleMessage.message());

        if (Logger.isDebugEnabled() && consoleMessage.message() != null) {
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Logger.logError(TAG, "message = " + consoleMessage.message());
            } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                Logger.logWarning(TAG, "message = " + consoleMessage.message());
            } else {
                Logger.logDebug(TAG, "message = " + consoleMessage.message());
            }
        }
        // false leaves the default console handling in WebView in place.
        return false;
    }

}
