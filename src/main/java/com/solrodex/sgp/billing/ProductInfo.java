/*
 * Parses one SKU details JSON string into its product ID, title and price, keeping the item type
 * passed in.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play の商品詳細(SKU Details)1件
 */
public class ProductInfo {
    private final String itemType;
    private final String sku;
    private final String title;
    private final String price;

    public ProductInfo(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        this.itemType = itemType;
        // getString throws JSONException when productId is missing, so construction fails, while
        // title and price fall back to empty strings through optString.
        this.sku = json.getString("productId");
        this.title = json.optString("title");
        this.price = json.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
