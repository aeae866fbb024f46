/*
 * Builds a request to fetch the product list, then turns the server's JSON answer into
 * PurchaseItem objects keyed by productId. parseAllProducts reads every entry, while
 * buildSkuBundle reads one page of 20 entries through parsePagedProducts and packs the IDs of
 * completed items into a Bundle under "ITEM_ID_LIST". productIds and productInfoMap are shared
 * state that each parse replaces and that release clears. A status other than 200 goes through
 * notifyResult, which calls the ResultCallback at most once and then releases the instance.
 */
package com.solrodex.sgp.payment;

import android.content.Context;
import android.os.Bundle;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.PurchaseItem;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.log.Logger;
import com.solrodex.sgp.net.ProductListRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog {
    static final String TAG = ProductCatalog.class.getSimpleName();

    /**
     * 課金アイテムIDのリスト
     */
    private ArrayList<String> productIds = null;

    /**
     * SGP商品情報 Map.
     */
    private HashMap<String, PurchaseItem> productInfoMap = null;

    /**
     * Fetch result callback.
     */
    private ResultCallback callback = null;

    /**
     * コンテキスト.
     */
    private Context context;

    /**
     * Constructor.
     */
    public ProductCatalog(Context context) {
        // A null context leaves the field null, and fetchProductList then passes null to
        // SgpUtility and SgpResource.
        if (context != null) {
            this.context = context;
        }
    }

    /**
     * 課金企画一覧情報を取得する.
     */
    public void fetchProductList(ProductListRequest.Callback callback) {

        String ua = SgpUtility.getUserAgent(context);

        final SgpResource resource = new SgpResource(context);

        String appId = resource.getResourceString("APPID");
        String payUrlKey = resource.getResourceString("PAYMENT_URL");

        // No separator is inserted, so "get" is appended directly to the PAYMENT_URL resource
        // value.
        String productListUrl = payUrlKey + "get";

        // The answer goes to the callback passed in here, not to this class's ResultCallback
        // field.
        ProductListRequest productListRequest = new ProductListRequest(productListUrl, appId, ua);
        productListRequest.setCallback(callback);
        productListRequest.execute();
    }

    /**
     * 商品ID一覧を抽出する.
     *
     * @param productInfoMap 情報取得した全商品のマップ
     * @return 商品ID一覧のリスト
     */
    private ArrayList<String> extractOnSaleIds(HashMap<String, PurchaseItem> productInfoMap) {
        // Keeps only the keys whose item reports isCompleted; the order follows HashMap iteration,
        // not the server's entry order.
        final ArrayList<String> resultIds = new ArrayList<>();
        PurchaseItem purchaseItem = new PurchaseItem();
        Logger.logDebug(TAG, "extractSkuData pfDataMap.size() " + productInfoMap.size());

        Iterator<String> keys = productInfoMap.keySet().iterator();

        while (keys.hasNext()) {
            String key = keys.next();
            purchaseItem.reset();
            purchaseItem = productInfoMap.get(key);
            if (!purchaseItem.isCompleted()) {
                Logger.logDebug(TAG, "isOnSale false " + key);
                continue;
            }

            resultIds.add(key);
        }

        return resultIds;
    }

    /**
     * JSONObjectをPurchaseItemに変換.
     */
    public HashMap<String, PurchaseItem> parseAllProducts(JSONObject json) {
        Logger.logInfo(TAG, "conversionAllPfData");

        // Both fields are replaced before parsing, so data from an earlier call never mixes with
        // this one.
        productInfoMap = new HashMap<>();
        productIds = new ArrayList<>();
        try {
            // -1 marks a null json, which then falls through to notifyResult(-1, null).
            int status = -1;
            if (json != null) {
                status = getStatus(json);
            }
            Logger.logInfo(TAG, "conversionAllPfData status = " + status);

            // For any status other than 200, notifyResult calls release, which sets productInfoMap
            // to null, so the method returns null; 200 without "entry" returns an empty map.
            if (status == 200) {
                if(json.has("entry")) {
                    JSONArray jsonArray = (JSONArray) json.get("entry");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonItem = jsonArray.getJSONObject(i);
                            PurchaseItem purchaseItem = new PurchaseItem();
                            // An entry without productId leaves sku null and is skipped entirely.
                            if( jsonItem.has("productId") ) {
                                purchaseItem.sku = jsonItem.getString("productId");
                            }
                            if (purchaseItem.sku != null) {
                                if( jsonItem.has("price") ) {
                                    // Numbers arrive as strings; a non-numeric value throws
                                    // NumberFormatException, which the JSONException handler below
                                    // does not catch.
                                    purchaseItem.price = Integer.parseInt(jsonItem.getString("price"));
                                }
                                if(jsonItem.has("coin")) {
                                    purchaseItem.coin = Integer.parseInt(jsonItem.getString("coin"));
                                }
                                if(jsonItem.has("status")) {
                                    purchaseItem.status = Integer.parseInt(jsonItem.getString("status"));
                                }

                                productInfoMap.put(purchaseItem.sku, purchaseItem);
                                // Unlike the map, this list keeps a productId that appears twice.
                                productIds.add(purchaseItem.sku);
                            }
                        }
                    }
                }
            } else if( status == 404) {
                notifyResult(404, "404 error");
            } else {
                notifyResult(status, null);
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "JSONException" + e.getMessage());
            notifyResult(-1, null);
        }

        return productInfoMap;
    }

    /**
     * JSONObjectをPurchaseItemに変換.
     */
    private HashMap<String, PurchaseItem> parsePagedProducts(JSONObject jsonObject, int repetitionCounts) {
        Logger.logInfo(TAG, "conversionPfData repetitionCounts = " + repetitionCounts);

        final int TRANSMISSION_COUNT = 20;

        productInfoMap = new HashMap<>();
        productIds = new ArrayList<>();

        // First index of the requested page; for example, repetitionCounts 2 gives counter 40, so
        // entries 40 to 59 are read.
        int counter = TRANSMISSION_COUNT * repetitionCounts;

        try {
            int status = -1;
            if (jsonObject != null) {
                status = getStatus(jsonObject);
            }
            Logger.logInfo(TAG, "conversionPfData status = " + status);

            if (status == 200) {

                if(jsonObject.has("entry")) {
                    JSONArray jsonArray = (JSONArray) jsonObject.get("entry");
                    if (jsonArray != null) {
                        Logger.logInfo(TAG, "conversionPfData jsonArray.length = " + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Indices below counter are skipped, and the loop stops once i reaches
                            // counter + 20 (60 in the example above).
                            if(counter <= i) {
                                if(counter + TRANSMISSION_COUNT <= i) {
                                    break;
                                } else {
                                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                                    PurchaseItem purchaseItem = new PurchaseItem();
                                    if( jsonItem.has("productId") ) {
                                        purchaseItem.sku = jsonItem.getString("productId");
                                    }
                                    if (purchaseItem.sku != null) {
                                        if( jsonItem.has("price") ) {
                                            purchaseItem.price = Integer.parseInt(jsonItem.getString("price"));
                                        }
                                        if(jsonItem.has("coin")) {
                                            purchaseItem.coin = Integer.parseInt(jsonItem.getString("coin"));
                                        }
                                        if(jsonItem.has("status")) {
                                            purchaseItem.status = Integer.parseInt(jsonItem.getString("status"));
                                        }

                                        productInfoMap.put(purchaseItem.sku, purchaseItem);
                                        productIds.add(purchaseItem.sku);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if( status == 404) {
                notifyResult(404, "404 error");
            } else {
                notifyResult(status, null);
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "JSONException" + e.getMessage());
            notifyResult(-1, null);
        }

        return productInfoMap;
    }

    /**
     * JSONからステータス取得
     */
    private int getStatus(JSONObject json) {
        // Returns -1 when "status" is absent; the cast expects the value to be stored as an
        // integer, not a string.
        int status = -1;
        try {
            status = (int) json.get("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * 通知する.
     */
    private void notifyResult(int status, String msg) {
        // Null-checked because a notification may come after an earlier one has already cleared
        // the callback.
        if (callback != null) {
            callback.onResult(status, msg);
        }
        callback = null;
        // Any failure status clears context and both collections, so the instance cannot be reused
        // for fetching.
        if (status != 200) {
            release();
        }
    }

    /**
     * リクエスト用Bundle作成.
     */
    public Bundle buildSkuBundle(JSONObject jsonObject, int repetitionCounts) {
        Logger.logDebug(TAG, "getRequestSkuBundle repetitionCounts = " + repetitionCounts);

        // Only the requested page of 20 entries ends up in the map and the Bundle.
        productInfoMap = this.parsePagedProducts(jsonObject, repetitionCounts);
        return buildItemIdBundle(productInfoMap);
    }

    /**
     * 課金企画一覧情報の長さを取得する.
     */
    public int getListLength(JSONObject jsonObject) {
        int length = 0;
        // Returns 0 for a null json, a status other than 200, a missing "entry", or a read error,
        // so callers can compute pages from it without checks.
        if (jsonObject != null && getStatus(jsonObject) == 200) {
            if(jsonObject.has("entry")) {
                try {
                    length = ((JSONArray) jsonObject.get("entry")).length();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Logger.logDebug(TAG, "listLength length = " + length);

        return length;
    }

    /**
     * リクエストのBundleを作成.
     */
    private Bundle buildItemIdBundle(HashMap<String, PurchaseItem> productInfoMap) {
        Logger.logDebug(TAG, "getRequestBundle");

        Bundle reqBundle = null;

        // Overwrites productIds with the filtered list, so after this call it no longer holds
        // every parsed ID.
        productIds = extractOnSaleIds(productInfoMap);
        // Returns null instead of an empty Bundle when no item is completed.
        if (productIds != null && productIds.size() > 0) {
            reqBundle = new Bundle();
            reqBundle.putStringArrayList("ITEM_ID_LIST", productIds);
        }

        return reqBundle;
    }

    /**
     * Release.
     */
    private void release() {
        Logger.logDebug(TAG, "destroy");

        // After release, fetchProductList would pass a null context to SgpUtility and SgpResource.
        context = null;

        callback = null;

        productIds = null;

        productInfoMap = null;
    }

    /**
     * Result Callback.
     */
    public interface ResultCallback {
        /**
         * statusCode is -1 for a null answer or a parse error; message is "404 error" only for 404
         * and null otherwise.
         */
        void onResult (int statusCode, String message);
    }
}
