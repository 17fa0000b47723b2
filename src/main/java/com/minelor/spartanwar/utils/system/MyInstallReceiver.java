/*
 * Sends each install broadcast it receives to three tracking libraries in turn: the MAT Tracker,
 * the InMobi receiver and AppsFlyerLib. Each gets a fresh receiver instance with the same context
 * and intent.
 */
package com.minelor.spartanwar.utils.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;
import com.mobileapptracker.Tracker;

public class MyInstallReceiver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(final Context context, Intent intent) {
        //MAT
	    Tracker matTracker = new Tracker();
	    // Each library reads the intent itself; this class only passes it on and does not look at
	    // or change its extras.
	    matTracker.onReceive(context, intent);
		
		//InMobi
		IMAdTrackerReceiver imbTracker = new IMAdTrackerReceiver();
		imbTracker.onReceive(context, intent);
		DebugUtil.LogDebug(MyInstallReceiver.class.getSimpleName(),"Appflyers Collect Install");
		//Appflyers
		new AppsFlyerLib().onReceive(context, intent);
	}

}
