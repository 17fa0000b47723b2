// Stand-in for Facebook's LoginManager: logs the stand-in user in at once (no login screen) with a
// fresh token, answering through the callback; fails when the SDK was not initialized.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    public static final String USER_ID = "100000000000001";

    private static LoginManager instance;

    private AccessToken currentToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logIn(Activity activity, Collection<String> permissions, FacebookCallback<AccessToken> callback) {
        if (FacebookSdk.getApplicationId() == null) {
            // The real SDK throws FacebookSdkNotInitializedException before any login, rather than
            // calling onError.
            callback.onError(new FacebookException("FacebookSdk.sdkInitialize was not called"));
            return;
        }
        currentToken = new AccessToken(UUID.randomUUID().toString(), USER_ID);
        callback.onSuccess(currentToken);
    }

    public void logOut() {
        currentToken = null;
    }

    /** Null when logged out. */
    public AccessToken getCurrentAccessToken() {
        return currentToken;
    }
}
