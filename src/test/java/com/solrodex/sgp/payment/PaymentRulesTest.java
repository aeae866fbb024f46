/*
 * Pins down the payment rules the app relies on: how a store price string becomes a currency unit
 * and amount in the receipt JSON, how the product list is parsed and cut into SKU batches of
 * twenty, which page code each purchase status maps to, how the stub platform answers receipts,
 * and how BillingHelper turns setup, purchase results and Play response codes into listener calls.
 * Tests drive ProductCatalog, ReceiptSender and BillingHelper directly, with TestBilling standing
 * in for the device billing service and the inherited server answering receipt posts.
 */
package com.solrodex.sgp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solrodex.sgp.AppTest;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.TestBilling;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The rules purchases and recovery rest on: prices, product batches, receipt answers, Play's codes. */
public class PaymentRulesTest extends AppTest {

    private static JSONObject receipt(String price) throws Exception {
        // Builds a receipt for a fixed purchase so only the price string varies between calls.
        Purchase purchase = new Purchase("inapp", "{\"productId\":\"p\",\"orderId\":\"o\",\"purchaseToken\":\"t\"}", "s");
        return new JSONObject(PurchaseJsonFormatter.buildPurchaseJson(purchase, price));
    }

    @Test
    public void pricesSplitIntoUnitAndAmount() throws Exception {
        // Digits are kept with grouping commas dropped, a comma before exactly two trailing digits
        // becomes the decimal point, and the remaining symbol becomes the unit in percent-encoded
        // form; a price with no digits, or null, gives amount 0.
        assertEquals("1234.50", receipt("$1,234.50").getString("currency_price"));
        assertEquals("%24", receipt("$1,234.50").getString("currency_unit"));
        assertEquals("1200", receipt("¥1,200").getString("currency_price"));
        assertEquals("%C2%A5", receipt("¥1,200").getString("currency_unit"));
        assertEquals("3.99", receipt("3,99 €").getString("currency_price"));
        assertEquals("%E2%82%AC", receipt("3,99 €").getString("currency_unit"));
        assertEquals("0", receipt("free").getString("currency_price"));
        assertEquals("0", receipt(null).getString("currency_price"));
        // The purchase's original JSON is carried as the signature_items object.
        assertEquals("p", receipt("1").getJSONObject("signature_items").getString("productId"));
    }

    @Test
    public void productListIsParsedAndBatchedByTwenty() throws Exception {
        JSONArray entry = new JSONArray();
        for (int i = 0; i < 45; i++) {
            entry.put(new JSONObject().put("productId", "p" + i).put("price", "100").put("coin", "10")
                    .put("status", i == 44 ? "1" : "0"));
        }
        JSONObject list = new JSONObject().put("status", 200).put("entry", entry);
        ProductCatalog catalog = new ProductCatalog(Host.app());
        // All 45 entries count, including the one whose status is 1.
        assertEquals(45, catalog.getListLength(list));
        assertEquals(45, catalog.parseAllProducts(list).size());
        // Batches of twenty: batch 0 is p0..p19, batch 1 is p20..p39, batch 2 is p40..p44 minus
        // p44 whose status is 1, giving 4; batch 3 starts past the end and yields null.
        assertEquals(20, catalog.buildSkuBundle(list, 0).getStringArrayList("ITEM_ID_LIST").size());
        // the third batch holds p40..p44; p44 is not on sale
        assertEquals(4, catalog.buildSkuBundle(list, 2).getStringArrayList("ITEM_ID_LIST").size());
        assertNull(catalog.buildSkuBundle(list, 3));
        // A non-200 list gives null from parseAllProducts and 0 from getListLength.
        assertNull(catalog.parseAllProducts(new JSONObject().put("status", 404)));
        assertEquals(0, catalog.getListLength(new JSONObject().put("status", 500)));
    }

    @Test
    public void pageCodesForPurchaseStatuses() {
        SgpWebviewActivity activity = new SgpWebviewActivity();
        // Pairs of purchase status and expected page code: -1005 gives 200, 200 and 201 give 100,
        // 430 gives 902, 437 gives 904, 500 and unlisted 999 give 903, and 7 gives 900.
        int[][] codes = {{-1005, 200}, {200, 100}, {201, 100}, {430, 902}, {437, 904}, {500, 903}, {999, 903}, {7, 900}};
        for (int[] code : codes) {
            assertEquals(String.valueOf(code[0]), code[1], activity.callbackReturnStatus(code[0]));
        }
    }

    @Test
    public void receiptAnswers() throws Exception {
        // Only auth-r is known to the server, which makes stranger unknown below.
        server.accounts.put("auth-r", new stub.platform.PlatformServer.Account());
        server.accounts.get("auth-r").authCode = "auth-r";
        List<String> answers = new ArrayList<>();
        ReceiptSender.ReceiptCallback callback = (status, consume, data) -> answers.add(status + " " + consume + " " + data);
        String url = "http://127.0.0.1:18080/pf/payment/receipt";
        String data = PurchaseJsonFormatter.buildPurchaseJson(new Purchase("inapp",
                "{\"productId\":\"sgp.coin.100\",\"orderId\":\"GPA.9\",\"purchaseToken\":\"t\"}", "s"), "¥120");
        // The same order id GPA.9 is sent twice, then once more for an unknown account; each send
        // waits for its answer so the order in answers is fixed.
        new ReceiptSender(Host.app(), "auth-r", "1", "ua", "GPA.9").sendReceipt(callback, url, data);
        Host.waitFor(() -> answers.size() == 1);
        new ReceiptSender(Host.app(), "auth-r", "1", "ua", "GPA.9").sendReceipt(callback, url, data);
        Host.waitFor(() -> answers.size() == 2);
        new ReceiptSender(Host.app(), "stranger", "1", "ua", "GPA.9").sendReceipt(callback, url, data);
        Host.waitFor(() -> answers.size() == 3);
        // A first receipt answers 201 with product and coin data and consume true, a repeated
        // order answers 430 and still consumes, an unknown account answers 401 and does not
        // consume.
        assertEquals("201 true {\"productId\":\"sgp.coin.100\",\"coin\":\"100\"}", answers.get(0));
        assertEquals(List.of("430 true null", "401 false null"), answers.subList(1, 3));
    }

    @Test
    public void billingSetupAndPurchaseResults() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        BillingHelper.SetupListener setup = new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(int code, String msg) {
                results.add("ready " + code);
            }

            @Override
            public void onSetupFailed(int code, String msg) {
                results.add("failed " + code);
            }
        };
        // no billing service on the device: unavailable, that is unpaid
        new BillingHelper(activity).startSetup(setup);
        TestBilling billing = new TestBilling(server.products()).register();
        // With support reported as 3 setup still fails with 3; only 0 reaches onSetupFinished.
        billing.supported = 3;
        new BillingHelper(activity).startSetup(setup);
        Host.idleFor(0);
        billing.supported = 0;
        BillingHelper helper = new BillingHelper(activity);
        helper.startSetup(setup);
        Host.idleFor(0);
        assertEquals(List.of("failed 3", "failed 3", "ready 0"), results);

        BillingHelper.PurchaseListener purchase = new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(int code, String reason, Purchase bought) {
                results.add("finished " + code + " " + (bought == null ? null : bought.getSku()));
            }

            @Override
            public void onPurchaseError(int code, String reason) {
                results.add("error " + code);
            }
        };
        results.clear();
        helper.launchPurchaseFlow(purchase, 5, "sgp.coin.100");
        // A request code other than the one passed to launchPurchaseFlow is not handled and
        // returns false.
        assertFalse(helper.handleActivityResult(6, Activity.RESULT_OK, null));
        // Null data and unparseable purchase data both give -1002, a cancelled result with
        // response code 1 gives -1005, and a nonzero response code such as 6 finishes without a
        // purchase.
        helper.handleActivityResult(5, Activity.RESULT_OK, null);
        helper.handleActivityResult(5, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        helper.handleActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "not json"));
        helper.handleActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        Intent bought = billing.buy("sgp.coin.100");
        helper.handleActivityResult(5, Activity.RESULT_OK, bought);
        // sgp.coin.100 was bought and not consumed, so launching it again reports 7, Play's
        // item-already-owned code.
        helper.launchPurchaseFlow(purchase, 5, "sgp.coin.100");
        assertEquals(List.of("error -1002", "error -1005", "error -1002", "finished 6 null",
                "finished 0 sgp.coin.100", "error 7"), results);

        Purchase owned = helper.queryPurchases().get(0);
        // The first consume succeeds; consuming the same purchase again returns false.
        assertTrue(helper.consumeItem(owned));
        assertFalse(helper.consumeItem(owned));
        Bundle unknown = new Bundle();
        unknown.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(List.of("sgp.coin.550", "nothing")));
        // Only SKUs the billing service knows appear in the details map, so the unknown id is
        // dropped; a null bundle gives null.
        assertEquals("[sgp.coin.550]", helper.getProductDetails(unknown).keySet().toString());
        assertNull(helper.getProductDetails(null));
    }
}
