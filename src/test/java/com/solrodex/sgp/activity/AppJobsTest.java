/*
 * Runs the app's flows outside the game screen under Robolectric: the splash screen's permission
 * and platform steps, the opening movie, the options menu, push messages, the screen-state
 * service, install tracking and logging. The tests use the base class's local server and read what
 * it recorded, such as push tokens and device users. Delayed transitions are reached by moving the
 * main looper clock with Host.idleFor, and each next screen is read with Host.nextStarted.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.solrodex.sgp.AppTest;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.common.SgpInstallReceiver;
import com.solrodex.sgp.common.SgpScreenStateService;
import com.solrodex.sgp.fcm.SgpFirebaseMessagingService;
import com.solrodex.sgp.log.Logger;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AppJobsTest extends AppTest {

    @Test
    public void newDeviceGoesFromSplashToOpeningMovie() {
        // With storage permission denied, the splash has to show its permission description before
        // it can go on.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SgpSplashActivity> splash = Host.launch();
        // The description view is added some time after launch, so the test waits for it to appear
        // instead of looking it up at once.
        Host.waitFor(() -> splash.get().findViewById(R.id.permission_description_dialog) != null);
        // the permission description is shown; a tap asks for the permission
        splash.get().findViewById(R.id.permission_description_dialog).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted in the shadow before the result is delivered, so any later
        // permission check inside the app sees it as granted.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A push token on the server means the platform steps at startup are done, and the same
        // token has been passed to Adjust and Tapjoy.
        Host.waitFor(() -> !server.pushTokens.isEmpty());
        String token = server.pushTokens.keySet().iterator().next();
        assertEquals(token, com.adjust.sdk.Adjust.pushToken);
        assertEquals(token, Tapjoy.getDeviceToken());
        // The splash moves on only after its delay has passed on the looper clock. A device
        // without a stored auth code goes to the opening movie.
        Host.idleFor(1100);
        assertEquals(SgpMovieActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void splashShowsPlatformErrorThatClosesTheApp() {
        // With the server stopped, the device-user request fails and the splash shows its error
        // dialog; the positive button closes the splash.
        server.stop();
        ActivityController<SgpSplashActivity> splash = Host.launch();
        String error = splash.get().getString(R.string.SGP_MSG_ERR_DEVICEUSER_GET);
        Host.waitFor(() -> error.equals(Host.dialogMessage()));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void splashPermissionDenialOffersSettings() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SgpSplashActivity> splash = Host.launch();
        Host.waitFor(() -> splash.get().findViewById(R.id.permission_description_dialog) != null);
        // the system recreates the splash with the description open; the new splash shows its own on top
        splash.recreate();
        // The test waits until the recreated splash accepts taps on its own description.
        Host.waitFor(() -> splash.get().getCanTapPermissionDialog());
        android.view.ViewGroup content = splash.get().findViewById(android.R.id.content);
        // The content view's last child is the view added last, so the tap reaches the new
        // splash's description and not the copy restored underneath it.
        content.getChildAt(content.getChildCount() - 1).findViewById(R.id.permission_description_dialog).performClick();
        assertEquals(1, shadowOf(splash.get()).getLastRequestedPermission().requestCode);
        // A denial brings up a dialog that offers the settings screen; its positive button opens
        // the app's details page, started for a result.
        splash.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(splash.get().getString(R.string.OPEN_SETTING_DESCRIPTION_2), Host.dialogMessage());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(splash.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void knownDeviceSplashGoesToTop() throws Exception {
        // A stored auth code makes the device known, so the splash goes to the top screen. The
        // push token is then registered under that code.
        SgpUtility.setAuthCode(Host.app(), "auth-9", "", "");
        ActivityController<SgpSplashActivity> splash = Host.launch();
        Host.waitFor(() -> !server.pushTokens.isEmpty());
        Host.idleFor(1100);
        assertEquals(SgpTopActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertEquals("auth-9", server.pushTokens.values().iterator().next().get("auth_code"));
    }

    @Test
    public void openingMoviePlaysThenTop() {
        // Started without extras, the movie activity plays the raw resource sgp_opening, whose
        // path uses the android.resource scheme with the package name and the resource id.
        ActivityController<SgpMovieActivity> movie = Robolectric.buildActivity(SgpMovieActivity.class).setup();
        VideoView video = movie.get().findViewById(R.id.SgpVideoView);
        int raw = Host.app().getResources().getIdentifier("sgp_opening", "raw", Host.app().getPackageName());
        assertEquals("android.resource://com.solrodex.sgp/" + raw, shadowOf(video).getVideoPath());
        // Calling the completion listener stands in for the video reaching its end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        Host.idleFor(1100);
        assertEquals(SgpTopActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(movie.get().isFinishing());
    }

    @Test
    public void movieFromGamePageReturnsToTheGame() {
        // request_code 1 marks a movie started from the game page: a touch ends it and the
        // activity finishes without starting another screen.
        Intent intent = new Intent(Host.app(), SgpMovieActivity.class).putExtra("request_code", 1)
                .putExtra("play_file", "sgp_opening");
        ActivityController<SgpMovieActivity> movie = Robolectric.buildActivity(SgpMovieActivity.class, intent).setup();
        movie.get().findViewById(R.id.SgpMovieFrame).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.idleFor(1100);
        assertTrue(movie.get().isFinishing());
        assertNull(Host.nextStarted());

        // With FORTOP set, the movie ends by returning result code 2 to its caller.
        ActivityController<SgpMovieActivity> forTop = Robolectric.buildActivity(SgpMovieActivity.class,
                new Intent(Host.app(), SgpMovieActivity.class).putExtra("FORTOP", true)).setup();
        shadowOf((VideoView) forTop.get().findViewById(R.id.SgpVideoView)).getOnCompletionListener().onCompletion(null);
        Host.idleFor(1100);
        assertEquals(2, shadowOf(forTop.get()).getResultCode());
    }

    @Test
    public void optionsMenu() {
        SgpWebviewActivity game = startPlay().get();
        // The About dialog shows the version name and build, and the invitation code.
        shadowOf(game).clickMenuItem(R.id.sgpMenuItemAbout);
        TextView build = ShadowDialog.getLatestDialog().findViewById(R.id.sgpVersionBuild);
        assertEquals("Version 1.0.0  (build 1)", build.getText().toString());
        TextView invite = ShadowDialog.getLatestDialog().findViewById(R.id.sgpVersionInvite);
        assertEquals(Host.app().getInvitationCode(), invite.getText().toString());

        // The analyze item adds the fragment tagged "debugFragment", which shows the app id and
        // svno. The idle runs the fragment transaction first.
        shadowOf(game).clickMenuItem(R.id.sgpAnalyze);
        Host.idleFor(0);
        android.app.Fragment panel = game.getFragmentManager().findFragmentByTag("debugFragment");
        assertTrue(((TextView) panel.getView()).getText().toString().contains("APPID 101  SVNO 2"));

        // Back on the game screen asks for confirmation to exit, and the negative button keeps the
        // game open.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(game.getString(R.string.SGP_MSG_CONFIRM_EXIT), Host.dialogMessage());
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        // a screen started for a result goes back to its caller
        SgpWebviewActivity forResult = Host.<SgpWebviewActivity>start(new Intent(game.getIntent()).putExtra("resultCode", 1)).get();
        // Because that dialog was dismissed, a null message here shows that back on this screen
        // opened no new dialog.
        forResult.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(forResult.isFinishing());
        assertNull(Host.dialogMessage());

        // init: delete this device's user on the platform, then local data
        shadowOf(game).clickMenuItem(1);
        assertEquals(game.getString(R.string.SGP_MSG_CONFIRM_INIT), Host.dialogMessage());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // The test waits until the server no longer holds this device's user and the result dialog
        // with the text the test looks for is showing.
        Host.waitFor(() -> server.deviceUsers.isEmpty() && Host.dialogMessage() != null
                && Host.dialogMessage().startsWith("PF上で"));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        try {
            // After the positive answer, the local ids are gone, so reading them gives null.
            assertNull(SgpUtility.getAuthCode(Host.app()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pushMessageBecomesNotificationThenMessageThenSplash() {
        // A data message with a "message" key becomes a notification whose tap opens the message
        // page; receiving it also starts the screen-state service.
        SgpFirebaseMessagingService service = Robolectric.setupService(SgpFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("message", "新しいイベントが始まりました");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SgpMypageActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(SgpScreenStateService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // The message page shows the text in a dialog. After the positive button and 150 ms on the
        // looper clock, it starts the splash marked as opened by push.
        ActivityController<SgpMypageActivity> page = Robolectric.buildActivity(SgpMypageActivity.class, tap).setup();
        assertEquals("新しいイベントが始まりました", Host.dialogMessage());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.idleFor(150);
        Intent splash = Host.nextStarted();
        assertEquals(SgpSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("StartByFCM", false));

        // The same bundle is reused, so this second message carries both keys. The fiverocks entry
        // is handed on to Tapjoy's remote notifications.
        data.putString("fiverocks", "1");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("1", Tapjoy.remoteNotifications.get(Tapjoy.remoteNotifications.size() - 1).get("fiverocks"));
    }

    @Test
    public void screenStateServiceOpensMessagePageThenTop() {
        // After the service starts, screen broadcasts drive it: screen-on opens the message page.
        Robolectric.buildService(SgpScreenStateService.class).create().startCommand(0, 1);
        Host.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idleFor(0);
        assertEquals(SgpMypageActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        // The user unlocking the device opens the top screen, and by then the "pref" preferences
        // written above have been emptied.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.idleFor(0);
        assertEquals(SgpTopActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(Host.app().getSharedPreferences("pref", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void installTracking() {
        Host.app().setDeviceUser(Host.app().getDeviceUser());
        // The top screen's own started intent is taken off the queue, so the next read returns the
        // one from the install activity.
        Host.start(new Intent(Host.app(), SgpTopActivity.class));
        Host.nextStarted();
        // The install activity starts the movie and finishes itself within 20 ms on the looper
        // clock.
        ActivityController<SgpInstallActivity> install = Robolectric.buildActivity(SgpInstallActivity.class).setup();
        assertEquals(SgpMovieActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        Host.idleFor(20);
        assertTrue(install.get().isFinishing());

        // The install referrer broadcast is passed on to Adjust's referrer receiver, keeping its
        // referrer string unchanged.
        new SgpInstallReceiver().onReceive(Host.app(), new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=campaign-7"));
        assertEquals("utm_source=campaign-7", AdjustReferrerReceiver.getReferrer());
    }

    @Test
    public void logsCrashKeysAndPurchasePhases() throws Exception {
        assertTrue(Logger.isDebugEnabled());
        // Billing is registered before the game screen starts, so the purchase below has a service
        // to bind to.
        new com.solrodex.sgp.TestBilling(server.products()).register();
        SgpWebviewActivity game = startPlay().get();
        com.solrodex.sgp.web.SgpWebView view = webView(game);
        // The crash key "url" keeps the part of the page address after "/game/", including its
        // query.
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://127.0.0.1:18080/game/mypage?x=1", null);
        assertEquals("mypage?x=1", Crashlytics.keys.get("url"));
        Host.idleFor(0);
        alert(game, "execPurchase:sgp.coin.100");
        // the purchase's first phase goes to the log server
        String auth = Host.app().getAuthCode();
        // The first phase of a purchase, 101, is logged as a warning with the full log-server
        // address, including the auth code, market type 2 and item id.
        Host.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(
                "warning: LOG_API = https://log.vendor.example/app/purchase_action.php?app=sgpgame&object=purchase&auth_code="
                        + auth + "&market_type=2&item_id=sgp.coin.100&phase=101")));
        // An exception logged through Logger adds a line of the form "tag: message" to the
        // Crashlytics log.
        Logger.logException(new IllegalStateException("boom"), "T", "failed");
        assertEquals("T: failed", Crashlytics.getInstance().core.logs.get(Crashlytics.getInstance().core.logs.size() - 1));
    }
}
