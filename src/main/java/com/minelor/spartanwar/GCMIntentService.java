/*
 * Receives GCM push callbacks for the sender ID in GCMUtils. Registration goes to GCMUtils, and
 * unregistration is passed on only if GCMRegistrar reports the device as registered on the server.
 * A message is accepted only when its "message" and "project" extras are non-empty and project
 * equals "IR". An accepted message sets the static hasReceivedMsg flag and decodes an optional
 * Base64 "url" extra. It posts a notification only when the game activity is absent, not running
 * or in the background. The errors ACCOUNT_MISSING and AUTHENTICATION_FAILED open dialogs 8 and 9
 * on the game's threads unless isAlertMute is set.
 */
package com.minelor.spartanwar;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

public class GCMIntentService extends GCMBaseIntentService{
	private static final String TAG = "GCMIntentService";
	private static final boolean DEBUG = true; 
	/**
	 * Shared static switch: while true, onError logs the error and shows no dialog.
	 */
	public static boolean isAlertMute = false;
	/**
	 * Set to true by the first accepted message; nothing in this class sets it back to false.
	 */
	public static boolean hasReceivedMsg = false;
	public GCMIntentService() {
		super(GCMUtils.SENDER_ID);		
	}
	/*
	 * (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		DebugUtil.LogInfo(TAG, "Device registered: regId = " + registrationId);
		GCMUtils.register(context, registrationId);
	}
	/*
	 * (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		DebugUtil.LogInfo(TAG, "onUnregistered: Device unregistered");  
		// With no server-side registration there is nothing to remove, so the callback is only
		// logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMUtils.unregister(context, registrationId);
		} else {
			DebugUtil.LogInfo(TAG, "Ignoring unregister callback");  
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context, android.content.Intent)
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		DebugUtil.LogDebug(TAG, "onMessage");
		String msg = intent.getStringExtra("message");
		String project = intent.getStringExtra("project");		
		// A message missing either extra, or having it empty, is dropped before any state changes.
		if(TextUtils.isEmpty(msg) || TextUtils.isEmpty(project)){
			return;
		}		
		if(!project.equals("IR")){
			return;
		}
		
		//set variable: hasReceivedMsg
		hasReceivedMsg = true;
		
		String encodeUrl = intent.getStringExtra("url"); 
		// A missing url stays null, but a url that fails to decode becomes the empty string.
		String url = encodeUrl == null ? null : decodeData(encodeUrl);		
		
		DebugUtil.LogInfo(TAG, String.format("GCM Receive msg:%s, project: %s, ", msg, project));
		
		// A notification is posted in three cases: no activity, a game that is not running, or a
		// game in the background. A foreground game gets only a log line.
		if(GameActivity.gameActivity == null || !GameActivity.gameActivity.isGameRunning || GameActivity.gameActivity.isEnterBackground){			
			//the game is not running at foreground, show notification at notification bar
			DebugUtil.LogDebug(TAG, "Game is not running");
			NotificationUtils.generateNotification(this, msg, url);						
		}else{
			DebugUtil.LogDebug(TAG, "Game is running");						
		}		 
	}	
	
	private String decodeData(String encodeData){
		String decodeData = "";
		try {
			// Spaces go back to '+' so that the Base64 text survives a URL decode that turns '+'
			// into a space, as form decoding does.
			String tmp = NetUtils.urlDecode(encodeData).replace(" ", "+");
			byte[] bytes = Base64.decode(tmp, Base64.DEFAULT);
			decodeData = new String(bytes, "UTF-8");
		} catch (Exception e) {
			// Any decode or charset failure is logged, and the initial empty string is returned.
			DebugUtil.LogException(TAG, e);
		}
		return decodeData;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onDeletedMessages(android.content.Context, int)
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		DebugUtil.LogInfo(TAG, "Received deleted messages notification, deleted count: " + total);
	}
	/*
	 * (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context, java.lang.String)
	 */
	@Override
	public void onError(Context context, String errorId) {
		DebugUtil.LogErr(TAG, "Received error: " + errorId);
		if(isAlertMute){
			return;
		}
		if("ACCOUNT_MISSING".equals(errorId)){						
			// The null check happens inside the runnable, because the activity may have gone by
			// the time the handler runs it.
			GameActivity.gameHandler.post(new Runnable() {				
				@Override
				public void run() {
					if(GameActivity.gameActivity != null)
						GameActivity.gameActivity.showDialog(8);
				}
			});
		} else if ("AUTHENTICATION_FAILED".equals(errorId)) {				
			// The runOnUiThread call needs a live activity, so a null activity ends the method
			// here. The same check is repeated inside the runnable.
			if(GameActivity.gameActivity == null)
				return;
			GameActivity.gameActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					if(GameActivity.gameActivity != null)
						GameActivity.gameActivity.showDialog(9);
				}
			});									
		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onRecoverableError(android.content.Context, java.lang.String)
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		DebugUtil.LogInfo(TAG, "Received recoverable error: " + errorId);
		// The base class result is returned unchanged, so the base class still decides whether to
		// retry.
		return super.onRecoverableError(context, errorId);
	}

}
