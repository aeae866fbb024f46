package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrodex.sgp.api.ApiCallback;
import com.solrodex.sgp.api.GetOnlyFbApi;
import com.solrodex.sgp.api.GetPlayApi;
import com.solrodex.sgp.common.SgpResource;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules the platform jobs rest on: device-user and account answers, ids kept on the device, settings. */
public class RulesTest extends AppTest {


    @Test
    public void deviceUserAnswers() throws Exception {
        // The listener is fed JSON directly instead of through a network call, so each answer
        // below reaches the callback at once and in order.
        DeviceUserApi api = new DeviceUserApi(Host.app());
        DeviceUserInfo asked = new DeviceUserInfo("aid-1", "101", "", "", "", "", 0);
        List<String> answers = new ArrayList<>();
        api.getDeviceUser(new DeviceUserApi.DeviceUserCallback() {
            @Override
            public void onFinish(DeviceUserInfo info) {
                answers.add("finish " + info.getAuthCode());
            }

            @Override
            public void onError(int code) {
                answers.add("error " + code);
            }
        }, asked);
        JSONObject entry = new JSONObject().put("androidId", "aid-1").put("appId", "101").put("authCode", "A1");
        // A complete entry whose androidId and appId match the request finishes with the entry's
        // auth code.
        api.responseListener.onJsonReceived(new JSONObject().put("status", 200).put("entry", entry));
        api.responseListener.onJsonReceived(new JSONObject().put("status", 200)
                .put("entry", new JSONObject(entry.toString()).put("facebookId", JSONObject.NULL)));
        // A 202 without an entry still finishes, but with an empty auth code.
        api.responseListener.onJsonReceived(new JSONObject().put("status", 202));
        api.responseListener.onJsonReceived(new JSONObject().put("status", 200)
                .put("entry", new JSONObject(entry.toString()).put("androidId", "aid-2")));
        api.responseListener.onJsonReceived(new JSONObject().put("status", 200)
                .put("entry", new JSONObject().put("appId", "101")));
        // The expected answers map as follows: an unknown androidId gives 999, an entry without
        // androidId gives 600, a missing status gives 0, a status sent as the string "200" gives
        // 900, and a null answer gives 0.
        api.responseListener.onJsonReceived(new JSONObject());
        api.responseListener.onJsonReceived(new JSONObject().put("status", "200"));
        api.responseListener.onJsonReceived(null);
        assertEquals(List.of("finish A1", "finish A1", "finish ", "error 999", "error 600", "error 0", "error 900", "error 0"), answers);
    }

    @Test
    public void accountAnswers() throws Exception {
        List<String> answers = new ArrayList<>();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onFinished(int httpCode, TermUserInfo info) {
                answers.add(httpCode + " " + info.getAuthCode() + " " + info.getFacebookId());
            }

            @Override
            public void onError(int httpCode) {
                answers.add("error " + httpCode);
            }
        };
        String url = "http://127.0.0.1:18080/pf/account/get";
        // The second TermUserInfo argument is the auth code and the fourth the Facebook id. The
        // server answers 404 for the unknown code "nobody", and GetPlayApi reports that through
        // onError.
        new GetPlayApi(url, "ua", "0").send(callback, new TermUserInfo("1", "nobody", null, null));
        Host.waitFor(() -> answers.size() == 1);
        // GetOnlyFbApi turns the same 404 into onFinished, with a null auth code and the Facebook
        // id it sent.
        new GetOnlyFbApi(url, "ua", "0").send(callback, new TermUserInfo("1", null, null, "fb-x"));
        Host.waitFor(() -> answers.size() == 2);
        // an answer that is no JSON object counts as no status
        new GetPlayApi("http://127.0.0.1:18080/pf/vm/members", "ua", "0").send(callback, new TermUserInfo("1", "a", null, null));
        Host.waitFor(() -> answers.size() == 3);
        // Each answer was awaited before the next request was sent, so this list order is fixed
        // even though every request completes on another thread.
        assertEquals(List.of("error 404", "404 null fb-x", "error 0"), answers);
    }

    @Test
    public void accountAndDeviceUserParsing() throws Exception {
        // The status arrives as the string "2" and is read as the int 2. The Facebook id is taken
        // from the snake_case key facebook_id.
        TermUserInfo user = new TermUserInfo(new JSONObject().put("termId", "7").put("authCode", "A")
                .put("facebook_id", "fb").put("status", "2").put("invitationCode", "I"));
        assertEquals("fb", user.getFacebookId());
        assertEquals(2, user.getStatus());
        // optional ids sent as null stay unset
        assertNull(new TermUserInfo(new JSONObject().put("termId", "7").put("authCode", "A")
                .put("googleId", JSONObject.NULL).put("facebook_id", JSONObject.NULL)).getFacebookId());
        // A missing termId and an empty authCode are both refused with a JSONException.
        for (JSONObject bad : new JSONObject[] {new JSONObject().put("authCode", "A"),
                new JSONObject().put("termId", "7").put("authCode", "")}) {
            try {
                new TermUserInfo(bad);
                fail(bad.toString());
            } catch (JSONException expected) {
            }
        }
        // Unlike TermUserInfo, DeviceUserInfo turns a JSON null id into an empty string.
        DeviceUserInfo device = new DeviceUserInfo(new JSONObject().put("androidId", "x")
                .put("googleId", JSONObject.NULL).put("facebookId", "f"), 200);
        assertEquals("", device.getGoogleId());
        assertEquals("f", device.getFacebookId());
        try {
            // An empty androidId is refused while the object is being built.
            new DeviceUserInfo("", "101", "", "", "", "", 0);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void platformIdsWinOverLocalOnes() throws Exception {
        SgpApplication app = Host.app();
        // These calls write the ids kept on the device: the term id, then the auth code with its
        // Google and Facebook ids.
        SgpUtility.setTermId(app, "local-term");
        SgpUtility.setAuthCode(app, "local-auth", "g", "f");
        // a Google id set before the stored ids are read keeps them
        app.setGoogleId("g2");
        // The stored triple reads back as auth code, Google id and Facebook id. Here the stored
        // "g" has been replaced by "g2".
        assertEquals("local-auth,g2,f", String.join(",", SgpUtility.getAuthCode(app)));
        // A device user with empty term and auth codes leaves the local ids in place, and because
        // a local auth code exists, no new id may be created.
        app.setDeviceUser(new DeviceUserInfo("aid", "101", "", "", "", "", 0));
        assertEquals("local-term", app.getTermId());
        assertEquals("local-auth", app.getAuthCode());
        assertFalse(app.canCreateNewId());
        // Non-empty platform ids replace the local ones.
        app.setDeviceUser(new DeviceUserInfo("aid", "101", "pf-term", "pf-auth", "", "", 0));
        assertEquals("pf-term", app.getTermId());
        assertEquals("pf-auth", app.getAuthCode());
        // getGsParam appends the auth code as opensocial_owner_id, then the term id and market
        // type 2, to the prefix it is given.
        assertEquals("x?opensocial_owner_id=pf-auth&sgp_term_id=pf-term&sgp_market_type=2", app.getGsParam("x?"));
    }

    @Test
    public void authCodeUpdateRules() throws Exception {
        SgpApplication app = Host.app();
        app.setDeviceUser(new DeviceUserInfo("aid", "101", "", "", "", "", 0));
        // The stored ids are read once before the updates start.
        app.getAuthCode();
        app.setAuthCode(new TermUserInfo("1", "A", "g1", null));
        assertEquals("A,g1,", String.join(",", SgpUtility.getAuthCode(app)));
        // same code: new ids are added, empty ones never clear
        app.setAuthCode(new TermUserInfo("1", "A", null, "f1"));
        assertEquals("A,g1,f1", String.join(",", SgpUtility.getAuthCode(app)));
        // a new code replaces every id
        app.setAuthCode(new TermUserInfo("1", "B", null, null));
        assertEquals("B,,", String.join(",", SgpUtility.getAuthCode(app)));
        // An empty auth code is ignored as a whole: its Google and Facebook ids are not stored
        // either.
        app.setAuthCode(new TermUserInfo("1", "", "g", "f"));
        assertEquals("B,,", String.join(",", SgpUtility.getAuthCode(app)));
    }

    @Test
    public void settingsParsing() {
        SgpResource res = Host.app().getResource();
        // These values come from the app's settings resources: svno 2, a developer build that is
        // not a release build, and DEBUG_MODE on.
        assertEquals(2, res.getSvno());
        assertTrue(res.isDeveloper());
        assertFalse(res.isRelease());
        assertTrue(res.getBooleanValue("DEBUG_MODE"));
        assertFalse(res.getBooleanValue("ENABLE_WEB_BACK"));
        // An unknown key reads as false for a boolean and as null for a string.
        assertFalse(res.getBooleanValue("NO_SUCH_SETTING"));
        assertNull(res.getResourceString("NO_SUCH_SETTING"));
        // Drawables are looked up by name, and a found resource has an id above 0.
        assertTrue(res.getResourceDrawableId("sgp_top_key_visual") > 0);
    }
}
