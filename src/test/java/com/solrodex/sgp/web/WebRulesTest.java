package com.solrodex.sgp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrodex.sgp.AppTest;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the page's commands rest on: script escaping, command routing, video ad placements. */
public class WebRulesTest extends AppTest {

    @Test
    public void scriptsEscapeWhatThePageGets() throws Exception {
        assertEquals("$solmare.nativeUtils.execPurchaseCb(\"a\\\"b\\'c\\nd\",\"100\", 'null');",
                JsScripts.purchaseCallbackScript("a\"b'c\nd", 100, null));
        assertEquals("$solmare.nativeUtils.getPurchaseListCb('{\"p\": {\"name\":\"it\\'s\"} }')",
                JsScripts.purchaseListScript(new JSONObject().put("p", new org.json.JSONArray().put(new JSONObject().put("name", "it's")))));
        // the JSON's own escapes reach the page
        assertEquals("$solmare.nativeUtils.getPurchaseListCb('{\"n\":\"a\\\\\"b\\\\\\\\c\"}')",
                JsScripts.purchaseListScript(new JSONObject().put("n", "a\"b\\c")));
        assertEquals("$solmare.nativeUtils.adrShowCallback('x\\u0001','m','a',false);",
                JsScripts.adrShowCallbackScript("x\u0001", "m", "a", false));
        assertEquals("$solmare.nativeUtils.callFanCb('p','')", JsScripts.fanCallbackScript("p", false));
    }

    @Test
    public void videoAdPlacementsAndAvailability() {
        SgpWebviewActivity game = startPlay().get();
        // unreadable placements: none are known
        alert(game, "SGP:adm_setup:{not json");
        alert(game, "SGP:adm_valid:fb-1:pid:t1:s1");
        assertEquals("$solmare.nativeUtils.adrValidCallback('0','t1');", lastScript(game));
        alert(game, "SGP:adm_setup:{\"fb\":[\"fb-1\"]}");
        // a placement not loaded yet asks the page to retry
        alert(game, "SGP:adm_valid:fb-1:pid:t2:s2");
        Host.idleFor(0);
        String first = lastScript(game);
        assertTrue(first, first.equals("$solmare.nativeUtils.adrValidCallback('-1','t2');")
                || first.equals("$solmare.nativeUtils.adrValidCallback('1','t2');"));
        alert(game, "SGP:adm_show:other:pid:t3:s3");
        Host.idleFor(0);
        assertEquals("$solmare.nativeUtils.adrShowCallback('PlacementID Unload','t3','s3',false);", lastScript(game));
        // too few parts: nothing is asked
        alert(game, "SGP:adm_valid:fb-1:pid");
        assertEquals("$solmare.nativeUtils.adrShowCallback('PlacementID Unload','t3','s3',false);", lastScript(game));
    }

    @Test
    public void commandRouting() {
        SgpWebviewActivity game = startPlay().get();
        // an event that only holds "fan" in its parameter goes to its own handler
        alert(game, "SGP:adjust:fan-evt");
        assertTrue(com.adjust.sdk.Adjust.trackedEvents.stream().anyMatch(e -> e.getEventToken().equals("fan-evt")));
        // a second interstitial while one shows fails at once
        game.showFBAudience(new String[] {"a"});
        game.showFBAudience(new String[] {"b"});
        assertEquals("$solmare.nativeUtils.callFanCb('b','')", lastScript(game));
        Host.waitFor(() -> "$solmare.nativeUtils.callFanCb('a','show')".equals(lastScript(game)));
        // a zero or unreadable heartbeat is ignored, unknown commands only logged
        alert(game, "heartbeat:0");
        alert(game, "heartbeat:x");
        alert(game, "no_such_command");
        assertTrue(confirm(game, "get_sound"));
    }
}
