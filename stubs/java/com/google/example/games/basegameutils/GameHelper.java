// Stand-in for Play Games' GameHelper sample class: signs the stand-in player in and out of its
// GoogleApiClient at once (no account picker) and tells the listener.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

    public static final int CLIENT_GAMES = 1;
    public static final String PLAYER_NAME = "Stand-in Player";

    /** Name of the signed-in player, null when signed out. */
    public static String username;

    public interface GameHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private final GoogleApiClient client = new GoogleApiClient();
    private GameHelperListener listener;
    private boolean connectOnStart = true;
    private boolean connecting;

    public GameHelper(Activity activity, int clientsToUse) {
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void onStart(Activity activity) {
        if (connectOnStart && !client.isConnected()) {
            signIn();
        }
    }

    public void onStop() {
        client.disconnect();
    }

    /** There is no sign-in resolution screen here, so no result is awaited. */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void beginUserInitiatedSignIn() {
        connectOnStart = true;
        signIn();
    }

    public void disconnect() {
        client.disconnect();
        username = null;
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    private void signIn() {
        // connecting is never true when read, since sign-in finishes before signIn returns; the
        // library connects asynchronously.
        connecting = true;
        client.connect(PLAYER_NAME);
        username = PLAYER_NAME;
        connecting = false;
        if (listener != null) {
            listener.onSignInSucceeded();
        }
    }
}
