package com.solrodex.sgp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solrodex.sgp.AppTest;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.SgpUtility;

import org.junit.Test;

import stub.platform.PlatformServer;

public class TopActivityTest extends AppTest {

    @Test
    public void startButtonCreatesAccountAndOpensGame() throws Exception {
        SgpWebviewActivity game = startPlay().get();
        PlatformServer.Account account = server.accounts.values().iterator().next();
        assertEquals(account.authCode, SgpUtility.getAuthCode(Host.app())[0]);
        assertEquals(account.termId, SgpUtility.getTermId(Host.app()));
        assertEquals(account.authCode, server.deviceUsers.values().iterator().next().get("authCode"));
        String url = game.getIntent().getStringExtra("URL");
        assertEquals("http://127.0.0.1:18080/game/top?opensocial_owner_id=" + account.authCode
                + "&sgp_term_id=" + account.termId + "&sgp_market_type=2", url);
        assertEquals(account.invitationCode, Host.app().getInvitationCode());
    }
}
