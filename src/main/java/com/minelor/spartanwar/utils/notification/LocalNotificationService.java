/*
 * Android service that shows the game's scheduled local notifications. onStartCommand reads
 * parallel arrays of message texts and epoch-millisecond times from the start intent. It replaces
 * any earlier Timer with a new daemon one and schedules one task per entry. Each task posts a
 * notification with an id from 200 upward and stops the service once it fires at or after the
 * latest time in the batch. A redelivered intent is acted on only while the build or combat switch
 * in shared preferences is on.
 */
package com.minelor.spartanwar.utils.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.data.DataUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocalNotificationService extends Service {

	private static final String TAG = "LocalNotificationService";

	// 推送消息内容
	public static final String KEY_NOTIFICATION_CONTENTS = "NOTIFICATION_CONTENTS";
	// 推送消息时间
	public static final String KEY_NOTIFICATION_TIMES = "NOTIFICATION_TIMES";
	// 建造是否需要推送
	public static final String KEY_IS_LOCAL_PUSH_BUILD = "BUILD";
	// 战斗是否需要推送
	public static final String KEY_IS_LOCAL_PUSH_COMBAT = "COMBAT";
	// 是否在前台需要推送
	public static final String KEY_IS_LOCAL_PUSH_ON_FOREGROUND = "KEY_NOTIFICATION_SERVICE_ON_FOREGROUND";

	// 推送消息标题
	private CharSequence notifyTitle;
	// 最新通知时间
	private long latestTime = 0;
	// 推送定时器
	private Timer notifyTaskTimer;
	// 消息管理器
	private NotificationManager notificationManager;

	private static final boolean DEBUG = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Manager and title are cached here because the timer tasks use them later from the
		// Timer's thread.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyTitle = getText(R.string.local_notification_title);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Gives up on a null intent, missing arrays, or a redelivery with both push switches off;
		// START_NOT_STICKY stops the system from restarting the service for it.
		if (!canStartNotification(intent, flags)) {
			stopSelf();
			return START_NOT_STICKY;
		}

		final String[] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
		final long[] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);

		// 新的推送列表取代上一次的，旧定时器先取消
		if (notifyTaskTimer != null) {
			notifyTaskTimer.cancel();
		}
		// latestTime is reset per batch so the stop check compares only against this batch's
		// times. The daemon timer thread does not keep the process alive.
		latestTime = 0;
		notifyTaskTimer = new Timer("LocalNotificationService Timer", true);

		// Index i pairs content i with time i, so the times array must be at least as long as the
		// contents. Example: times {t1, t3, t2} with t3 largest leave latestTime = t3, and the t3
		// task stops the service.
		for (int i = 0; i < notificationContents.length; i++) {
			final int id = getId(i);
			final long notifyTime = notificationTimes[i];
			if (latestTime < notifyTime) {
				latestTime = notifyTime;
			}

			// 推送时间
			Date date = new Date(notifyTime);
			// 推送消息内容
			final String content = notificationContents[i];

			// 定时推送消息
			notifyTaskTimer.schedule(getTimerTask(id, content, notifyTime), date);
		}
		// Asks the system to restart the service with the same intent if the process is killed;
		// that is the redelivery case canStartNotification checks.
		return START_REDELIVER_INTENT;
	}

	/**
	 * 判断是否开始推送
	 */
	private boolean canStartNotification(Intent intent, int flags) {
		boolean canStart = true;
		// Only a redelivered start consults the switches; a fresh start skips this check.
		if (flags == START_FLAG_REDELIVERY) {
			final SharedPreferences preferences =
			    getSharedPreferences(DataUtils.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

			final boolean isLocalPushBuild = preferences.getBoolean(KEY_IS_LOCAL_PUSH_BUILD, false);
			final boolean isLocalPushCombat= preferences.getBoolean(KEY_IS_LOCAL_PUSH_COMBAT, false);
			// 重新投递时，建造，战斗必须要有一个开关打开才进行推送
			if (!(isLocalPushBuild || isLocalPushCombat)) {
				canStart = false;
			}
		}

		if (canStart) {
			if (intent == null) {
				canStart = false;
			} else {
				final String[] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
				final long[] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);
				if (notificationContents == null || notificationTimes == null) {
					canStart = false;
				}
			}
		}
		return canStart;
	}

	/**
	 * 获取ID
	 */
	private int getId(int index) {
		// Ids start at 200, so index 0 gets 200 and index 2 gets 202. A later batch reuses these
		// ids, so its notifications replace the old ones at the same index.
		return index + 200;
	}

	/**
	 * 定时任务
	 */
	private TimerTask getTimerTask(final int id, final String content, final long notifyTime) {
		return new TimerTask() {
			public void run() {
				notificationManager.notify(id, getNotification(content, notifyTime));
				// stopSelf leads to onDestroy, which cancels the timer.
				if (notifyTime >= latestTime) {
					stopSelf();
				}
			}
		};
	}

	/**
	 * 获取推送消息
	 */
	private Notification getNotification(String content, long notifyTime) {
		// Uses the pre-builder Notification API: sound, vibration, a red LED that blinks 1 s on
		// and 0.5 s off, and auto-dismiss when tapped.
		Notification notify = new Notification(R.drawable.icon, content, notifyTime);
		notify.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		notify.flags |= Notification.FLAG_SHOW_LIGHTS;
		notify.ledARGB = 0xffff0000;
		notify.ledOnMS = 1000;
		notify.ledOffMS = 500;
		notify.setLatestEventInfo(this, notifyTitle, content, getPendingIntent());
		return notify;
	}

	/**
	 * 点击通知后打开游戏的 PendingIntent
	 */
	private PendingIntent getPendingIntent() {
		// CLEAR_TOP with SINGLE_TOP brings an existing GameActivity forward instead of stacking a
		// new one. FLAG_UPDATE_CURRENT with request code 0 makes every notification share one
		// PendingIntent.
		Intent intent = new Intent(this, GameActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer keeps pending tasks from posting after the service is gone, and
		// purge drops the cancelled tasks.
		if (notifyTaskTimer != null) {
			notifyTaskTimer.cancel();
			notifyTaskTimer.purge();
			notifyTaskTimer = null;
		}
		super.onDestroy();
	}

}
