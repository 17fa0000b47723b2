/*
 * Game-side bookkeeping for local push messages, helpers for showing remote GCM messages, and
 * native methods bridging to the game engine. addLocalPush, clearLocalPush and cancelAllLocalPush
 * edit a static list of (text, fire time, identity) entries. startLocalPushService copies that
 * list into a LocalNotificationService start intent and empties it, and stopLocalPushService
 * clears shown notifications and stops the service. init must run before any list method, since it
 * creates the list, and again after purge, which sets it to null. Native calls are posted to the
 * GL view's queue so they run on the render thread.
 */
package com.minelor.spartanwar.utils.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.tuple.ThreeTuple;
import com.minelor.spartanwar.utils.tuple.Tuple;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class NotificationUtils {
	private final static String TAG = "NotificationUtils";

	/**
	 * Each entry is (alert text, fire time in epoch ms, identity); one identity can hold several
	 * entries with different texts.
	 */
	private static ArrayList<ThreeTuple<String, Long, Integer>> localPushList;

	private final static boolean DEBUG = true;
	
	/**
	 * Set once, to the first non-zero identity passed to addLocalPush, and never reset.
	 */
	private static long notificationId = 0;

	public static void init() {
		localPushList = new ArrayList<ThreeTuple<String, Long, Integer>>();
		initJNI();
	}
	
	/**
	 * 取消所有推送消息
	 */
	public static void cancelAllLocalPush(){
		if(DEBUG)
		{
			DebugUtil.LogInfo(TAG, "cancelAllLocalPush");
		}
		localPushList.clear();
	}

	/**
	 * 添加推送消息
	 * @param alertBody
	 * @param fireTime
	 * @param identity
	 */
	public static void addLocalPush(String alertBody, long fireTime,  int identity){
		if(notificationId == 0 && identity != 0)
		{
			notificationId = identity;
		}
		if(DEBUG)
		{
			Date currentTime = new Date(System.currentTimeMillis());
			Date tempTime = new Date(fireTime);
			String info = String.format("addLocalPush, content: %s, currentTiem: %s, fireTime: %s, identity: %d", alertBody, currentTime.toLocaleString(), tempTime.toLocaleString(), identity);
			DebugUtil.LogInfo(TAG, info);
		}
		ThreeTuple<String, Long, Integer> object = Tuple.tuple(alertBody, fireTime, identity);
		// A fire time already in the past removes the exactly matching entry instead of adding
		// one.
		if(fireTime < System.currentTimeMillis())
		{
			if(DEBUG)
			{
				DebugUtil.LogInfo(TAG, "try to remove push object for it is over time");
			}
			removeObject(alertBody, fireTime, identity);
		}else {
			// An identical entry makes this a no-op. Otherwise any entry with the same text and
			// identity is replaced, so re-adding ("Barracks done", 3) with a new time moves it to
			// that time.
			if (isObjectExists(alertBody, fireTime, identity)) {
				return;
			}

			if(DEBUG){
				DebugUtil.LogInfo(TAG, "try to remove push object");
			}
			removeObject(alertBody, identity);

			if(DEBUG){
				DebugUtil.LogInfo(TAG, "add push object");
			}
			localPushList.add(object);
		}
	}

	/**
	 * 判断对象是否已存在
	 * @param alertBody
	 * @param fireTime
	 * @param identity
	 */
	private static boolean isObjectExists(String alertBody, long fireTime,  int identity){
		boolean res = false;
		for (ThreeTuple<String, Long, Integer> localPushItem : localPushList) {
			int tempIdentity = localPushItem.third;
			String tempAlertBody = localPushItem.first;
			long tempfireTime = localPushItem.second;
			// 根据identity,fireTime,alertBody进行对象查找
			if(tempIdentity == identity && fireTime == tempfireTime && tempAlertBody.equals(alertBody)){
				if(DEBUG){
					DebugUtil.LogInfo(TAG, "object is exists");
				}
				res = true;
				break;
			}
		}
		
		return res;
	}

	/**
	 * 移除对象
	 * @param alertBody
	 * @param identity
	 */
	private static void removeObject(String alertBody,  int identity){
		// Removing through the iterator avoids ConcurrentModificationException during the scan;
		// every match is removed, not just the first.
		Iterator<ThreeTuple<String, Long, Integer>> iter = localPushList.iterator();
		while(iter.hasNext()) {

			ThreeTuple<String, Long, Integer> localPushItem = iter.next();
			int tempIdentity = localPushItem.third;
			String tempAlertBody = localPushItem.first;
			// 根据identity,alertBody查找并移除对象
			if(tempIdentity == identity && tempAlertBody.equals(alertBody)){
				if(DEBUG){
					DebugUtil.LogInfo(TAG, "remove push object");
				}
				iter.remove();
			}
		}
	}

	/**
	 * 移除对象
	 * @param alertBody
	 * @param fireTime
	 * @param identity
	 */
	private static void removeObject(String alertBody, long fireTime,  int identity){
		Iterator<ThreeTuple<String, Long, Integer>> iter = localPushList.iterator();
		while(iter.hasNext()) {

			ThreeTuple<String, Long, Integer> localPushItem = iter.next();
			int tempIdentity = localPushItem.third;
			String tempAlertBody = localPushItem.first;
			long tempfireTime = localPushItem.second;
			// 根据identity,fireTime,alertBody查找并移除对象
			if(tempIdentity == identity && fireTime == tempfireTime && tempAlertBody.equals(alertBody)){
				if(DEBUG){
					DebugUtil.LogInfo(TAG, "remove push object");
				}
				iter.remove();
			}
		}
	}

	/**
	 * 设置推送开关
	 * @param type
	 * @param enabled
	 */
	public static void setLocalPushSwitch(String type, boolean enabled) {
		if(DEBUG)
		{
			String info = String.format("setLocalPushSwitch, type: %s, enabled: %s", type, enabled);
			DebugUtil.LogInfo(TAG, info);
		}
		// Only the exact strings "BUILD" and "COMBAT" change a switch, and any other type is
		// ignored. The keys are the constants LocalNotificationService checks.
		if (type.equals("BUILD")) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, enabled);
		} else if (type.equals("COMBAT")) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, enabled);
		}
	}

	/**
	 * 清除推送消息
	 * @param identity
	 */
	public static void clearLocalPush(int identity) {
		if(DEBUG)
		{
			String info = String.format("clearLocalPush, identity: %d,", identity);
			DebugUtil.LogInfo(TAG, info);
		}

		// Drops every entry with this identity, whatever its text or time.
		Iterator<ThreeTuple<String, Long, Integer>> iter = localPushList.iterator();
		while (iter.hasNext()) {

			ThreeTuple<String, Long, Integer> localPushItem = iter.next();
			long tempIdentity = localPushItem.third;
			// 根据identity查找并移除对象
			if (tempIdentity == identity) {
				iter.remove();
			}
		}
	}
	
	/**
	 * 注册GCM成功
	 * @param status
	 */
	public static void onRegistedGCMOnServer(boolean status){
		if(DEBUG)
		{
			DebugUtil.LogInfo(TAG, "onRegistedGCMOnServer callback by lua from jni");
		}
		// Skipped when no GameActivity exists, since GCMRegistrar needs it as the Context.
		if (GameActivity.gameActivity != null) {
			GCMRegistrar.setRegisteredOnServer(GameActivity.gameActivity, status);
		}
	}

	/**
	 * 开启推送服务
	 */
	public static void startLocalPushService() {
		Intent intent = getStartLocalPushIntent();
		// The list is emptied only when an intent was built, so with no entries or both switches
		// off the entries are kept.
		if (intent != null) {
			if (GameActivity.gameActivity != null) {
				GameActivity.gameActivity.startService(intent);
			}
			localPushList.clear();
		}
	}

	/**
	 * 获取开启推动服务的Intent
	 */
	public static Intent getStartLocalPushIntent() {
		// 如果无可推送的信息，或者建造与战斗的推送开关都是关闭，不进行推送
		if (localPushList.isEmpty()
				|| (!DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, false)
				&& !DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, false)))
		{
			return null;
		}

		// Copies entries into parallel arrays in list order, the layout onStartCommand reads;
		// identities are not passed on.
		final int length = localPushList.size();
		final String[] notificationContent = new String[length];
		final long[] notificationTime = new long[length];
		int index = 0;

		for (ThreeTuple<String, Long, Integer> pushInfo : localPushList) {
			notificationContent[index] = pushInfo.first;
			notificationTime[index] = pushInfo.second;
			index++;
		}

		// Stays null when no GameActivity exists to serve as the Context.
		Intent intent = null;
		if (GameActivity.gameActivity != null) {
			intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, notificationContent);
			intent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, notificationTime);
		}
		return intent;
	}

	/**
	 * 停止推送服务
	 */
	public static void stopLocalPushService() {
		if (GameActivity.gameActivity != null) {
			NotificationManager nm = (NotificationManager) GameActivity.gameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels every notification this app has shown, including those from
			// generateNotification, before stopping the service.
			nm.cancelAll();

			Intent intent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
			GameActivity.gameActivity.stopService(intent);
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled and shows msg parsed as HTML. With a non-blank url,
	 * OK opens it in a viewing activity and No only closes; without one there is just an OK button
	 * that closes. The caller must show the result.
	 */
	public static AlertDialog createAlertDialog(final Context context, final String msg, final String url) {
		AlertDialog.Builder dialogBuilder =
		    new AlertDialog.Builder(context).setMessage(Html.fromHtml(msg)).setCancelable(false);

		if (url != null && url.trim().length() != 0) {
			// Set ok button's click listener
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Create intent
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					// startActivity throws when no activity can handle the URL; the error is
					// logged and the dialog still closes.
					try {
						// Start Intent
						context.startActivity(intent);

					} catch (Exception e) {
						DebugUtil.LogException(TAG, e);
					}
				}
			});
			dialogBuilder.setNegativeButton(R.string.no, null);
		} else {
			dialogBuilder.setPositiveButton(R.string.ok, null);
		}

		return dialogBuilder.create();
	}

	/**
	 * Shows a remote message at once in a custom layout whose text has the local time appended as
	 * HH:mm, for example "Attack! (14:05)".
	 */
	@SuppressWarnings("deprecation")
	public static void generateNotification(Context context, String msg, String url) {

		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		CharSequence message = Html.fromHtml(msg);

		NotificationManager notificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);

		String title = context.getString(R.string.app_name);
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.text, message + " (" + new SimpleDateFormat("HH:mm").format(when) + ")");
		contentView.setImageViewResource(R.id.image, icon);
		notification.contentView = contentView;

		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = 0xffff0000;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 500;
		notification.contentIntent = getPendingIntent(context, url);
		// The id is elapsedRealtime cast to int, which normally differs per message, so earlier
		// messages stay on screen instead of being replaced.
		notificationManager.notify((int) SystemClock.elapsedRealtime(), notification);
	}

	private static PendingIntent getPendingIntent(Context context, String url) {
		Intent intent;

		// A blank url opens the game: NEW_TASK when no GameActivity instance exists, otherwise
		// CLEAR_TOP with SINGLE_TOP to bring the running one forward.
		if (url == null || url.trim().length() == 0) {
			intent = new Intent(context, GameActivity.class);

			intent.setFlags(GameActivity.gameActivity == null ? 
									Intent.FLAG_ACTIVITY_NEW_TASK : 
									Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
		}

		// With request code 0 and no flags, an existing PendingIntent for an equal intent is
		// returned as it is.
		return PendingIntent.getActivity(context ,  0, intent, 0);
	}

	/**
	 * Releases native resources on the render thread and nulls the list.
	 */
	public static void purge() {
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
				public void run() {
					releaseJNI();
				}
			});
		}
		if (localPushList.size() > 0) {
			localPushList.clear();
		}
		localPushList = null;
	}

	/**
	 * Posts the native registration to the GL thread and does nothing when no GameActivity exists.
	 */
	public static void registeGCMOnServer(final String registerId) {
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
				public void run() {
					NotificationUtils.registeGCM(registerId);
				}
			});
		}
	}

	// ============jni methods start===============
	private native static void initJNI();

	public static native void sendRegisterIdToServer(String registerId);

	private native static void registeGCM(String registerId);

	private native static void releaseJNI();
	// ============jni methods end===============
}
