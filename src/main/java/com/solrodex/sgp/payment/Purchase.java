/*
 * Parses one purchase JSON string into product ID, order ID and token, keeping the raw string and
 * its signature beside the item type.
 */
package com.solrodex.sgp.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play の購入情報1件
 */
public class Purchase {
    public String type;
    public String productId;
    public String signature;
    /** Google Play から受け取った購入情報のJSON文字列 */
    public String signatureItems;
    private String orderId;
    private String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Null data fails with the same exception type as malformed JSON, so callers can handle
        // both the same way.
        if (jsonPurchaseInfo == null) {
            throw new JSONException("purchase data is null");
        }
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.type = itemType;
        // Kept exactly as received rather than rebuilt from json, whose output order and escaping
        // may differ.
        this.signatureItems = jsonPurchaseInfo;
        this.signature = signature;
        // Missing fields become empty strings.
        this.productId = json.optString("productId");
        this.orderId = json.optString("orderId");
        this.token = json.optString("purchaseToken");
    }

    public String getSku() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + type + "):" + signatureItems;
    }
}
