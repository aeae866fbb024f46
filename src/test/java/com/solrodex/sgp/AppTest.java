/*
 * Base class for Robolectric tests that drive the app from outside. Before each test it starts a
 * PlatformServer, clears the VideoAdManager singleton, sets a fixed device ID, grants storage
 * write permission and mounts external storage; after each test it stops the server. Helpers start
 * play from the top screen, find the game WebView, and feed it JavaScript alert and confirm calls
 * through its WebChromeClient.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.web.SgpWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.platform.PlatformServer;

/** Each test is a fresh start of the app on a device with storage permission, beside the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One per test, started in startPlatform and stopped in stopPlatform.
     */
    protected PlatformServer server;

    @Before
    public void startPlatform() throws Exception {
        server = new PlatformServer().start();
        // a new process: the app's singletons start empty
        ReflectionHelpers.setStaticField(VideoAdManager.class, "instance", null);
        // A fixed ANDROID_ID gives every test the same device identity.
        android.provider.Settings.Secure.putString(Host.app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The mounted state lets SgpUtility.checkStorage pass, so the ID files can be written.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopPlatform() {
        server.stop();
    }

    /** Starts play from the top screen with the start button, as a user does; returns the game screen. */
    protected ActivityController<SgpWebviewActivity> startPlay() {
        Host.app().setDeviceUser(Host.app().getDeviceUser());
        ActivityController<SgpTopActivity> top = Host.start(new Intent(Host.app(), SgpTopActivity.class));
        top.get().findViewById(R.id.sgpMyPageBtn).performClick();
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it took; polling passes over intents
        // for other activities until the game screen's intent appears.
        Host.waitFor(() -> (next[0] = Host.nextStarted()) != null
                && next[0].getComponent().getClassName().equals(SgpWebviewActivity.class.getName()));
        return Host.start(next[0]);
    }

    protected static SgpWebView webView(SgpWebviewActivity activity) {
        return (SgpWebView) activity.findViewById(R.id.sgpWebView);
    }

    /** The page calls alert(message). */
    protected static void alert(SgpWebviewActivity activity, String message) {
        SgpWebView view = webView(activity);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // The alert result callback is ignored; only the page's message matters.
        chrome.onJsAlert(view, view.getUrl(), message, new JsResult(r -> { }));
        Host.idleFor(0);
    }

    /** The page calls confirm(message); returns what the page gets. */
    protected static boolean confirm(SgpWebviewActivity activity, String message) {
        SgpWebView view = webView(activity);
        boolean[] answer = new boolean[1];
        // answer stays false unless the result reports a confirm, so a dialog left pending reads
        // as a cancel.
        shadowOf(view).getWebChromeClient().onJsConfirm(view, view.getUrl(), message,
                new JsResult(r -> answer[0] = r.getResult()));
        return answer[0];
    }

    protected static String lastScript(SgpWebviewActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }
}
