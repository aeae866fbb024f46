// Stand-in for Firebase Instance ID (no Firebase server): hands out this install's token for a
// sender, the same on each call; an empty sender id fails as Firebase would.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String installId = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (senderId == null || senderId.trim().isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Built locally, unlike the real getToken, which blocks on a network call.
        return installId + ":" + scope + ":" + senderId;
    }
}
