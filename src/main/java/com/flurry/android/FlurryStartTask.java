package com.flurry.android;

import android.content.Context;

final class FlurryStartTask implements Runnable {

    private FlurryAgent agent;
    private boolean flag;
    private Context context;

    FlurryStartTask(FlurryAgent agent, Context context, boolean newSession) {
        this.agent = agent;
        this.context = context;
        this.flag = newSession;
    }

    public final void run() {
        // The CAT post runs only while agent.t is false, and always before startSession.
        if (!agent.t) {
            agent.postCAT(context);
        }
        agent.startSession(context, flag);
    }
}
