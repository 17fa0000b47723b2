/*
 * Tests the GCM flow under Robolectric: registration intents pass through GCMIntentService, the
 * resulting id reaches the engine on the GL thread, error codes raise their dialogs, and received
 * messages become notifications only when they are complete, tagged IR and the game is paused. Rec
 * stands in for NotificationUtils.registeGCM and records the calling thread and the id. run()
 * builds the service with the given extras, starts it, and waits until the service stops itself.
 */
package com.minelor.islandraiders;

import static com.minelor.islandraiders.GameTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.R;
import com.minelor.spartanwar.GCMIntentService;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** GCM push registration, errors and messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GcmPushTest.Rec.class)
public class GcmPushTest {
	/**
	 * The actions of the GCM registration result and of an incoming message, which the service
	 * dispatches on.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Implements(NotificationUtils.class)
	public static class Rec {
		static final List<String> ids = new CopyOnWriteArrayList<>();

		@Implementation
		protected static void registeGCM(String id) {
			// The regex drops everything from the first space onward, so a thread named "GLThread
			// 12" is recorded as "GLThread <id>".
			ids.add(Thread.currentThread().getName().replaceAll(" .*", "") + " " + id);
		}
	}

	private static void run(Intent intent, String... extras) {
		// Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// The call is startCommand with no flags and start id 1; the service is judged finished
		// when it stops itself.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private static void waitForDialog(int message) {
		// String.valueOf turns a null message into "null", so the loop keeps waiting instead of
		// throwing.
		waitFor(() -> GameActivity.gameActivity.getString(message)
				.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
	}

	@Test
	public void registrationIdReachesTheEngineAndErrorsShowTheirDialogs() {
		GameTestSupport.startGame();
		Application app = RuntimeEnvironment.getApplication();
		// Clears the services already started so that the next one is the registration request
		// made by onGameLoadingFinished.
		shadowOf(app).clearStartedServices();
		CommonUtils.onGameLoadingFinished();
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		run(registration);
		String id = GCMRegistrar.getRegistrationId(app);
		waitFor(() -> Rec.ids.contains("GLThread " + id));
		// The id stays unregistered on the server until the engine reports success through
		// onRegistedGCMOnServer.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		// The kept id, not yet on the server, is sent again without a new registration.
		CommonUtils.onGameLoadingFinished();
		waitFor(() -> Rec.ids.size() == 2);
		// The second load sends the kept id again and starts no registration service.
		assertNull(shadowOf(app).getNextStartedService());
		NotificationUtils.onRegistedGCMOnServer(true);
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// Each error code maps to its own dialog message; both errors need the running game,
		// because the message is read through GameActivity.gameActivity.
		run(new Intent(REGISTRATION), "error", "ACCOUNT_MISSING");
		waitForDialog(R.string.dialog_msg_gcm_error_account_missing);
		run(new Intent(REGISTRATION), "error", "AUTHENTICATION_FAILED");
		waitForDialog(R.string.dialog_msg_gcm_error_authentication_failed);
	}

	@Test
	public void onlyCompleteIrMessagesNotifyAGameInTheBackground() throws Exception {
		ActivityController<GameActivity> game = GameTestSupport.startGame();
		ShadowNotificationManager notifications = shadowOf(game.get().getSystemService(NotificationManager.class));
		String url = "http://127.0.0.1/news?id=1";
		// The URL is Base64-encoded and then URL-encoded; Base64.DEFAULT adds a trailing newline,
		// which becomes %0A.
		String encoded = URLEncoder.encode(Base64.encodeToString(url.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
		// The flag is static and may remain set from an earlier test, so it is reset before the
		// messages are sent.
		GCMIntentService.hasReceivedMsg = false;
		game.pause();
		// A message without a project, and one whose project is not IR, must neither set the flag
		// nor post a notification.
		run(new Intent(RECEIVE), "message", "Hi", "url", encoded);
		run(new Intent(RECEIVE), "message", "Hi", "project", "XX", "url", encoded);
		assertFalse(GCMIntentService.hasReceivedMsg);
		assertEquals(0, notifications.size());

		run(new Intent(RECEIVE), "message", "Hi", "project", "IR", "url", encoded);
		assertTrue(GCMIntentService.hasReceivedMsg);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals(R.layout.custom_notification, notification.contentView.getLayoutId());
		// The notification's intent carries the decoded URL as its data.
		assertEquals(url, shadowOf(notification.contentIntent).getSavedIntent().getDataString());

		game.resume();
		// With the game resumed, even a complete IR message posts nothing.
		run(new Intent(RECEIVE), "message", "Hi", "project", "IR", "url", encoded);
		assertEquals(0, notifications.size());
	}
}
