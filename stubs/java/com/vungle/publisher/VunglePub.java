// Stand-in for Vungle's VunglePub: after init one stand-in ad is ready; playAd plays it (it ends at
// once, not clicked) and readies the next. Callbacks come synchronously.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {

    private static VunglePub instance;

    private EventListener listener;
    private boolean adReady;

    public static synchronized VunglePub getInstance() {
        if (instance == null) {
            instance = new VunglePub();
        }
        return instance;
    }

    public void init(Context context, String appId) {
        setAdReady();
    }

    public void setEventListeners(EventListener listener) {
        this.listener = listener;
    }

    public boolean isAdPlayable() {
        return adReady;
    }

    /** Does nothing while no ad is ready. */
    public void playAd() {
        if (!adReady) {
            return;
        }
        adReady = false;
        if (listener != null) {
            listener.onAdEnd(false);
        }
        setAdReady();
    }

    private void setAdReady() {
        adReady = true;
        if (listener != null) {
            listener.onAdPlayableChanged(true);
        }
    }
}
