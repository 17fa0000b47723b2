// Stand-in for the MobileAppTracker SDK: records each measurement ("session", or
// "eventName revenue currency", e.g. "Purchase 4.99 USD").
package com.mobileapptracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {

    private final List<String> measured = new ArrayList<String>();

    public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
    }

    public synchronized void measureSession() {
        measured.add("session");
    }

    public synchronized void measureAction(String eventName, float revenue, String currency) {
        measured.add(eventName + " " + revenue + " " + currency);
    }

    public synchronized List<String> getMeasured() {
        return new ArrayList<String>(measured);
    }
}
