/*
 * Exercises the top screen of SgpTopActivity under Robolectric against the stub PlatformServer
 * held in the inherited server field. Each test seeds platform accounts and local ids, starts the
 * screen through top(), clicks a button or feeds onActivityResult directly, and then waits through
 * Host until the server maps, the shown dialog or the activity's finishing state match. Tests
 * share one server per run, so a test that needs an existing device calls knownAccount before
 * starting the screen.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.login.LoginManager;
import com.solrodex.sgp.AppTest;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.TestBilling;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;

import stub.platform.PlatformServer;

public class TopScreenJobsTest extends AppTest {

    /** A device whose account exists on the platform and in the local ids file. */
    private PlatformServer.Account knownAccount(int status) throws Exception {
        PlatformServer.Account account = new PlatformServer.Account();
        account.termId = "2001";
        account.authCode = "known-auth";
        account.invitationCode = "INV1";
        account.status = status;
        server.accounts.put(account.authCode, account);
        SgpUtility.setTermId(Host.app(), account.termId);
        SgpUtility.setAuthCode(Host.app(), account.authCode, "", "");
        return account;
    }

    private ActivityController<SgpTopActivity> top() {
        Host.app().setDeviceUser(Host.app().getDeviceUser());
        return Host.start(new Intent(Host.app(), SgpTopActivity.class));
    }

    @Test
    public void startButtonCreatesAccountAndOpensGame() throws Exception {
        // No account is seeded here, so the play flow must create one; the server then holds
        // exactly one account and one device user, which iterator().next() reads.
        SgpWebviewActivity game = startPlay().get();
        PlatformServer.Account account = server.accounts.values().iterator().next();
        assertEquals(account.authCode, SgpUtility.getAuthCode(Host.app())[0]);
        assertEquals(account.termId, SgpUtility.getTermId(Host.app()));
        assertEquals(account.authCode, server.deviceUsers.values().iterator().next().get("authCode"));
        // The game URL joins the stub server base with the new auth code as owner id, the term id
        // and market type 2.
        assertEquals("http://127.0.0.1:18080/game/top?opensocial_owner_id=" + account.authCode
                + "&sgp_term_id=" + account.termId + "&sgp_market_type=2", game.getIntent().getStringExtra("URL"));
        assertEquals(account.invitationCode, Host.app().getInvitationCode());
        // Only the most recently tracked Adjust event is checked, and it must carry the auth code
        // as a callback parameter.
        assertEquals(account.authCode, com.adjust.sdk.Adjust.trackedEvents.get(com.adjust.sdk.Adjust.trackedEvents.size() - 1)
                .getCallbackParameters().get("auth_code"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void buttonsArePlacedOnTheDesignCanvas() {
        SgpTopActivity top = top().get();
        // Advances the main looper by 100 ms before the layout params are read.
        Host.idleFor(100);
        FrameLayout.LayoutParams start = (FrameLayout.LayoutParams) top.findViewById(R.id.sgpMyPageBtn).getLayoutParams();
        // The qualifier is 960x540 dp at xhdpi, a density of 2, so the canvas is 1920x1080 px; the
        // margins are fractions of it: 1920 * 0.35 = 672 on the left and 1080 * 0.72 = 777.6, cast
        // down to 777, on top.
        assertEquals(560, start.width);
        assertEquals(160, start.height);
        assertEquals((int) (1920 * 0.35), start.leftMargin);
        assertEquals((int) (1080 * 0.72), start.topMargin);
        assertNotNull(top.findViewById(R.id.topBaseContent).getBackground());
    }

    @Test
    public void noNetworkOffersRetryAndNoStorageExits() {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                Host.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the retry.
        android.net.NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        SgpTopActivity top = top().get();
        assertEquals(top.getString(R.string.SGP_MSG_ERR_NETWORK), Host.dialogMessage());

        // Storage is removed and the network restored before retry is pressed, so the retried
        // checks pass the network step and stop at the storage step; reversing the two would show
        // the network dialog again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        connectivity.setActiveNetworkInfo(online);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(top.getString(R.string.SGP_MSG_ERR_EXTERNAL_STORAGE), Host.dialogMessage());
    }

    @Test
    public void knownAccountPlaysAndErrorsShowTheirMessages() throws Exception {
        knownAccount(0);
        SgpTopActivity top = top().get();
        top.findViewById(R.id.sgpMyPageBtn).performClick();
        // Two separate waits: the device user is registered first, and the screen finishes once
        // the game is opened.
        Host.waitFor(() -> server.deviceUsers.size() == 1);
        Host.waitFor(() -> top.isFinishing());
        assertEquals("known-auth", server.deviceUsers.values().iterator().next().get("authCode"));

        // the account is restricted: the play-limit message, then the app exits
        server.accounts.get("known-auth").status = 1;
        SgpTopActivity limited = top().get();
        limited.findViewById(R.id.sgpMyPageBtn).performClick();
        Host.waitFor(() -> limited.getString(R.string.SGP_MSG_ERR_LIMIT_PLAY).equals(Host.dialogMessage()));

        // the platform no longer knows the account
        server.accounts.clear();
        SgpTopActivity unknown = top().get();
        unknown.findViewById(R.id.sgpMyPageBtn).performClick();
        Host.waitFor(() -> unknown.getString(R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN).equals(Host.dialogMessage()));
        // Dismisses the unknown-account dialog; the same screen then meets the stopped server on
        // its next click and shows the network message.
        Host.press(DialogInterface.BUTTON_POSITIVE);

        // the platform can't be reached: retry or cancel
        server.stop();
        unknown.findViewById(R.id.sgpMyPageBtn).performClick();
        Host.waitFor(() -> unknown.getString(R.string.SGP_MSG_ERR_NETWORK).equals(Host.dialogMessage()));
    }

    @Test
    public void facebookLoginCreatesLinkedAccount() {
        SgpTopActivity top = top().get();
        View login = top.findViewById(R.id.sgpTopFacebookBtn);
        login.performClick();
        // The login button starts an activity for result with the Facebook request code; the test
        // answers by calling onActivityResult itself instead of running a login.
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(top).getNextStartedActivityForResult().requestCode);
        top.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-1001"));
        Host.waitFor(() -> top.isFinishing());
        PlatformServer.Account account = server.accounts.values().iterator().next();
        // No account existed before the login, so the only account on the server is the one
        // created from the Facebook user id.
        assertEquals("fb-1001", account.facebookId);
        assertEquals("fb-1001", server.deviceUsers.values().iterator().next().get("facebookId"));
    }

    @Test
    public void facebookLoginLinksKnownAccountAndCancelLogsOut() throws Exception {
        knownAccount(0);
        SgpTopActivity top = top().get();
        top.findViewById(R.id.sgpTopFacebookBtn).performClick();
        // A cancelled login leaves no logged-in user id, and the later successful result on the
        // same screen still links.
        top.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(null, LoginManager.getInstance().getUserId());
        top.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-2002"));
        Host.waitFor(() -> top.isFinishing());
        // The Facebook id is attached to the already known account, not to a new one.
        assertEquals("fb-2002", server.accounts.get("known-auth").facebookId);
    }

    @Test
    public void facebookAccountThatDiffersAsksBeforeOverwriting() throws Exception {
        knownAccount(0);
        // A second account already owns fb-3003, so logging in with that id conflicts with the
        // local known-auth account.
        PlatformServer.Account other = new PlatformServer.Account();
        other.termId = "3003";
        other.authCode = "other-auth";
        other.facebookId = "fb-3003";
        server.accounts.put(other.authCode, other);
        SgpTopActivity top = top().get();
        top.findViewById(R.id.sgpTopFacebookBtn).performClick();
        top.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-3003"));
        Host.waitFor(() -> top.getString(R.string.SGP_MSG_CONFIRM_FACEBOOK).equals(Host.dialogMessage()));
        // Confirming replaces the local auth code and the registered device user with the other
        // account's.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> top.isFinishing());
        assertEquals("other-auth", SgpUtility.getAuthCode(Host.app())[0]);
        assertEquals("other-auth", server.deviceUsers.values().iterator().next().get("authCode"));
    }

    @Test
    public void ownedPurchasesAreRecoveredAtTop() throws Exception {
        knownAccount(0);
        // twenty products: one full batch of SKU details
        for (int i = server.products().length(); i < 20; i++) {
            server.products().put(new org.json.JSONObject().put("productId", "sgp.extra." + i)
                    .put("title", "Extra").put("price", "100").put("coin", "1").put("status", "0"));
        }
        // Registering TestBilling provides a billing service; buying before the screen starts
        // leaves sgp.coin.550 owned and unconsumed.
        TestBilling billing = new TestBilling(server.products()).register();
        billing.buy("sgp.coin.550");
        top();
        // The top screen recovers the owned purchase by sending its receipt and then consuming it;
        // the server stores the receipt under order id GPA.1.
        Host.waitFor(() -> billing.consumed.size() == 1);
        assertEquals("sgp.coin.550", server.receipts.get("GPA.1").getString("product_id"));
    }

    @Test
    public void billingUnavailableShowsItsDialog() throws Exception {
        // No TestBilling is registered in this test, so billing setup fails and its dialog is
        // shown.
        knownAccount(0);
        SgpTopActivity top = top().get();
        assertEquals(top.getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE), Host.dialogMessage());
    }

    @Test
    public void movieButtonPlaysMovieForTop() {
        SgpTopActivity top = top().get();
        top.findViewById(R.id.sgpMovieBtn).performClick();
        // The button stays activated while the movie runs; result code 2 under REQUEST_CODE_TOP
        // clears it.
        assertTrue(top.findViewById(R.id.sgpMovieBtn).isActivated());
        Intent movie = shadowOf(top).getNextStartedActivityForResult().intent;
        assertTrue(movie.getBooleanExtra("FORTOP", false));
        top.onActivityResult(SgpTopActivity.REQUEST_CODE_TOP, 2, null);
        assertTrue(!top.findViewById(R.id.sgpMovieBtn).isActivated());
    }
}
