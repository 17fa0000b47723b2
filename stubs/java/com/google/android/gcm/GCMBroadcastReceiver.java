// Stand-in for the GCM client library's GCMBroadcastReceiver: forwards RECEIVE and
// REGISTRATION broadcasts to the app's GCM service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the library, no wake lock is taken here.
        GCMRegistrar.startAppService(context, new Intent(intent));
    }
}
