/*
 * Tests local pushes: NotificationUtils keeps pushes while the game runs, and on pause it starts
 * LocalNotificationService with parallel arrays of contents and times; resume stops that service.
 * The service posts each push at its time under ids counting up from 200 and then stops itself,
 * and a new start replaces the previous schedule. Category switches decide what is sent, both when
 * the game pauses and when an intent is redelivered.
 */
package com.minelor.islandraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.notification.LocalNotificationService;
import com.minelor.spartanwar.utils.notification.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

/** Local push notifications, handed to LocalNotificationService while the game is paused. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

	@Test
	public void pausedGameHandsItsPushesToTheServiceWhichPostsThemOnTime() throws Exception {
		ActivityController<GameActivity> game = GameTestSupport.startGame();
		Application app = RuntimeEnvironment.getApplication();
		// Real-clock times: the service's Timer reads the real clock, the game's (Robolectric's) clock is far behind.
		long soon = System.currentTimeMillis() + 1000;
		// Only COMBAT is off, and the pushes with ids 1 and 2 still reach the service.
		NotificationUtils.setLocalPushSwitch("COMBAT", false);
		// Replaced by the next call, which has the same text and id, so only the time "soon"
		// remains.
		NotificationUtils.addLocalPush("Build done", soon - 500, 1);
		NotificationUtils.addLocalPush("Build done", soon, 1); // same text and id: replaces
		NotificationUtils.addLocalPush("Build done", soon, 1); // duplicate: ignored
		NotificationUtils.addLocalPush("Attack", soon + 500, 2);
		NotificationUtils.addLocalPush("Harvest", soon, 3);
		// Removes the push with id 3, so "Harvest" is not handed over.
		NotificationUtils.clearLocalPush(3);
		long gameNow = ShadowSystem.currentTimeMillis();
		NotificationUtils.addLocalPush("Shield ends", gameNow + 1000, 4);
		// Idling the main looper 2 s moves the game clock past gameNow + 1000, so no "Shield ends"
		// push reaches the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		NotificationUtils.addLocalPush("Shield ends", gameNow + 1000, 4); // now past: dropped

		shadowOf(app).clearStartedServices(); // the billing bind of the start
		game.pause();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(new String[] {"Build done", "Attack"},
				started.getStringArrayExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS));
		assertArrayEquals(new long[] {soon, soon + 500},
				started.getLongArrayExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES));
		game.resume();
		// Resuming stops the service that the pause started.
		assertEquals(LocalNotificationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		ServiceController<LocalNotificationService> service =
				Robolectric.buildService(LocalNotificationService.class, started).create().startCommand(0, 1);
		GameTestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		ShadowNotificationManager posted = notifications(app);
		// Posts are numbered from 200 in array order, so "Build done" is 200 and "Attack" is 201.
		assertEquals(2, posted.getAllNotifications().size());
		assertEquals("Build done", shadowOf(posted.getNotification(200)).getContentText());
		assertEquals("Attack", shadowOf(posted.getNotification(201)).getContentText());
		assertEquals(app.getString(R.string.local_notification_title),
				shadowOf(posted.getNotification(201)).getContentTitle());

		// A new start replaces the schedule of the one before: nothing of the old one is posted.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		long next = System.currentTimeMillis() + 500;
		// Start 2 schedules two "Old" posts; start 3 comes before either is due and must cancel
		// them.
		service.withIntent(pushes(app, new String[] {"Old", "Old"}, new long[] {next, next + 300})).startCommand(0, 2);
		service.withIntent(pushes(app, new String[] {"Port ready"}, new long[] {next})).startCommand(0, 3);
		// 1200 ms outlasts next + 300, so any surviving "Old" post would have appeared.
		Thread.sleep(1200);
		assertEquals(1, posted.getAllNotifications().size());
		// The new schedule numbers from 200 again.
		assertEquals("Port ready", shadowOf(posted.getNotification(200)).getContentText());
	}

	private static Intent pushes(Context context, String[] contents, long[] times) {
		// Builds a start intent with the same two extras that the pause hands over.
		return new Intent(context, LocalNotificationService.class)
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, contents)
				.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, times);
	}

	@Test
	public void withBothSwitchesOffNothingIsPushed() throws Exception {
		ActivityController<GameActivity> game = GameTestSupport.startGame();
		Application app = RuntimeEnvironment.getApplication();
		NotificationUtils.setLocalPushSwitch("BUILD", false);
		NotificationUtils.setLocalPushSwitch("COMBAT", false);
		NotificationUtils.addLocalPush("Build done", System.currentTimeMillis() + 1000, 1);
		shadowOf(app).clearStartedServices();
		game.pause();
		// With both switches off, pausing starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		// The system redelivers the last intent to a killed service: the switches still decide.
		long soon = System.currentTimeMillis() + 500;
		Intent redelivered = pushes(app, new String[] {"Build done"}, new long[] {soon});
		ServiceController<LocalNotificationService> service = Robolectric.buildService(LocalNotificationService.class,
				redelivered).create().startCommand(Service.START_FLAG_REDELIVERY, 2);
		// Checked without waiting: the service stops itself at once when the switches leave
		// nothing to post.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Sleeps past "soon" to show that nothing was scheduled either.
		Thread.sleep(800);
		assertEquals(0, notifications(app).getAllNotifications().size());
	}

	private static ShadowNotificationManager notifications(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
