/*
 * Wraps a shared GameHelper for Play Games sign-in, achievements and leaderboards, and reports
 * sign-in results to Lua through native methods. init() should run first: it caches whether Play
 * services are available and calls initJNI. Until then the cached flag is false, so most calls
 * return early. Most operations also need mGameHelper to be non-null and signed in. Sign-in,
 * sign-out and the leaderboard screen are posted to the UI thread, and the sign-in callbacks and
 * purge to the GL thread. Achievement and score calls run on the caller's thread and discard any
 * exceptions.
 */
package com.minelor.spartanwar.google.gpgs;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

public class GameServiceUtils {
	
	private static final String TAG = "GameServiceUtils";
	private static final boolean DEBUG_GAME_SERVICE = true;
	
	/**
	 * Public and assigned outside this class; while it is null, every helper-based call returns
	 * early.
	 */
	public static GameHelper mGameHelper = null;	
	
	//flag for check whether user already sign out;
	public static boolean mExplicitSignOut = false;	
	
	/**
	 * A snapshot taken by init(). The method of the same name checks again on each call, but most
	 * calls here read only this field.
	 */
	private static boolean isGameServicesSupported = false;
	
	// Request codes for the UIs that we show with startActivityForResult:
    public static final int REQUEST_GOOGLE_ACHIEVEMENT = 13;
    /**
     * Request codes 13 and 14 are passed to startActivityForResult, so any result handling must
     * match these values.
     */
    public static final int REQUEST_GOOGLE_LEADERBOARD = 14;
    
    public static final String KEY_ACHIEVEMENT_ID="KEY_ACHIEVEMENT_ID";
    public static final String KEY_LEADERBOARD_ID="KEY_LEADERBOARD_ID";
    public static final String KEY_SCORE="KEY_SCORE";
	
	static String leaderboardName = "";
	
	
	/**
	 * check whether support Google Game Service
	 */
	public static boolean isGameServicesSupported() {
		// Needs a live activity, because the availability check takes a Context.
		return GameActivity.gameActivity != null && 
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(GameActivity.gameActivity) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * check whether user has signed in
	 */
	public static boolean isSignedIn(){
		boolean result = false;
		// Uses the cached flag from init(), not a fresh availability check.
		if(mGameHelper != null && isGameServicesSupported)
			result = mGameHelper.isSignedIn();
		DebugUtil.LogInfo(TAG, "isGameServiceSignedIn: " + result);
		return result;
	}
	
	 /**
	 * signin... 
	 */
	 public static void signIn(){
		 CommonUtils.runOnUIThread(new Runnable() {
			 
			@Override
			public void run() {
				DebugUtil.LogDebug(GameServiceUtils.TAG, "try signIn");		
				// Returns if a sign-in is already in progress, so a second sign-in is not started.
				if (mGameHelper == null || !isGameServicesSupported || mGameHelper.isConnecting()) {
					DebugUtil.LogDebug(GameServiceUtils.TAG, "isConnecting");	
					return;
				}	

				DebugUtil.LogDebug(GameServiceUtils.TAG, "signIn");	
				
				// The stored status becomes true before the attempt, and stays true even if
				// beginUserInitiatedSignIn throws.
				DataUtils.setUserGPGSStatus(true);
				try {				
					mGameHelper.beginUserInitiatedSignIn();
				} catch (Exception e) {

				}
			}
     	});
	 }
	 
	 
	 
	 /**
	  * sign out
	  * 
	  */
	 public static void signOut(){
		 CommonUtils.runOnUIThread(new Runnable() {
				@Override
				public void run() {				
					// The explicit sign-out is recorded before the checks, so it is kept even when
					// no user is signed in.
					mExplicitSignOut = true;				
					//Need twice check...check here again
					if(!isGameServicesSupported || mGameHelper == null || !mGameHelper.isSignedIn())
						return;
					
					DataUtils.setUserGPGSStatus(false);
					try {					
						Games.signOut(mGameHelper.getApiClient());
					} catch (Exception e) {				
								
					} finally{
						// The finally block disconnects the helper even if Games.signOut throws.
						mGameHelper.disconnect();
					}
				}
		 	});
	 }
	
	/**
	 * Currently does nothing.
	 */
	public static void saveData(final String key, final String data){		
		// Only posts a runnable that does nothing; neither the key nor the data is used.
		CommonUtils.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}
	
	
	
	 /**
	  * Currently always returns an empty string.
	  */
	public static String loadData(final String key) {
		return "";
	}
	
	
	/**
	 * Unlock some achievements.
	 */
	public static void unlockAchievement(String achievementId) {
		DebugUtil.LogDebug(TAG, "unlockAchievement: " + achievementId);
		// Any failed check returns silently, so an unlock made while signed out is not queued.
		if (TextUtils.isEmpty(achievementId) ||	!isGameServicesSupported || mGameHelper == null ||	!mGameHelper.isSignedIn())
			return;

		try {
			Games.Achievements.unlock(mGameHelper.getApiClient(), achievementId);
		} catch (Exception e) {
			
		}
	}


	/**
	 * for incremental achievements...
	 */
	public static void incrementAchievement(String achievementId, int incrementStep) {
		DebugUtil.LogDebug(TAG, String.format("incrementAchievement: %s, add steps: %d", achievementId, incrementStep));
		// Step counts of zero or less are rejected along with the other checks.
		if (!isGameServicesSupported || TextUtils.isEmpty(achievementId) || incrementStep <= 0 ||
				mGameHelper == null || !mGameHelper.isSignedIn())
			return;
		try {
			Games.Achievements.increment(mGameHelper.getApiClient(), achievementId,
					incrementStep);
		} catch (Exception e) {
			
		}
	}
	

	/**
	 * submit score data for leaderboard
	 */
	public static void submitScore(String leaderboardId, String scoreValue) {
		DebugUtil.LogDebug(TAG, String.format("submitScore, leaderboardId: %s, score: %s", leaderboardId, scoreValue));
		long score = 0;
		try {
			// Text that does not parse leaves the score at 0, and the score <= 0 check then
			// rejects it. "abc" gives 0, so nothing is sent; "-5" is also dropped; "1200" is
			// submitted.
			score = Long.parseLong(scoreValue);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		if (!isGameServicesSupported || TextUtils.isEmpty(leaderboardId) || score <= 0 ||
				mGameHelper == null || !mGameHelper.isSignedIn())
			return;
		try {
			Games.Leaderboards.submitScore(mGameHelper.getApiClient(), leaderboardId, score);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Achievement List
	 */
	public static void showAchievements() {
		DebugUtil.LogDebug(TAG, "showAchievements");
		// Without Play services (or before init) there is no helper to ask, so it returns.
		if (!isGameServicesSupported || GameActivity.gameActivity == null)
			return;
		// Unlike showLeaderboards, this runs on the caller's thread rather than being posted to
		// the UI thread.
		if (mGameHelper.isSignedIn())
		{
			DebugUtil.LogDebug(TAG, "showAchievements2");
			try {
				GameActivity.gameActivity.startActivityForResult(Games.Achievements
						.getAchievementsIntent(mGameHelper.getApiClient()),
						REQUEST_GOOGLE_ACHIEVEMENT);			
			} catch (Exception e) {
				DebugUtil.LogException(TAG, e);
			}
		}
	}
    
    
    /**
     * leaderboard list
     */
    public static void showLeaderboards() {
		// The checks run on the calling thread, and only the startActivityForResult call is posted
		// to the UI thread.
		if (isGameServicesSupported && GameActivity.gameActivity != null && mGameHelper.isSignedIn()) 
		{
			CommonUtils.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						GameActivity.gameActivity.startActivityForResult(Games.Leaderboards
								.getAllLeaderboardsIntent(mGameHelper.getApiClient()),
								REQUEST_GOOGLE_LEADERBOARD);
					} catch (Exception e) {
						DebugUtil.LogException(TAG, e);
					}
				}
			});
		}
	}
	
	
	
	public static String getUsername(){
		DebugUtil.LogDebug(TAG, "GetUsername: " + GameHelper.username);
		// Reads the static username kept by GameHelper; it is whatever that class last set.
		return GameHelper.username;
	}
	
	
	public static void init() {
		// The flag is cached before initJNI, so native code that calls back in sees the right
		// availability.
		isGameServicesSupported = isGameServicesSupported();
		initJNI();		
	}	
	
	public static void onSignInSucceeded() {
		// Lua is called on the GL thread through the native bridge, so the callback is posted
		// there.
		CommonUtils.runOnGLThread(new Runnable() {		
			@Override
			public void run() {		
				DebugUtil.LogDebug(TAG, GameHelper.username);
				callLuaOnGPSignInSucceeded(GameHelper.username);
			}
		});
	}
	
	public static void onSignInFailed() {
		CommonUtils.runOnGLThread(new Runnable() {		
			@Override
			public void run() {
				callLuaOnGPSignInFailed();
			}
		});
	}
	
	public static void purge() {
		CommonUtils.runOnGLThread(new Runnable() {		
			@Override
			public void run() {
				// The native side is released on the GL thread, matching the thread the Lua
				// callbacks use.
				releaseJNI();
			}
		});
	}
	
	private static native void initJNI();
	private static native void releaseJNI();
	
	private static native void callLuaOnGPSignInSucceeded(String username);
	private static native void callLuaOnGPSignInFailed();
}
