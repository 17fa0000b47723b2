// Stand-in for the Flurry Analytics SDK: keeps the session's log (CAT post, session starts and ends,
// events, errors) in memory; the session start runs the given FlurryStartTask.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

    private static FlurryAgent agent;
    private static final List<String> log = new ArrayList<String>();

    /** True once the CAT post has run. */
    boolean catPosted;
    private boolean sessionOpen;

    public static synchronized void onStartSession(Context context, String apiKey) {
        if (agent == null) {
            agent = new FlurryAgent();
        }
        new FlurryStartTask(agent, context, !agent.sessionOpen).run();
    }

    public static synchronized void onEndSession(Context context) {
        if (agent != null && agent.sessionOpen) {
            agent.sessionOpen = false;
            log.add("session:end");
        }
    }

    public static synchronized void logEvent(String eventId, Map<String, String> params) {
        log.add("event:" + eventId + " " + new TreeMap<String, String>(params));
    }

    public static synchronized void onError(String errorId, String message, String errorClass) {
        log.add("error:" + errorId + " " + message + " " + errorClass);
    }

    /** A copy of the entries logged so far, oldest first. */
    public static synchronized List<String> getSessionLog() {
        return new ArrayList<String>(log);
    }

    void postCAT(Context context) {
        catPosted = true;
        log.add("CAT");
    }

    void startSession(Context context, boolean newSession) {
        sessionOpen = true;
        log.add(newSession ? "session:new" : "session:continued");
    }
}
