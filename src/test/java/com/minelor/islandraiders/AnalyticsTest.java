/*
 * Starts the game and checks the ordered log that FlurryAgent keeps. A session opens at launch,
 * the stop and restart end it and open a new one, and events and errors appear with their
 * parameters. It then broadcasts an install referrer and checks that all three trackers received
 * the same string.
 */
package com.minelor.islandraiders;

import static com.minelor.islandraiders.GameTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.inmobi.commons.analytics.androidsdk.IMAdTrackerReceiver;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.flurry.FlurryEvent;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.mobileapptracker.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Flurry session, events and errors; the install referrer reaching the trackers. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void flurryLogsSessionsEventsAndErrorsAndTheReferrerReachesTheTrackers() {
		ActivityController<GameActivity> game = GameTestSupport.startGame();
		assertEquals(Arrays.asList("CAT", "session:new"), FlurryAgent.getSessionLog());
		game.pause().stop().restart().resume();
		FlurryEvent event = new FlurryEvent();
		event.addEvent("item", "gold");
		event.sendEvent("buy");
		CommonUtils.addFlurryError("e1", "boom", "IOException");
		assertEquals(Arrays.asList("CAT", "session:new", "session:end", "session:new", "event:buy {item=gold}",
				"error:e1 boom IOException"), FlurryAgent.getSessionLog());

		game.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
		// The broadcast is delivered only when the main looper runs, so the looper is idled before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=ads", Tracker.getReferrer());
		assertEquals("utm_source=ads", IMAdTrackerReceiver.getReferrer());
		assertEquals("utm_source=ads", AppsFlyerLib.getReferrer());
	}
}
