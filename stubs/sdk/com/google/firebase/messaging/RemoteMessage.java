// Stand-in for Firebase Messaging's RemoteMessage: its data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Copies every key, unlike the real getData, which leaves out Firebase's reserved
            // keys.
            data.put(key, bundle.getString(key));
        }
        return data;
    }
}
