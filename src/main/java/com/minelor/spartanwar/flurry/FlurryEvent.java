/*
 * Collects string parameters in a map and logs them on the UI thread as one named Flurry event.
 */
package com.minelor.spartanwar.flurry;

import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.GameActivity;

import java.util.HashMap;

public class FlurryEvent {
	private static final boolean DEBUG = false;
	private static final String TAG = "FlurryEvent";
	private HashMap<String, String> args = null;
	
	public FlurryEvent() {
		args = new HashMap<String, String>();
	}
	
	public void addEvent(String key, String value) {
		args.put(key, value);
	}
	
	/**
	 * Does nothing without an activity. The runnable reads the live map, so entries added before
	 * it runs are still sent.
	 */
	public void sendEvent(final String eventId) {
		if(GameActivity.gameActivity == null)
			return;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FlurryAgent.logEvent(eventId, args);
			}
		});
		
		
	}
}
