/*
 * Lets native game code start a Facebook login, close the session, and play or query Vungle video
 * ads by forwarding each request to the live GameActivity. The native methods carry the login
 * result and ad state back to native code. init calls initJNI before anything else.
 */
package com.minelor.spartanwar.utils.social;

import android.util.Log;

import com.minelor.spartanwar.GameActivity;

public class SocialUtils {
	private static final String TAG = "SocialUtils";
	private static final boolean Debug = true;
	public static void init() {
		Log.e("guo", "SoCailUtil sinit() ");
		initJNI();
	}
	public static native void onFBLoginSuccess(boolean success,String userId, String token,String signedRequest, String errorMessage);
	public static native void onVungleAdPlayableChanged(boolean isPlayable);
	public static native void onVungleAdEnd();
	public static void FaceBookLogin(){
		Log.e("guo", "FaceBookLogin");
		// The login is posted to the UI thread. The activity is checked again inside the runnable
		// because it may be cleared before the runnable runs.
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (GameActivity.gameActivity != null) {
						GameActivity.gameActivity.FaceBookLogin();
					}
				}
			});
		}
	}
	public static void CloseSession(){
		Log.e("yuan", "CloseSession");
		if (GameActivity.gameActivity != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameActivity.gameActivity.CloseSession();
				}
			});
		}
	}
	
	public static void purge(){
	}
	
	public static void VunglePlayAd() {
		if (GameActivity.gameActivity != null) {
			// Unlike login, this calls the activity directly on the caller's thread, and does
			// nothing when no activity exists.
			GameActivity.gameActivity.VunglePlayAd();
		}
	}

	public static boolean isAdPlayable() {
		if (GameActivity.gameActivity != null) {
			return GameActivity.gameActivity.isAdPlayable();
		}else{
            return false;
        }
	}

	private static native void initJNI();
}
