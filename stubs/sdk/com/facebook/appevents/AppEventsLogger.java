// Stand-in for the Facebook SDK's AppEventsLogger: keeps the events it is given instead of sending
// them.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** Every event logged in this process, as "name" or "name value". */
    public static final List<String> loggedEvents = new ArrayList<>();
    private static boolean activated = false;

    public static void activateApp(Application application) {
        // Only sets a flag that nothing reads, unlike the SDK's activateApp, which logs app
        // activations itself.
        activated = true;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        loggedEvents.add(eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder(eventName);
        // A null bundle throws here, unlike the SDK's logEvent, which accepts null parameters.
        for (String key : parameters.keySet()) {
            text.append(' ').append(key).append('=').append(parameters.get(key));
        }
        loggedEvents.add(text.toString());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        loggedEvents.add("purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
