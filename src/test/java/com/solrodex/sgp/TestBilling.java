/*
 * Stands in, in-process, for Play's IInAppBillingService so that the app's billing code can be
 * tested against it. register() makes the package manager resolve Play's billing bind intent and
 * makes bindService hand back this stub. The stub keeps three pieces of state the tests can read
 * or change: the catalog in skuDetails, the purchases in owned and the consumed tokens. buy()
 * records a purchase as owned and returns the intent Play would give the activity. Until
 * consumePurchase removes that token, getPurchases lists it and getBuyIntent refuses the same sku.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play billing service that a test registers itself: it sells the products it is given, and
 * keeps what the user owns until it is consumed. Nothing else ever registers one.
 */
public class TestBilling extends IInAppBillingService.Stub {
    /**
     * Detail JSON keyed by productId. For example, a product with title "100 Coins" and price
     * "120" is stored with the title "100 Coins (SGP Game)" and the price "¥120".
     */
    public final Map<String, JSONObject> skuDetails = new LinkedHashMap<>();
    /** Owned, unconsumed purchases by token: [purchase JSON, signature]. */
    public final Map<String, String[]> owned = new LinkedHashMap<>();
    public final ArrayList<String> consumed = new ArrayList<>();
    /**
     * The answer to isBillingSupported. 0 is Play billing's OK code; a test sets another value to
     * make billing look unavailable.
     */
    public int supported = 0;
    /**
     * Counts purchases: the first buy() uses 1 for its order id, token and signature.
     */
    private int orders = 0;

    public TestBilling(JSONArray products) throws JSONException {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            // productId, title and price must all be present, or getString throws JSONException
            // and the constructor fails.
            skuDetails.put(product.getString("productId"), new JSONObject()
                    .put("productId", product.getString("productId"))
                    .put("title", product.getString("title") + " (SGP Game)")
                    .put("price", "¥" + product.getString("price")));
        }
    }

    /** Registers this service as Play's billing service on the device. */
    public TestBilling register() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // Two steps are needed. The resolve info makes a query for the bind intent find a service,
        // and the bind mapping delivers this stub as the binder to the app's connection.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "InAppBillingService"), this);
        return this;
    }

    /** The user buys sku: what Play hands back to the app's activity. */
    public Intent buy(String sku) throws JSONException {
        // For the first purchase this gives the token "token-1", the order id "GPA.1" and the
        // signature "sig-1".
        String token = "token-" + (++orders);
        String json = new JSONObject().put("orderId", "GPA." + orders).put("productId", sku)
                .put("purchaseToken", token).put("purchaseState", 0).toString();
        // The purchase is recorded as owned before the result is returned.
        owned.put(token, new String[] {json, "sig-" + orders});
        // These are the extras Play puts in a purchase result, with RESPONSE_CODE 0 meaning
        // success.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", "sig-" + orders);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return supported;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // Unknown skus are skipped without an error, and RESPONSE_CODE is always 0, so a request
        // for unknown skus returns an empty list.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (skuDetails.containsKey(sku)) {
                details.add(skuDetails.get(sku).toString());
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle bundle = new Bundle();
        for (String[] purchase : owned.values()) {
            // The sku is matched as a quoted string, so "sgp.coin.1" does not match an owned
            // "sgp.coin.100".
            if (purchase[0].contains("\"" + sku + "\"")) {
                // 7 is Play billing's item-already-owned code, and no buy intent is included with
                // it.
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        // 4 is Play billing's item-unavailable code. The buy intent is attached both for 0 and for
        // 4.
        bundle.putInt("RESPONSE_CODE", skuDetails.containsKey(sku) ? 0 : 4);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(Host.app(), 0,
                new Intent("com.android.vending.BUY").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // All owned purchases are returned in one page, and the continuation token is ignored.
        // Data and signatures share positions, in the order they were bought.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // 8 is Play billing's item-not-owned code, so consuming the same token a second time
        // returns 8.
        if (owned.remove(purchaseToken) == null) {
            return 8;
        }
        consumed.add(purchaseToken);
        return 0;
    }
}
