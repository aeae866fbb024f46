/*
 * Mutable record of one purchase, holding its SKU, coin amount, price and a status code; only
 * status 0 counts as completed, and reset restores the starting values.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;

import java.util.Locale;

/**
 * 購入アイテム情報
 */
public class PurchaseItem {
    public String sku = null;
    public int coin = 0;
    public int price = 0;
    public int status = 9;

    public boolean isCompleted() {
        return(status == 0);
    }

    /**
     * 初期化
     */
    public void reset() {
        sku = null;
        coin = 0;
        price = 0;
        status = 9;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Gives query-string style text such as sku=x&coin=10&price=120&status=0.
        return String.format(Locale.US, "sku=%s&coin=%d&price=%d&status=%d",
                sku,
                coin, price, status);
    }
}
