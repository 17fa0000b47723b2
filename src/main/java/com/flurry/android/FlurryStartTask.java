package com.flurry.android;

import android.content.Context;

final class FlurryStartTask implements Runnable {

    private FlurryAgent agent;
    private boolean newSession;
    private Context context;

    FlurryStartTask(FlurryAgent agent, Context context, boolean newSession) {
        this.agent = agent;
        this.context = context;
        this.newSession = newSession;
    }

    public final void run() {
        // The CAT post runs only while agent.catPosted is false, and always before startSession.
        if (!agent.catPosted) {
            agent.postCAT(context);
        }
        agent.startSession(context, newSession);
    }
}
