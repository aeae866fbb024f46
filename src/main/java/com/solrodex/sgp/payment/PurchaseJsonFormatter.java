/*
 * Turns a Purchase and a display price into a one-line JSON string. parsePrice splits the price
 * into a currency unit and a plain decimal amount, the unit is URL-encoded as UTF-8, and the
 * purchase's signatureItems, signature and productId are appended as they are, with quantity fixed
 * at "1". Values are not JSON-escaped, and any exception while building returns null.
 */
package com.solrodex.sgp.payment;

import com.solrodex.sgp.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 決済用JSONフォーマットを作成するクラス
 *
 */

public class PurchaseJsonFormatter {


    static final String TAG = PurchaseJsonFormatter.class.getSimpleName();

    /**
     * 決済用JSONフォーマットを作成します
     * @param purchase　購入データ
     * @param price 商品価格
     * @return JSONデータ
     */
    public static String buildPurchaseJson(Purchase purchase, String price) {

        // The purchase must not be null: this line reads it before the try block, so a null throws
        // to the caller.
        Logger.logDebug(TAG, "makeData purchase.sku = " + purchase.getSku() + " price = " + price);

        // A null price becomes "0", which parses to unit "" and amount "0".
        if (price == null) {
            price = "0";
        }

        StringBuffer buf;
        try {

            buf = new StringBuffer();
            String[] parse = parsePrice(price);

            Logger.logDebug(TAG, "makeData price = " + price + " currency_unit = " + parse[0] + " currency_price = "
                    + parse[1]);

            buf.append("{\"currency_price\":\"").append(parse[1]).append("\"");

            // The unit that parsePrice found, encoded. For example, "$1,234.50" gives "%24".
            buf.append(",\"currency_unit\":\"").append(urlEncode(parse[0])).append("\"");

            buf.append(",\"quantity\":\"1").append("\"");

            // Written without quotes, so signatureItems must already be valid JSON.
            buf.append(",\"signature_items\":").append(purchase.signatureItems);

            buf.append(",\"signature\":\"").append(purchase.signature).append("\"");

            buf.append(",\"product_id\":\"").append(purchase.productId).append("\"");

            buf.append("}");

        } catch (Exception e) {

            Logger.logWarning(TAG, "makeData Exception");
            e.printStackTrace();
            return null;
        }

        return buf.toString();
    }


    /** 価格文字列を通貨単位と金額に分ける（金額が数値でなければ金額は"0"、通貨単位は元の文字列） */
    private static String[] parsePrice(String price) {
        // Example "12.99 USD": it starts with a digit, so the leading number is removed, leaving
        // unit "USD" and amount "12.99". A string with no number, such as "free", gives unit
        // "free" and amount "0".
        String trimmed = price.replaceAll("^ +| +$", "");

        String unitPart = trimmed.replaceFirst(trimmed.matches("^\\d.*") ? "^\\d+(?:.\\d+)*" : "\\d+(?:.\\d+)*$", "");

        String numberPart = trimmed.replace(unitPart, "");
        String currency_unit = unitPart.replaceAll("^ +| +$", "");
        String currency_price = numberPart.replaceAll("^\\D+|\\D+$", "");
        // A comma followed by exactly three digits counts as a thousands separator and is dropped,
        // so "1,234.50" becomes "1234.50".
        currency_price = currency_price.replaceAll(",(\\d{3})", "$1");
        // The first remaining non-digit becomes the decimal point and any later ones are removed.
        currency_price = currency_price.replaceAll("\\D", "_");
        currency_price = currency_price.replaceFirst("_", ".");
        currency_price = currency_price.replaceAll("_", "");
        if (currency_price.matches("^\\d+(\\.\\d+)?$") && currency_unit != null) {
            price = currency_unit;
        } else {
            currency_price = "0";
        }

        Logger.logDebug(TAG, "makePrice currency_unit = " + price + " currency_price = " + currency_price);

        return new String[]{price, currency_price};
    }

    /** 日本語を含むURL文字列をエンコード */
    private static String urlEncode(String request) {
        String result = null;
        try {
            // URLEncoder turns spaces into "+"; the result stays null only if UTF-8 is
            // unsupported.
            result = URLEncoder.encode(request, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return result;
    }
}
