/*
 * Hosts game pages for an SgpWebviewActivity. attach must run first: it configures settings, reads
 * wake keywords, creates the JsBridge and installs the view and chrome clients. Loads go through
 * loadUrlWithHeaders, which adds headers, runs billing recovery for "mypage" URLs, or shows the
 * activity's reload dialog when offline. A reload watchdog works as follows: startReloadCheck sets
 * a deadline 2 s ahead, and a background task polls it every 100 ms. stopReloadCheck clears the
 * deadline. If the deadline passes while still set, a retry/cancel dialog appears. updateWakeLock
 * holds or releases the wake lock by URL keyword.
 */
package com.solrodex.sgp.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solrodex.sgp.AppResourceIds;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.HttpConnections;

import java.util.Calendar;
import java.util.Map;

public class SgpWebView extends WebView {

    static final String TAG = SgpWebView.class.getSimpleName();

    /**
     * Grace period added to "now" when a load starts; a load not finished within it brings up the
     * reload prompt.
     */
    private final int startDelayMs = 2000;
    
    private SgpWebviewActivity activity = null;
    public  JsBridge jsBridge = null;
    private LinearLayout progressView;
    private String[] wakeKeywords = null;
    private Context appContext = null;
    private  AlertDialog reloadDialog = null;
    //UIスレッドで取得した開始時刻
    private volatile long uiStartTime;
    private WaitStartTimeTask startTimeTask = null;

    /**
     * The deadline in epoch milliseconds, where 0 means no check is pending. All reads and writes
     * go through the synchronized helpers below.
     */
    private long startTimeMs = 0;
    
    public SgpWebView(Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    public SgpWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();
    }

    public SgpWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        appContext = context.getApplicationContext();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void attach(SgpWebviewActivity activity) {
        // Only the first activity is kept; later calls reuse it but redo settings, keywords and
        // clients.
        if (this.activity == null) {
            this.activity = activity;
        }
        
        configureWebSettings();

        // スリープを抑止するURLのキーワード (設定値 WAKE_KEYWORDS、カンマ区切り)
        String keywords = this.activity.getResource().getResourceString("WAKE_KEYWORDS");
        // For example "battle,quest" gives ["battle","quest"]. Parts are not trimmed, so "battle,
        // quest" needs " quest" with its space. A missing or empty value gives null, so every page
        // releases the wake lock.
        wakeKeywords = TextUtils.isEmpty(keywords) ? null : keywords.split(",");

        if (this.jsBridge == null) {
            this.jsBridge = new JsBridge(this.activity);
        }
        
        setWebViewClient(new SgpViewClient(this.activity));
        setWebChromeClient(new SgpChromeClient(this.activity, jsBridge));

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SgpWebView.this.activity.openOptionsMenu();
                // Returning false lets the WebView go on with its default long-press handling
                // after the menu opens.
                return false;
            }
        });
    }
    
    @Override
    public void onResume() {
        // Besides the base resume, timers are resumed; this call is process-wide and affects every
        // WebView.
        super.onResume();
        Logger.logInfo(TAG, "onResume");
        // WebViewインスタンス全てのタイマーを起動
        resumeTimers();
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {

        Logger.logDebug(TAG, "webViewSeting");

        //スクロール関係の設定
        setVerticalScrollbarOverlay(true);

        //WebViewでプラグインを有効にする
        getSettings().setPluginState(WebSettings.PluginState.ON);

        //WebViewでJavascriptを有効にする
        getSettings().setJavaScriptEnabled(true);

        //DOMストレージ（Web Storage）を有効　にする
        getSettings().setDomStorageEnabled(true);

        //リリース版以外ではWebViewのデバッグを有効にする
        if(!activity.getResource().isRelease() && AppInfo.isKitKatOrLater()) {
            Logger.logError(TAG, "setWebContentsDebuggingEnabled");
            // This setting is static and turns on debugging for every WebView in the process.
            setWebContentsDebuggingEnabled(true);
        }

        //データベースの保存先を設定する
        if(!AppInfo.isJellyBeanMr2OrLater()) {
            // Only before Android 4.3 is an explicit Web Storage database path set, in the app's
            // private "localstorage" directory.
            String databasePath = activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
            Logger.logDebug(TAG, "webViewSeting databasePath = " + databasePath);
            getSettings().setDatabasePath(databasePath);
        }
        if (AppInfo.isLollipopOrLater()) {
            // From Lollipop on, HTTPS pages may load HTTP resources, and this view accepts
            // third-party cookies.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        //JavaScriptによるウィンドウ操作を無効にする
        getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        //ウインドウの複数ウィンドウサポートを無効にする。
        getSettings().setSupportMultipleWindows(false);
    }
    
    /**
     *ローディング中表示のViewの表示/非表示設定
     *
     * @param c 表示する：true
     *          非表示する：false
     */
    public void setProgressVisible(boolean isVisible) {
        if (progressView == null) {
            // Looked up lazily from the activity layout; if the view is missing, the field stays
            // null and the lookup repeats on the next call.
            progressView = (LinearLayout) activity.findViewById(AppResourceIds.ViewIds.sgpWebviewProgress);
        }

        if (isVisible) {
            // Visibility is changed only when it differs from the requested state, so repeated
            // calls do nothing.
            if (progressView != null && progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
                progressView.postInvalidate();
            }
        } else {
            if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                progressView.setVisibility(View.GONE);
                progressView.postInvalidate();
            }
        }
    }
    
    /**
     * WebViewにURLをロードする
     * Proguard対象
     * @param url
     * @see #loadUrlWithHeaders(String, boolean)
     */
    public void loadPage(String url) {
        loadUrlWithHeaders(url, false);
    }

    /**
     * 内部的にWebViewにURLをロードする。loadPage()を使用すること。
     * デバッグ向けにURLがわかるようにログを追加する。
     * @param url
     * @param isRecovery
     */
    private void loadUrlWithHeaders(String url, boolean isRecovery) {
        Logger.logDebug(TAG, "loadUrlWithExtraHeaders isRecovery = " + isRecovery);
        // When offline, nothing is loaded and the activity's reload dialog is shown instead.
        if (NetworkUtils.isConnected(appContext)) {
            Map<String, String> extraHeaders = HttpConnections.buildHeaders(activity);
            if (isRecovery) {
            	// On the recovery path the URL is not loaded here; billing recovery runs instead.
            	activity.recoveryBilling();
            } else if(activity.getVM().isVmServer()) {
                Logger.logDebug(TAG, "loadUrlWithExtraHeaders SERVER_DEBUG url = " + url);
                String gsUrl = activity.getGsUrl();
                Logger.logDebug(TAG, "gsUrl = " + gsUrl);
                loadUrl(url, extraHeaders);
            } else {
                loadUrl(url, extraHeaders);
            }
        } else {
            Logger.logDebug(TAG, "mActivity.showReloadDialog");
            activity.showReloadDialog();
        }
    }

    /**
     * URLを切り替える前のリカバリ関係の処理
     * Proguard対象
     * @param url
     */
    public void checkRecoveryUrl(String url) {
        //リカバリのチェックが必要か
        boolean isRecovery = false;
        if (url.indexOf("data:") != 0) {
            if (url.indexOf("mypage") > 0) {
                Logger.logInfo(TAG, "url.indexOf(mypage) isRecovery true");
                isRecovery = true;
            }
            Logger.logDebug(TAG, "isRecovery = " + isRecovery);
            if (isRecovery) {
                loadUrlWithHeaders(url, isRecovery);
            }
        }
    }

    /**
     * ゲームのトップ画面へ遷移する
     */
    @Override
    public void goBack() {
        // Instead of moving back in page history, this returns to SgpTopActivity, clearing
        // activities above it, and finishes this activity.
        Intent intent = new Intent(activity.getApplicationContext(), SgpTopActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    //この時刻までにロードが終わっていなければリロード確認ダイアログを出す。
    private synchronized void updateStartTime() {
        //リロードダイアログが出ていたら時刻のセットはいらない。
        long now = Calendar.getInstance().getTimeInMillis();
        // While the reload dialog is showing, the deadline is set to 0, so no new timeout starts
        // on top of it.
        if (reloadDialog == null) {
            startTimeMs = now + startDelayMs;
        } else {
            startTimeMs = 0;
        }
    }
    
    private synchronized void clearStartTime() {
        Logger.logDebug(TAG, "clearStartTime");
        startTimeMs = 0;
    }

    private synchronized long getStartTime() {
        return startTimeMs;
    }

    public void startReloadCheck() {
        // The deadline is moved first. If a watcher is already running, the call only pushes the
        // deadline back; calls at t=0 and t=1500 end with a deadline at t=3500. Called while the
        // dialog shows, the deadline is 0, so the dialog is dismissed and the new watcher ends at
        // once.
        updateStartTime();
        if (startTimeTask == null) {
            dismissReloadDialog();
            startTimeTask = new WaitStartTimeTask();
            startTimeTask.execute();
        }
    }

    public void stopReloadCheck() {
        // A zero deadline makes the polling loop exit with no prompt on its next pass.
        clearStartTime();
        dismissReloadDialog();
    }
    
    /**
     * Dismiss errors are ignored, and the reference is cleared either way so the next prompt can
     * be created.
     */
    private void dismissReloadDialog() {
        if (reloadDialog != null) {
            try {
                reloadDialog.dismiss();
            } catch (Exception ex) {
            } finally {
                reloadDialog = null;
            }
        }
    }

    private synchronized void showReloadConfirm(boolean result) {
        // false clears the activity's debug view instead of prompting.
        if (result) {
            if (reloadDialog == null) {
                String[] buttonsName = {activity.getApplicationContext().getString(AppResourceIds.StringIds.SGP_CAPTION_RERTY),
                                        activity.getApplicationContext().getResources().getString(android.R.string.cancel)};
                String message = activity.getString(AppResourceIds.StringIds.SGP_MSG_CONFIRM_WEBVIEW_RELOAD);

                // Retry reloads the current page and Cancel only closes the dialog; errors from
                // reload are ignored.
                reloadDialog = DialogHelper.showButtons(activity, new DialogHelper.ButtonClickListener() {
                    @Override
                    public void onClick(int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    reload();
                                } catch (Exception ex) {
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                }, message, null, buttonsName);
            }
        } else {
            activity.clearDebugView();
        }

        // Clearing the task reference lets the next startReloadCheck start a new watcher.
        if (startTimeTask != null) {
            startTimeTask = null;
        }
    }

    private class WaitStartTimeTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            // The deadline is read again here on the UI thread, so a load that has finished
            // meanwhile shows no prompt.
            showReloadConfirm(result && getStartTime() != 0);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            // Only this first read happens on the background thread. Later reads are posted to the
            // UI thread, so the loop may see a value one post behind.
            uiStartTime = getStartTime();
            while(true) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uiStartTime = getStartTime();
                    }
                });
                
                if (uiStartTime == 0) {
                    break;
                } else {
                    //本当の終了タイミングまで待つ
                    long now = Calendar.getInstance().getTimeInMillis();
                    // For example, with a deadline at t=2000 the prompt is chosen at the first
                    // poll after 2000 ms while the deadline is still set.
                    if (now > uiStartTime) {
                        //リロードダイアログを出す。
                        result = true;
                        break;
                    } else {
                        try {
                            // Polls every 100 ms and posts one UI runnable per pass, so a 2 s wait
                            // posts about 20.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            // A final read; the posted read may not have run yet, so onPostExecute checks the
            // deadline again.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiStartTime = getStartTime();
                }
            });

            if (uiStartTime == 0) {
                result = false;
            }

            return result;
        }

    }

    /**
     * URLにキーワードが含まれていればスリープを抑止し、それ以外は解除する。
     */
    public void updateWakeLock(String url) {
        // data: URLs leave the wake lock unchanged. Otherwise the first keyword found anywhere in
        // the URL locks it, and no match releases it.
        if (url.indexOf("data:") != 0) {
            if (wakeKeywords != null && wakeKeywords.length > 0) {
                for (String key : wakeKeywords) {
                    if (url.contains(key)) {
                        activity.lockWake();
                        return;
                    }
                }
            }
            activity.releaseWake();
        }
    }
}
