/*
 * Follows the page lifecycle of an SgpWebView: it starts the view's reload check when a page
 * starts, stops it when the page finishes or fails, and reloads the failing URL after most
 * main-frame errors. Links outside the game server's base URL are handed to another app, and there
 * is a fallback to a store page when no app can open certain schemes. The webView field is
 * reassigned from whichever view each callback receives, and heartBeatSent makes the default
 * heartbeat start once per client. When a page under the game server URL has no title, the URL is
 * fetched as JSON, and a 499 status triggers a new-version download.
 */
package com.solrodex.sgp.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.JsonRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

class SgpViewClient extends WebViewClient {

    static final String TAG = (SgpViewClient.class).getSimpleName();

    /**
     * The last view passed to any callback; each callback reassigns it before using it.
     */
    private SgpWebView webView = null;
    private final SgpWebviewActivity activity;
    private String baseUrl = null;
    private boolean needsHistoryClear = false;
    /**
     * Becomes true after the first onPageFinished and never goes back to false.
     */
    private boolean heartBeatSent = false;

    public SgpViewClient(SgpWebviewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        Logger.logInfo(TAG, "onPageStarted url = " + url);
        webView = (SgpWebView) view;
        if (activity != null) {
            activity.sendCrashlytics(url, view.getSettings().getUserAgentString());
        }
        // The reload check is stopped before the base handling and restarted only after the wake
        // lock and recovery URL have been updated for the new URL; onPageFinished and reportError
        // stop it again.
        webView.stopReloadCheck();
        needsHistoryClear = false;
        super.onPageStarted(webView, url, favicon);
        webView.updateWakeLock(url);
        webView.checkRecoveryUrl(url);
        webView.startReloadCheck();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.logDebug(TAG, "onPageFinished url = " + url);
        webView = (SgpWebView) view;
        webView.setProgressVisible(false);
        activity.clearDebugView();
        // A view hidden by reportError is shown again only while the network is connected; if the
        // device is offline, it stays hidden.
        if (webView.getVisibility() != View.VISIBLE) {
            if (NetworkUtils.isConnected(activity)) {
                webView.setVisibility(View.VISIBLE);
            }
        }
        webView.stopReloadCheck();

        // The default heartBeat runs on the first finished page only, for the life of this client.
        if(!heartBeatSent) {
            activity.heartBeat(SgpWebviewActivity.HEARTBEAT_DEFAULT_TIMEOUT);
            heartBeatSent = true; // 二回目以降は呼ばない
        }

        needsHistoryClear = false;
        webView.requestFocus(View.FOCUS_DOWN);
        if (needsHistoryClear) {
            webView.clearHistory();
        }

        boolean checkTitle = false;
        if (webView.getTitle() == null) {
            // 取得したURLとベースURLとの比較
            checkTitle = url.indexOf(activity.getGsUrl()) == 0;
            checkTitle = (url.indexOf("file:") == 0) ? false : checkTitle;
        }
        if (checkTitle) {
            Logger.logDebug(TAG, "not title" + url);
            JsonRequestTask task = new JsonRequestTask(SgpUtility.getUserAgent(activity));
            task.setListener(new JsonRequestTask.JsonCallback() {
                @Override
                public void onJsonReceived(JSONObject result) {
                    Logger.logDebug(TAG, "onGetJsonFinished");
                    boolean isNotFound = false;
                    int status = 0;
                    try {
                        if (result.has("status")) {
                            // status stays 0 when the key is absent, and 0 falls into the
                            // not-found branch below.
                            status = (Integer) result.get("status");
                        }
                        if (status == 200) {
                            // A 200 response counts as not found only when "entry" is present and
                            // explicitly null.
                            if (result.has("entry") && result.isNull("entry")) {
                                isNotFound = true;
                            }
                        } else {
                            // 404 and every other status except 200 and 499 count as not found,
                            // which is only logged; 499 starts the new-version download.
                            if (status == 404) {
                                isNotFound = true;
                            } else if (status == 499) {
                                activity.downloadNewVersion();
                            } else {
                                isNotFound = true;
                            }
                        }

                        if (isNotFound) {
                            Logger.logDebug(TAG, "isNotFound status = " + status);
                        }

                    } catch (JSONException e) {
                        Logger.logDebug(TAG, "JSONException");
                    }
                    Logger.logDebug(TAG, "onGetJsonFinished status = " + status + " isNotFound = " + isNotFound);
                }
            });
            task.execute(url);
        }
        super.onPageFinished(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // false lets the WebView load the URL itself; true means this method has handled it.
        boolean ret = false;
        webView = (SgpWebView) view;

        baseUrl = activity.getGsUrl();
        // In non-release builds with the VM server enabled, the VM server URL replaces the game
        // server URL as the base.
        if(!activity.getResource().isRelease() && activity.getVM().isVmServer()) {
            baseUrl = activity.getVM().getVmServerUrl();
            Logger.logDebug(TAG, "isVMServer " + baseUrl);
        }
        // URLs under the base return false, so the WebView proceeds with them; loadPage is called
        // as well, but only while the device is offline.
        if (isUnderBaseUrl(url, baseUrl)) {
            if (!NetworkUtils.isConnected(activity)) {
                webView.loadPage(url);
            }

        } else {
            // 外部ブラウザを起動
            try {
                // Any other URL goes to whichever app handles ACTION_VIEW; NO_HISTORY keeps that
                // activity out of the back stack.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Logger.logDebug(TAG, "標準ブラウザで開く url = " + url);
                activity.startActivity(intent);

            } catch (ActivityNotFoundException e) {
                String id = null;
                if (url.startsWith("kakaolink://")) {
                    Logger.logDebug(TAG, "kakaolink://");
                    id = "com.kakao.talk";
                } else if (url.startsWith("sol") && url.indexOf("://game.example") > 0) {
                        int index = url.indexOf(":");
                    if (index > 0) {
                        try {
                            StringBuilder packageName = new StringBuilder();
                            packageName.append("com.example.game.android.").append(url.substring(3, index));
                            id = packageName.toString();
                            Logger.logDebug(TAG, "id = " + id);
                        } catch (Exception ee) {
                            // IGNORE 止むを得ない
                        }
                    }
                }
                // 対応アプリが無い場合はブラウザ経由でGooglePlayを開く
                if (null != id) {
                    try {
                        Logger.logDebug(TAG, "GooglePlayへ遷移");
                        StringBuilder packageUrl = new StringBuilder();
                        packageUrl.append("https://play.google.com/store/apps/details?id=").append(id);
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(packageUrl.toString()));
                        browse.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(browse);
                    } catch(Exception ee) {
                        // IGNORE 止むを得ない
                    }
                }
            } catch (Exception ee) {
                // IGNORE 止むを得ない
            }
            ret = true;
        }
        return ret;
    }

    private static boolean isUnderBaseUrl(String url, String base) {
        if (!url.startsWith(base)) {
            return false;
        }
        Uri root = Uri.parse(base);
        String rootHost = root.getHost();
        // A base with no host, such as a file: URL, needs only the prefix match.
        if (rootHost == null) {
            return true;
        }
        Uri target = Uri.parse(url);
        return rootHost.equalsIgnoreCase(target.getHost()) && root.getPort() == target.getPort();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Shows each resource URL being loaded while the progress display is on, except favicon
        // requests.
        if (SgpResource.isProgressShow && url != null
                && !url.contains("favicon.ico")) {
            activity.setLoadText(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Logger.logDebug(TAG, "onReceivedError errorCode = " + errorCode
                + " failingUrl = " + failingUrl);
        // Older overload; it reports every error it receives.
        reportError(view, errorCode, description, failingUrl,
                "onReceivedError");
    }

    /**
     * API 23+ variant, called for every resource; only a page's own error funnels into the same
     * handling as the older overload.
     */
    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
        Logger.logError(TAG, "errorReceived");
        if (request.isForMainFrame()) {
            reportError(view, errorResponse.getErrorCode(),
                    errorResponse.getDescription().toString(), request.getUrl()
                            .toString(), "onReceivedError M");
        }
    }

    public void reportError(WebView view, int errorCode, String description,
            String failingUrl, String fromMethod) {
        Logger.logError(TAG, "errorReceived errorCode = " + errorCode
                + " desctiption = " + description + " failingUrl = "
                + failingUrl);
        webView = (SgpWebView) view;
        webView.stopReloadCheck();
        // Hidden until onPageFinished finds the network connected again.
        webView.setVisibility(View.INVISIBLE);

        if (description != null) {
            // For example, "net::ERR_NAME_NOT_RESOLVED" splits into {"net",
            // "ERR_NAME_NOT_RESOLVED"}, so the failing URL is reloaded; ERR_ADDRESS_UNREACHABLE is
            // not retried, and descriptions without "::" are only logged.
            String[] arrays = description.split("::");
            if (arrays == null || arrays.length <= 1) {
                Logger.logError(TAG, "error == null");
            } else {
                if (!arrays[1].equals("ERR_ADDRESS_UNREACHABLE")) {
                    Logger.logInfo(TAG, "loadUrlWithExtraHeaders");
                    webView.loadPage(failingUrl);
                }
            }
        }
    }
}
