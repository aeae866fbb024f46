// Stand-in for Crashlytics Answers: keeps the purchase events it is given.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
    private static final Answers instance = new Answers();
    public final List<PurchaseEvent> purchases = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public void logPurchase(PurchaseEvent event) {
        // Only kept; the real Answers sends it.
        purchases.add(event);
    }
}
