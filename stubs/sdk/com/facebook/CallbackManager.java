// Stand-in for the Facebook SDK's CallbackManager. Sign-in itself is the host's part: the result
// of the sign-in activity (request code 64206) is handed to the callback registered for it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** The manager the LoginButton registers its callback with. */
    class Impl implements CallbackManager {
        private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

        public void register(int requestCode, FacebookCallback<LoginResult> callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
            if (callback == null) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
                if (userId == null || userId.isEmpty()) {
                    callback.onError(new FacebookException("no user id in the sign-in result"));
                } else {
                    // The SDK would set the current AccessToken at this point, but this stub only
                    // records the id in LoginManager.
                    LoginManager.getInstance().signedIn(userId);
                    callback.onSuccess(new LoginResult(new AccessToken(userId)));
                }
            } else {
                callback.onCancel();
            }
            return true;
        }
    }
}
