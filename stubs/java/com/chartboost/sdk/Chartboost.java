// Stand-in for the Chartboost SDK: once started with onCreate, records each interstitial it is asked
// to show ("Default" for the default location).
package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {

    private static Chartboost shared;

    private String appId;
    private final List<String> shown = new ArrayList<String>();

    public static synchronized Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    public void onCreate(Activity activity, String appId, String appSignature) {
        this.appId = appId;
    }

    public void showInterstitial() {
        showInterstitial("Default");
    }

    /** Shows nothing before onCreate. */
    public synchronized void showInterstitial(String location) {
        if (appId != null) {
            shown.add(location);
        }
    }

    public synchronized List<String> getShownInterstitials() {
        return new ArrayList<String>(shown);
    }
}
