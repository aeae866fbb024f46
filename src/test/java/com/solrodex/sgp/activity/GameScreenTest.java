/*
 * Tests the game screen, SgpWebviewActivity, whose page talks to the app through JavaScript
 * alerts: the alert helper sends a command, and lastScript shows the script the app runs in reply.
 * The tests cover how the web view loads pages, routes links and handles load errors, and the
 * checks after a page finishes. They also cover the heartbeat and slow-page dialogs, sound,
 * clipboard and movie commands, and purchases through TestBilling. Ad and analytics commands, and
 * keeping the device user when the screen is recreated, are tested last.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.AppTest;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.TestBilling;
import com.solrodex.sgp.web.SgpWebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class GameScreenTest extends AppTest {

    /**
     * Returns the auth_code callback parameter of the first tracked Adjust event with the given
     * token, or null if no such event was tracked.
     */
    private static String adjusted(String token) {
        for (AdjustEvent event : Adjust.trackedEvents) {
            if (event.getEventToken().equals(token)) {
                return event.getCallbackParameters().get("auth_code");
            }
        }
        return null;
    }

    @Test
    public void gameScreenLoadsPageAndRoutesLinks() {
        SgpWebviewActivity game = startPlay().get();
        SgpWebView view = webView(game);
        String url = game.getIntent().getStringExtra("URL");
        // The game screen loads the URL from its intent extra and sends the app id 101 in the
        // X-Sgp-App-Id header.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals("101", shadowOf(view).getLastAdditionalHttpHeaders().get("X-Sgp-App-Id"));
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, view.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // a page of the game server stays, others open outside
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:18080/game/mypage"));
        // A link off the game server is not loaded in the view; it opens in another app through
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.org/help"));
        Intent outside = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/help", outside.getDataString());
        // a page under a wake keyword keeps the screen on
        client.onPageStarted(view, "http://127.0.0.1:18080/game/battle", null);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        client.onPageStarted(view, "http://127.0.0.1:18080/game/top", null);
        assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // load errors retry, an unreachable address does not
        client.onReceivedError(view, -8, "net::ERR_TIMED_OUT", "http://127.0.0.1:18080/game/retry");
        assertEquals("http://127.0.0.1:18080/game/retry", shadowOf(view).getLastLoadedUrl());
        client.onReceivedError(view, -2, "net::ERR_ADDRESS_UNREACHABLE", "http://127.0.0.1:18080/game/gone");
        assertEquals("http://127.0.0.1:18080/game/retry", shadowOf(view).getLastLoadedUrl());
        // an image of the page that fails leaves the page as it is
        view.setVisibility(android.view.View.VISIBLE);
        // The proxy answers getUrl with the image address and every other method with false, so
        // isForMainFrame reads false and the error belongs to a resource of the page.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse("http://127.0.0.1:18080/img/a.png") : Boolean.FALSE);
        client.onReceivedError(view, image, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -8;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_TIMED_OUT";
            }
        });
        assertEquals("http://127.0.0.1:18080/game/retry", shadowOf(view).getLastLoadedUrl());
        assertEquals(android.view.View.VISIBLE, view.getVisibility());
    }

    /** A WebView whose page has no title (what the host shows for a page that failed). */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class UntitledPage extends org.robolectric.shadows.ShadowWebView {
        @org.robolectric.annotation.Implementation
        @Override
        protected String getTitle() {
            return null;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = UntitledPage.class)
    public void untitledPageOfOldVersionAsksForUpdate() {
        SgpWebviewActivity game = startPlay().get();
        SgpWebView view = webView(game);
        // a page the server does not know is only noted
        server.pageMissing = true;
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1:18080/game/gone");
        Host.waitFor(() -> org.robolectric.shadows.ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("isNotFound status = 200")));
        server.pageMissing = false;
        // With a new version required, finishing a page leads to the dialog asking the user to
        // update.
        server.newVersionRequired = true;
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1:18080/game/top");
        String update = game.getString(R.string.SGP_MSG_INFO_USE_NEW_VERSION);
        Host.waitFor(() -> update.equals(Host.dialogMessage()));
    }

    @Test
    public void heartbeatEndsInReloadOrWaitDialog() {
        SgpWebviewActivity game = startPlay().get();
        // The heartbeat command ends in the wait dialog here; its negative button closes it
        // without opening another.
        alert(game, "heartbeat:1");
        String wait = game.getString(R.string.SGP_CAPTION_WAIT_TITLE);
        Host.waitFor(() -> wait.equals(Host.dialogMessage()));
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(Host.dialogMessage());
    }

    @Test
    public void slowPageAsksToReload() throws Exception {
        SgpWebviewActivity game = startPlay().get();
        SgpWebView view = webView(game);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // a page left loading past its deadline asks to reload; retry reloads
        client.onPageStarted(view, "http://127.0.0.1:18080/game/battle", null);
        String reload = game.getString(R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD);
        Host.waitFor(() -> reload.equals(Host.dialogMessage()));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // a page that finishes in time gets no question
        client.onPageStarted(view, "http://127.0.0.1:18080/game/top", null);
        client.onPageFinished(view, "http://127.0.0.1:18080/game/top");
        // The test runs due main-looper tasks every 50 ms for 2.5 s of real time and then expects
        // that no dialog has opened.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            Host.idleFor(0);
            Thread.sleep(50);
        }
        assertNull(Host.dialogMessage());
    }

    @Test
    public void soundFromPage() {
        SgpWebviewActivity game = startPlay().get();
        // Sound is on by default. The sound_off setting carries over to a new screen started from
        // the same intent.
        assertTrue(confirm(game, "get_sound"));
        alert(game, "sound_off");
        assertFalse(confirm(game, "get_sound"));
        SgpWebviewActivity again = Host.<SgpWebviewActivity>start(game.getIntent()).get();
        assertFalse(confirm(again, "get_sound"));
        alert(again, "sound_on");
        assertTrue(confirm(again, "get_sound"));
        // the device decodes the placeholder sound; music and effects from the page play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + again.getPackageName() + "/" + R.raw.title),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Each new MediaPlayer is collected in order, so players[0] is the music player and
        // players[1] is the effect player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        alert(again, "play_bgm:title");
        Host.waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
        alert(again, "stop_bgm");
        // Stopping the music releases its player, which puts it in the END state.
        Host.waitFor(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
        alert(again, "play_se:title");
        Host.waitFor(() -> players.size() == 2 && players.get(1).isPlaying());
        // an effect that has played to its end frees its player
        Host.idleFor(10000);
        Host.waitFor(() -> shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void pageUtilities() {
        SgpWebviewActivity game = startPlay().get();
        // to_clipboard puts the text after the colon on the clipboard.
        alert(game, "to_clipboard:INV-42");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INV-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // play_movie starts the movie activity with the file name and request_code 1.
        alert(game, "play_movie:sgp_opening");
        Intent movie = Host.nextStarted();
        assertEquals(SgpMovieActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("sgp_opening", movie.getStringExtra("play_file"));
        assertEquals(1, movie.getIntExtra("request_code", 0));
        // goToTop starts the top screen with TO_TOP set and finishes the game screen.
        alert(game, "goToTop");
        Intent top = Host.nextStarted();
        assertEquals(SgpTopActivity.class.getName(), top.getComponent().getClassName());
        assertTrue(top.getBooleanExtra("TO_TOP", false));
        assertTrue(game.isFinishing());
    }

    @Test
    public void productListWithoutBillingIsEmpty() {
        SgpWebviewActivity game = startPlay().get();
        // No billing service is registered here. After 100 ms on the looper clock, the product
        // list answers with an empty string.
        Host.idleFor(100);
        alert(game, "get_purchaseList");
        Host.waitFor(() -> lastScript(game) != null);
        assertEquals("$solmare.nativeUtils.getPurchaseListCb('')", lastScript(game));
    }

    @Test
    public void productListAndPurchaseThroughPlay() throws Exception {
        TestBilling billing = new TestBilling(server.products()).register();
        SgpWebviewActivity game = startPlay().get();
        // The test waits until the purchase helper, read by reflection, has bound the billing
        // service.
        Host.waitFor(() -> ((com.solrodex.sgp.payment.BillingHelper) org.robolectric.util.ReflectionHelpers.getField(game, "mPurchaseHelper")).billingService != null);
        alert(game, "get_purchaseList");
        Host.waitFor(() -> lastScript(game) != null && lastScript(game).contains("getPurchaseListCb"));
        String list = lastScript(game);
        // Names lose the " (SGP Game)" part that TestBilling adds, but keep the space before it:
        // "100 Coins" becomes "100 Coins (SGP Game)" and then "100 Coins ".
        assertTrue(list, list.contains("\"sgp.coin.100\":{\"name\":\"100 Coins \",\"price\":\"¥120\"}"));
        assertFalse(list, list.contains("sgp.pack.old"));

        alert(game, "execPurchase:sgp.coin.100");
        // Request code 2 carries Play's purchase result back to the game screen, here the intent
        // TestBilling built for order GPA.1.
        game.onActivityResult(2, Activity.RESULT_OK, billing.buy("sgp.coin.100"));
        Host.waitFor(() -> lastScript(game).contains("execPurchaseCb"));
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"sgp.coin.100\",\"100\", '{\\\"productId\\\":\\\"sgp.coin.100\\\",\\\"coin\\\":\\\"100\\\"}');",
                lastScript(game));
        assertEquals(1, billing.consumed.size());
        // The receipt splits "¥120" into the unit, the yen sign URL-encoded in UTF-8, and the
        // price "120".
        assertEquals("%C2%A5", server.receipts.get("GPA.1").getString("currency_unit"));
        assertEquals("120", server.receipts.get("GPA.1").getString("currency_price"));

        // a cancel in Play's screen answers 200
        alert(game, "execPurchase:sgp.coin.550");
        // RESPONSE_CODE 1 is the user cancelling in Play's screen, and the page is answered with
        // code "200" and the data 'null'.
        game.onActivityResult(2, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"sgp.coin.550\",\"200\", 'null');", lastScript(game));
    }

    @Test
    public void adsAndAnalyticsFromPage() {
        SgpWebviewActivity game = startPlay().get();
        String auth = Host.app().getAuthCode();
        // tutorial_clear logs Facebook's tutorial completion event and Adjust's sgptutorial event,
        // which carries the auth code.
        alert(game, "tutorial_clear");
        assertTrue(AppEventsLogger.loggedEvents.contains("fb_mobile_tutorial_completion 1.0"));
        assertEquals(auth, adjusted("sgptutorial"));
        // game_status logs Facebook's level event with the number after the colon as the level.
        alert(game, "SGP:game_status:12");
        assertTrue(AppEventsLogger.loggedEvents.contains("fb_mobile_level_achieved fb_level=12"));
        alert(game, "SGP:adjust:evt777");
        assertEquals(auth, adjusted("evt777"));

        alert(game, "SGP:tapjoy:launchOfferwall");
        Host.waitFor(() -> "$solmare.nativeUtils.execTapjoyCb(\"launchOfferwall\");".equals(lastScript(game)));

        alert(game, "SGP:fan:fan-placement-1");
        Host.waitFor(() -> "$solmare.nativeUtils.callFanCb('fan-placement-1','show')".equals(lastScript(game)));

        // After setup, adm_valid is sent again on each wait pass until the placement has loaded
        // and the answer is '1'.
        alert(game, "SGP:adm_setup:{\"fb\":[\"fb-video-1\"],\"timeunit\":5}");
        Host.waitFor(() -> {
            alert(game, "SGP:adm_valid:fb-video-1:pid:tag-1:session-1");
            return "$solmare.nativeUtils.adrValidCallback('1','tag-1');".equals(lastScript(game));
        });
        // Showing the ad answers true, and afterwards the screen reports that no ad is showing.
        alert(game, "SGP:adm_show:fb-video-1:pid:tag-1:session-1");
        Host.waitFor(() -> "$solmare.nativeUtils.adrShowCallback('fb-video-1','tag-1','session-1',true);".equals(lastScript(game)));
        assertFalse(game.getIsAdsShow());
    }

    @Test
    public void videoAdsFollowTheGameScreen() throws Exception {
        SgpWebviewActivity first = startPlay().get();
        // The first screen goes to the top and finishes, and a second screen is started from the
        // same intent.
        alert(first, "goToTop");
        SgpWebviewActivity game = Host.<SgpWebviewActivity>start(first.getIntent()).get();
        SgpWebView view = webView(game);
        // the page changes its placements while the first one loads
        shadowOf(view).getWebChromeClient().onJsAlert(view, null, "SGP:adm_setup:{\"fb\":[\"v1\"]}", new JsResult(r -> { }));
        // The test waits in real time until the first setup has posted work to the main looper,
        // and then runs exactly one task. The second setup therefore arrives while the first
        // placement is still loading.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(view).getWebChromeClient().onJsAlert(view, null, "SGP:adm_setup:{\"fb\":[\"v2\"]}", new JsResult(r -> { }));
        // the new placement loads, and the answer reaches the screen the page is on
        Host.waitFor(() -> {
            alert(game, "SGP:adm_valid:v2:pid:t:s");
            return "$solmare.nativeUtils.adrValidCallback('1','t');".equals(lastScript(game));
        });
    }

    @Test
    public void gameScreenKeepsDeviceUserWhenRecreated() {
        ActivityController<SgpWebviewActivity> game = startPlay();
        String auth = Host.app().getDeviceUser().getAuthCode();
        assertNotEquals("", auth);
        android.os.Bundle state = new android.os.Bundle();
        // The saved state is taken while the device user is still set.
        game.saveInstanceState(state);
        // the process is killed; the system recreates the screen from its saved state
        org.robolectric.util.ReflectionHelpers.setField(Host.app(), "mDeviceUser", null);
        org.robolectric.Robolectric.buildActivity(SgpWebviewActivity.class, game.getIntent()).setup(state);
        assertEquals(auth, Host.app().getDeviceUser().getAuthCode());
    }
}
