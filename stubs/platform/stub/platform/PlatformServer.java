// Stand-in for the game's platform and game server, which can't be had here: a small HTTP server
// on this machine's loopback answering the URLs the app's settings name (PF_URL, GS_URL,
// PAYMENT_URL), from state kept in memory and computed from the requests. Products, Tapjoy
// placements and the member list come from products.json beside this file.
package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {
    public static final int PORT = 18080;

    /** One account on the platform. */
    public static class Account {
        public String termId;
        public String authCode;
        public String invitationCode;
        public String facebookId = "";
        /** Above 0: play is restricted. */
        public int status = 0;

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("termId", termId);
            json.put("authCode", authCode);
            json.put("invitationCode", invitationCode);
            if (!facebookId.isEmpty()) {
                json.put("facebook_id", facebookId);
            }
            json.put("userType", "0");
            json.put("status", String.valueOf(status));
            return json;
        }
    }

    public final Map<String, Map<String, String>> deviceUsers = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Map<String, String>> pushTokens = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, JSONObject> receipts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every request as "METHOD path", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** When set, the page check answers 499: the app must be updated. */
    public volatile boolean newVersionRequired = false;
    /** The page check answers that the page is unknown (its entry is null). */
    public volatile boolean pageMissing = false;

    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private int nextTermId = 1000;
    private HttpServer server;

    public PlatformServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/platform/stub/platform/products.json")), StandardCharsets.UTF_8));
    }

    public PlatformServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String appId() {
        return data.optString("appId");
    }

    /** The products from products.json; a test's own billing service sells the same ones. */
    public JSONArray products() throws JSONException {
        return data.getJSONArray("products");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        requests.add(method + " " + path);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        int status;
        String body;
        try {
            Object[] answer;
            synchronized (this) {
                answer = route(method, path, params);
            }
            status = (Integer) answer[0];
            body = answer[1] == null ? "{}" : answer[1].toString();
        } catch (JSONException e) {
            status = 500;
            body = "{}";
        }
        String type = path.startsWith("/game/") && "GET".equals(method) ? "text/html" : "application/json";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object[] route(String method, String path, Map<String, String> p) throws JSONException {
        if (path.startsWith("/game/")) {
            if ("GET".equals(method)) {
                String title = path.substring("/game/".length());
                return answer(200, "<html><head><title>" + title + "</title></head><body><h1>" + title
                        + "</h1></body></html>");
            }
            // The app's page check (a POST to the page's URL)
            return newVersionRequired ? answer(499, null) : answer(200, new JSONObject().put("entry", pageMissing ? JSONObject.NULL : "ok"));
        }
        switch (path) {
            case "/pf/deviceuser/get": return deviceUserGet(p);
            case "/pf/deviceuser/set": return deviceUserSet(p);
            case "/pf/deviceuser/delete":
                return answer(deviceUsers.remove(p.get("androidId")) != null ? 200 : 404, null);
            case "/pf/account/create": return accountCreate(p);
            case "/pf/account/get": return accountGet(p);
            case "/pf/account/link": return accountLink(p);
            case "/pf/payment/get":
                if (!appId().equals(p.get("appId"))) {
                    return answer(404, null);
                }
                return answer(200, new JSONObject().put("entry", products()));
            case "/pf/payment/receipt": return receipt(p);
            case "/pf/push/register":
                if (empty(p.get("token"))) {
                    return answer(400, null);
                }
                pushTokens.put(p.get("token"), p);
                return answer(200, null);
            case "/pf/tapjoy/placement":
                if (!appId().equals(p.get("appId"))) {
                    return answer(404, null);
                }
                return answer(200, new JSONObject().put("data", new JSONObject().put("tapjoy",
                        new JSONObject().put("placement", data.getJSONArray("tapjoyPlacements")))));
            case "/pf/vm/members":
                return answer(200, data.getJSONArray("members"));
            default:
                return answer(404, null);
        }
    }

    private Object[] deviceUserGet(Map<String, String> p) throws JSONException {
        if (empty(p.get("androidId"))) {
            return answer(400, null);
        }
        Map<String, String> user = deviceUsers.get(p.get("androidId"));
        if (user == null) {
            // A new device: accepted, nothing stored yet
            return answer(202, null);
        }
        JSONObject entry = new JSONObject(user);
        entry.put("androidId", p.get("androidId"));
        entry.put("appId", appId());
        return answer(200, new JSONObject().put("entry", entry));
    }

    private Object[] deviceUserSet(Map<String, String> p) {
        if (empty(p.get("androidId"))) {
            return answer(400, null);
        }
        Map<String, String> user = new HashMap<>();
        for (String key : new String[] {"termId", "authCode", "googleId", "facebookId"}) {
            user.put(key, p.getOrDefault(key, ""));
        }
        deviceUsers.put(p.get("androidId"), user);
        return answer(201, null);
    }

    private Object[] accountCreate(Map<String, String> p) throws JSONException {
        String facebookId = p.getOrDefault("facebookId", "");
        if (!facebookId.isEmpty() && byFacebook(facebookId) != null) {
            // This Facebook id already has an account
            return answer(432, null);
        }
        Account account = new Account();
        account.termId = String.valueOf(nextTermId++);
        account.authCode = token(16);
        account.invitationCode = token(4).toUpperCase();
        account.facebookId = facebookId;
        accounts.put(account.authCode, account);
        return answer(201, new JSONObject().put("entry", account.toJson()));
    }

    private Object[] accountGet(Map<String, String> p) throws JSONException {
        String authCode = p.getOrDefault("authCode", "");
        String facebookId = p.getOrDefault("facebookId", "");
        Account account;
        if (!facebookId.isEmpty()) {
            account = byFacebook(facebookId);
        } else if (!authCode.isEmpty()) {
            account = accounts.get(authCode);
        } else {
            return answer(400, null);
        }
        if (account == null) {
            return answer(404, null);
        }
        return answer(200, new JSONObject().put("entry", account.toJson()));
    }

    private Object[] accountLink(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("authCode", ""));
        String facebookId = p.getOrDefault("facebookId", "");
        if (account == null) {
            return answer(404, null);
        }
        Account linked = byFacebook(facebookId);
        if (facebookId.isEmpty() || (linked != null && linked != account)) {
            return answer(433, null);
        }
        account.facebookId = facebookId;
        return answer(201, null);
    }

    private Object[] receipt(Map<String, String> p) throws JSONException {
        Account account = accounts.get(p.getOrDefault("auth_code", ""));
        if (account == null) {
            return answer(401, null);
        }
        JSONObject receipt;
        JSONObject purchase;
        try {
            receipt = new JSONObject(p.getOrDefault("receipt", ""));
            purchase = receipt.getJSONObject("signature_items");
        } catch (JSONException e) {
            return answer(400, null);
        }
        String productId = receipt.optString("product_id");
        JSONObject product = null;
        JSONArray products = products();
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productId").equals(productId)) {
                product = products.getJSONObject(i);
            }
        }
        if (product == null || !productId.equals(purchase.optString("productId"))) {
            return answer(404, null);
        }
        String orderId = purchase.optString("orderId");
        if (receipts.containsKey(orderId)) {
            // Already granted: the purchase may be consumed
            return answer(430, null);
        }
        receipt.put("auth_code", account.authCode);
        receipts.put(orderId, receipt);
        JSONObject granted = new JSONObject().put("productId", productId).put("coin", product.getString("coin"));
        return answer(201, new JSONObject().put("data", granted.toString()));
    }

    private Account byFacebook(String facebookId) {
        for (Account account : accounts.values()) {
            if (!facebookId.isEmpty() && facebookId.equals(account.facebookId)) {
                return account;
            }
        }
        return null;
    }

    private String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder text = new StringBuilder();
        for (byte b : raw) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static Object[] answer(int status, Object body) {
        return new Object[] {status, body};
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
