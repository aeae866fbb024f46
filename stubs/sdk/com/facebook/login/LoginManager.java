// Stand-in for the Facebook SDK's LoginManager: holds who is signed in.
package com.facebook.login;

public class LoginManager {
    /** Extra of the sign-in result that carries the user id (the host supplies it). */
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    /** The request code the SDK starts its sign-in activity with. */
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();
    private String userId;

    public static LoginManager getInstance() {
        return instance;
    }

    public void signedIn(String userId) {
        // The SDK has no such method and keeps the signed-in state in
        // AccessToken.getCurrentAccessToken() instead.
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void logOut() {
        userId = null;
    }
}
