// Stand-in for the AppsFlyer SDK: records the dev key, the install referrer it receives and each
// tracking call ("launch", or "eventName=eventValue").
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls are only recorded in memory, where the real SDK sends launches and events to AppsFlyer's
 * servers; the Context arguments are ignored.
 */
public class AppsFlyerLib extends BroadcastReceiver {

    private static String key;
    private static String referrer;
    private static final List<String> sent = new ArrayList<String>();

    public static synchronized void setAppsFlyerKey(String appsFlyerKey) {
        key = appsFlyerKey;
    }

    public static synchronized void sendTracking(Context context) {
        sent.add("launch");
    }

    public static synchronized void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        sent.add(eventName + "=" + eventValue);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (AppsFlyerLib.class) {
            referrer = intent.getStringExtra("referrer");
        }
    }

    public static synchronized String getReferrer() {
        return referrer;
    }

    public static synchronized List<String> getSentTracking() {
        return new ArrayList<String>(sent);
    }
}
