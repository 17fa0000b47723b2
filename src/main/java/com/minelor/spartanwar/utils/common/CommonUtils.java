/*
 * Static bridge between the game's native/Lua side, which runs on the GL view's thread, and the
 * Android UI thread, plus device, network, locale and small UI helpers. Work for Lua is queued on
 * GameActivity's GL view with queueEvent, and UI work is posted with runOnUiThread. The alert and
 * webview helpers block their caller on GLThreadLock until the posted UI runnable sets
 * isMainThreadFinished. onBackPressed instead blocks the UI thread on backPressLock until Lua
 * answers, and reads that same flag so it never waits on a thread that is waiting on it. Methods
 * that touch the activity check GameActivity.gameActivity first and skip the work, or return a
 * default, when it is null.
 */
package com.minelor.spartanwar.utils.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.consts.GameConfig;
import com.minelor.spartanwar.google.gcm.GCMUtils;
import com.minelor.spartanwar.utils.alert.CustomAlertDialog;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.store.StoreUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.webview.WebViewUtils;

import java.lang.reflect.Field;

public class CommonUtils{

    private static final String TAG = "CommonUtils";

    /**
     * Gates the debug logs in getDragPixes, addFlurryError and onGameLoadingFinished; it is true,
     * so they always log.
     */
    private static final boolean DEBUG = true;

    private static final String RELEASE_KEY_HASH = "3DA73E2B67217FED018F0B74D2F40D3F";

    /**
     * Monitor for the handshake in the blocking UI helpers: the UI runnable sets
     * isMainThreadFinished and notifies under it, and the caller waits on it.
     */
    private static final Object GLThreadLock = new Object();
    /**
     * Volatile so the waiting thread sees the UI thread's write; each blocking helper sets it false
     * and waits until the UI thread sets it true, so it is false only while a helper waits.
     */
    private static volatile boolean isMainThreadFinished = true;
    
    
    /**
     * Monitor for the onBackPressed handshake, kept separate from GLThreadLock so a back press
     * does not contend with the UI helpers' lock.
     */
    private static final Object backPressLock = new Object();
    /**
     * Set true by the GL runnable once Lua has answered a back press; onBackPressed resets it to
     * false before queueing.
     */
    private static volatile boolean isNativeComplete = false;
    /**
     * Lua's answer to the latest back press; it only means something once isNativeComplete is
     * true.
     */
    private static volatile boolean isLuaHandled = false;

    /*
     * initialize all common tools
     */
    public static void init()
    {
        initJNI();
    }

	/**
	 * Ends the current process at once; any exception is swallowed, so the caller gets no sign of
	 * failure.
	 */
	public static void killSelf()
	{
	    try{

	        int pid = android.os.Process.myPid();

	        android.os.Process.killProcess(pid);
	        
	    }catch(Exception ex){

		}
	}
    
    /**
     * Looks up a string resource by the name of its R.string field through reflection. An unknown
     * name makes getField throw, which is logged, and the result is then "". The result is also ""
     * when no activity exists.
     */
    public static String getXMLStringByName(final String strKey)
    {
        String str = "";
        try
        {
            Field field = R.string.class.getField(strKey);
            if(field != null && GameActivity.gameActivity != null)
            {
                str = GameActivity.gameActivity.getString(field.getInt(null));
            }
        }
        catch(Exception e)
        {
            DebugUtil.LogException(TAG, e);
        }

        return str;
    }

    public static String getAppVersion()
    {
        return DeviceInfo.getVersionName();
    }

    public static String getTimeZone()
    {
        return DeviceInfo.getTimeZone();
    }

    public static String getUDID()
    {
        return DeviceInfo.getUdid();
    }

    public static String getMacAddress()
    {
        return DeviceInfo.getMacAddress();
    }
    
    /**
     * Turns the screen's vertical dpi into a drag threshold in pixels, scaled so that 132 dpi
     * gives 6 pixels.
     */
    public static int getDragPixes(){
    	
    	DisplayMetrics dm = new DisplayMetrics();
    	if(GameActivity.gameActivity != null)
    	{
    		GameActivity.gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	}
    	// Worked values: a ydpi of 264 gives 6*264/132 = 12, and a ydpi of 160 gives 7.27, which
    	// the cast truncates to 7.
    	int dragPixes = (int)(6*dm.ydpi / 132);
    	
    	if(DEBUG)DebugUtil.LogDebug(TAG, String.format("x.dpi: %f, y.dpi: %f, dragPixes: %d", dm.xdpi, dm.ydpi, dragPixes));
    	return dragPixes;
    }

    public static String getGameName()
    {
        return DeviceInfo.getAppName();
    }

    public static String getDeviceLanguage()
    {
        return DeviceInfo.getLanguage(); 
    }

    public static String getBundleIdentifier()
    {
        return DeviceInfo.getPackageName();
    }

    public static String getDeviceVersion()
    {
        return DeviceInfo.getDeviceVersion();
    }

    public static String getOSVersion()
    {
        return DeviceInfo.getOsVersion();
    }

    public static long getDeviceTotalMemSize()
    {
        return DeviceInfo.getTotalMem();
    }

    public static long getDeviceAvailMemSize()
    {
        return DeviceInfo.getAvailMem();
    }
    
    public static void disableIdleTimer(boolean isDisable) {
    	// No message is sent without an activity. Otherwise gameHandler handles the message later,
    	// so this method returns before the idle setting changes.
    	if(GameActivity.gameActivity != null) {
    		if(isDisable) {
    			// disable idle timer
    			GameActivity.gameHandler.sendEmptyMessage(1004);
    		} else {
    			// open idle timer
    			GameActivity.gameHandler.sendEmptyMessage(1005);
    		}
    	}
    	
    }

    /**
     * Returns 1 only if the Wi-Fi type is valid and its NetworkInfo exists and is connected; every
     * other case gives 0.
     */
    public static int isReachableWifi()
    {
        int isReachableWifi = 0;
        ConnectivityManager cm = DeviceInfo.getConnectManager();
        if(ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI))
        {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(wifiInfo != null)
            {
                if(wifiInfo.isConnected())
                {
                    isReachableWifi = 1;
                }
            }
        }
        return isReachableWifi;
    }

    /**
     * Returns 1 if either mobile or Wi-Fi is connected, and 0 otherwise, as an int flag rather
     * than a boolean.
     */
    public static int isNetConnected()
    {
        int isNetConnected = 0;
        if(ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE))
        {
            NetworkInfo mobileInfo = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(mobileInfo != null)
            {
                if(mobileInfo.isConnected())
                {
                    isNetConnected = 1;
                }
            }
        }
        // Wi-Fi is checked only when mobile did not already report a connection, so at most one
        // more query is made.
        if(isNetConnected == 0)
        {
            if(ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI))
            {
                NetworkInfo wifiInfo = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(wifiInfo != null)
                {
                    if(wifiInfo.isConnected())
                    {
                        isNetConnected = 1;
                    }
                }
            }
        }
        return isNetConnected;
    }
    
    
    
    /* For Project Specification **/
    public static int isAlipayVersion(){

    	// Like the other variant checks here, this returns the int 0; isAmazonVersion also logs
    	// each call.
    	return 0;
    }
    
    public static int isAmazonVersion(){

    	Log.d(TAG, "isAmazonVersion");
    	return 0;
    }
    
    public static int isCafeVersion(){

    	return 0;
    }
    
    public static int isBaiduVersion(){

    	return 0;
    }
    
    public static int isAmazonFreeVersion(){
    	return 0;
    }

    public static boolean isUsingReleaseKey()
    {
        // Returns true without inspecting the signing key.
        return true;
    }

    /**
     * Shows a modal one-button alert on the UI thread and blocks the caller only until the dialog
     * is shown, not until it is dismissed. When OK is pressed, the alert's tag is passed back to
     * Lua on the GL thread.
     */
    public static void showAlertView(final String message, final int tag)
    {
    	// Cleared before the runnable is posted. If it were cleared afterwards, a fast UI thread
    	// could set it true first, and the wait below would then block forever.
    	isMainThreadFinished = false;
        if(GameActivity.gameActivity != null)
        {
            GameActivity.gameActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                	// Holding the lock while showing the dialog makes the flag write and notify
                	// atomic with respect to the waiting thread's check.
                	synchronized(GLThreadLock){
                		if(GameActivity.gameActivity != null){
                			CustomAlertDialog alertDialog = new CustomAlertDialog(GameActivity.gameActivity);
                			alertDialog.setAlertTag(tag)
                							   .setMessageTxt((message == null)?"":message)
                							   .setPositiveBtn(GameActivity.gameActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                								   @Override
                								   public void onClick(DialogInterface dialog,
                										   int which) {
                									   CustomAlertDialog alert = (CustomAlertDialog) dialog;
                									   final int alertTag = alert.getAlertTag();
                									   if(GameActivity.gameActivity != null)
                									   {
                										   // Lua must be called on the GL thread, so the click
                										   // is forwarded through queueEvent rather than run on
                										   // the UI thread.
                										   GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                											   @Override
                											   public void run() {
                												   CommonUtils.callLuaOnAlertViewCanceled(alertTag);
                											   }
                										   });
                									   }

                								   }
                							   })
                							   .setCancelable(false);
                			alertDialog.show();
                		}
                		// Set even when the activity disappeared before the runnable ran, so the
                		// caller is always released.
                		isMainThreadFinished = true;	     
                		GLThreadLock.notify();
                	}

                }
            });
        }
        else
        {
            // With no activity nothing is posted, so the flag is restored at once and the wait
            // loop below is skipped.
            isMainThreadFinished = true;
        }
        synchronized(GLThreadLock)
        {
        	// The loop guards against spurious wakeups. It also exits without waiting if the UI
        	// runnable already finished before this block took the lock.
        	while(!isMainThreadFinished)
        	{
        		 try {
         			GLThreadLock.wait();
         		} catch (InterruptedException e) {
         			DebugUtil.LogException(TAG, e);
         		}
        	}
        }
    }

    /**
     * Opens the system chooser for an ACTION_SEND email with one recipient. It returns true even
     * when no activity exists and nothing is started.
     */
    public static boolean sendMail(final String mailAddress, final String mailSubject, final String mailContent)
    {
        Intent intent=new Intent(Intent.ACTION_SEND);
        String[] tos = {mailAddress};
        intent.putExtra(Intent.EXTRA_EMAIL, tos);
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mailContent);
        intent.setType("plain/text");
        if(GameActivity.gameActivity != null)GameActivity.gameActivity.startActivity(Intent.createChooser(intent, GameActivity.gameActivity.getString(R.string.send_mail_tip)));
        return true;
    }
    
    
    public static void showMoreApps(){
    	
    	
    	
    }

    /**
     * An empty location shows Chartboost's default interstitial; location must not be null, since
     * length() is called on it.
     */
    public static void showInterstitial(String location)
    {
        if(location.length() == 0)
        {
            Chartboost.sharedChartboost().showInterstitial();
        }
        else
        {
            Chartboost.sharedChartboost().showInterstitial(location);
        }
    }

    /**
     * Converts the code sent from Lua into the iOS-style code stored as the game language; for
     * example, "cn" is saved as "zh_Hans".
     */
    public static void setLocale(final String languageCode)
    {
        DebugUtil.LogInfo(TAG, "from lua set language: " + languageCode);
        if(GameActivity.gameActivity != null)
        {
			setLocale(GameActivity.gameActivity, LocaleUitls.getIOSLanguageCodeFromLua(languageCode));
        }
    }

	public static void setLocale(Activity activity, String iOSLanguageCode) {
		// Writes only when the code differs from the stored one. Re-selecting the current language
		// just logs a warning.
		if(iOSLanguageCode.equals(DataUtils.getGameSetLanguageCode()))
		{
			DebugUtil.LogWarn(TAG, String.format("Already set to language: %s, do nothing", iOSLanguageCode));
		}else{
			DataUtils.saveStringValue(DataUtils.KEY_GAME_SET_LANGUAGE, iOSLanguageCode);
		}
	}

    /**
     * Create WebView
     * @param html
     * @param x
     * @param y
     * @param w
     * @param h
     * @return success
     */
	public static boolean createWebview(final String html, final int x, final int y, final int w, final int h) {
		// Uses the same handshake as showAlertView: the flag is cleared first, the UI runnable
		// creates the view, then sets the flag and notifies, and this thread waits for it.
		isMainThreadFinished = false;
		if(GameActivity.gameActivity != null){
			GameActivity.gameActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					synchronized(GLThreadLock){
						WebViewUtils.createWebView(html, x, y, w, h);
						isMainThreadFinished = true;
						GLThreadLock.notify();
					}
				}
			});
		}else{
			isMainThreadFinished = true;
		}
		synchronized(GLThreadLock){
			while(!isMainThreadFinished){
				try {
					GLThreadLock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}
		// The result is true whether or not the view was created, including when no activity
		// exists.
		return true;
	}

	/**
	 * Blocks until the UI thread has applied the hide or show, using the same flag handshake as
	 * createWebview.
	 */
	public static void hideWebview(final boolean hide) {
        isMainThreadFinished = false;
        if(GameActivity.gameActivity != null)
        {
            GameActivity.gameActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    synchronized(GLThreadLock)
                    {
                    	WebViewUtils.hideWebView(hide);
                    	isMainThreadFinished = true;
                    	GLThreadLock.notify();
                    }
                }
            });
        }
        else
        {
            isMainThreadFinished = true;
        }
        synchronized(GLThreadLock)
        {
        	while(!isMainThreadFinished)
        	{
        		 try {
         			GLThreadLock.wait();
         		} catch (InterruptedException e) {
         			DebugUtil.LogException(TAG, e);
         		}
        	}
        }
    }
	
	/**
	 * Blocks until the UI thread has destroyed the webview; with no activity it returns at once.
	 */
	public static void destroyWebview() {
        isMainThreadFinished = false;
        if(GameActivity.gameActivity != null)
        {
            GameActivity.gameActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    synchronized(GLThreadLock)
                    {
                    	WebViewUtils.destroyWebView();
                    	isMainThreadFinished = true;
                    	GLThreadLock.notify();
                    }
                }
            });
        }
        else
        {
            isMainThreadFinished = true;
        }
        synchronized(GLThreadLock)
        {
        	while(!isMainThreadFinished)
        	{
        		 try {
         			GLThreadLock.wait();
         		} catch (InterruptedException e) {
         			DebugUtil.LogException(TAG, e);
         		}
        	}
        }
    }
	
	/**
	 * Blocks until the UI thread has moved the webview to x, y, using the same handshake as the
	 * other webview helpers.
	 */
	public static void moveWebview(final int x, final int y) {
        isMainThreadFinished = false;
        if(GameActivity.gameActivity != null)
        {
            GameActivity.gameActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    synchronized(GLThreadLock)
                    {
                    	WebViewUtils.moveWebView(x, y);
                    	isMainThreadFinished = true;
                    	GLThreadLock.notify();
                    }
                }
            });
        }
        else
        {
            isMainThreadFinished = true;
        }
        synchronized(GLThreadLock)
        {
        	while(!isMainThreadFinished)
        	{
        		 try {
         			GLThreadLock.wait();
         		} catch (InterruptedException e) {
         			DebugUtil.LogException(TAG, e);
         		}
        	}
        }
    }

    /**
     * Posts the error report to the UI thread without waiting for it; when no activity exists the
     * error is dropped.
     */
    public static void addFlurryError(final String errorId, final String message, final String errorStr)
    {
        if(DEBUG)DebugUtil.LogDebug(TAG, String.format("addFlurryError, errorId: %s, message: %s, errorStr: %s", errorId, message, errorStr));

        if(GameActivity.gameActivity != null)
        {
            GameActivity.gameActivity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    FlurryAgent.onError(errorId, message, errorStr);
                }
            });
        }
    }

    public static void onGameLoadingFinished()
    {
        if(DEBUG)DebugUtil.LogDebug(TAG, "onGameLoadingFinished");


        // Both steps run on the UI thread in this order: GCM registration happens only when
        // GameConfig enables it and an activity exists, and verification of unfinished store
        // orders always follows.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(GameConfig.isGCMEnable)
                {
                    if(GameActivity.gameActivity != null)GCMUtils.registerGCMService(GameActivity.gameActivity);
                }
                StoreUtils.startVerifyUnfinishedOrders();
            }
        });

    }

    /**
     * Lua runs on the GL thread, so the resume callback is queued there and runs after this method
     * returns.
     */
    public static void onLuaResume()
    {
        if(GameActivity.gameActivity != null)
        {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    callLuaOnResume();
                }
            });
        }
    }

    /**
     * Queues the pause callback on the GL thread without waiting for it to run.
     */
    public static void onLuaPause()
    {
        if(GameActivity.gameActivity != null)
        {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    callLuaOnPause();
                }
            });
        }
    }

	/**
	 * Runs on the UI thread and blocks it until Lua, on the GL thread, has decided whether it
	 * handled the back press. Returns Lua's answer; while the GL thread itself waits for the UI
	 * thread in an alert or webview helper, it stops waiting and counts the press as handled, as
	 * Lua still gets it once the GL thread is free.
	 */
	public static boolean onBackPressed()
	{		
		// Both flags are reset before queueing so that an answer left over from a previous press
		// cannot end this wait early.
		isLuaHandled = false;
		isNativeComplete = false;
		if(GameActivity.gameActivity != null)
		{
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized(backPressLock){
                    	isLuaHandled = callLuaOnBackPressed();
                    	isNativeComplete = true;
                    	backPressLock.notify();
                    }
                }
            });
		}
		else
		{
			// With no GL view to ask, the press counts as answered and unhandled, so the method
			// returns false.
			isNativeComplete = true;
		}
		
		synchronized(backPressLock){
			// The loop also stops when isMainThreadFinished is false. That means the GL thread is
			// blocked in a helper waiting for this UI thread, and waiting here would deadlock both
			// threads.
			while(!isNativeComplete && isMainThreadFinished){
				try {
					// The 50 ms timeout lets the loop re-check isMainThreadFinished, because the
					// helpers do not notify backPressLock when they start waiting.
					backPressLock.wait(50);
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}

		// Example: if the GL thread is blocked in showAlertView, the loop exits with
		// isNativeComplete false and this returns true. If Lua answered false in time, it returns
		// false.
		return isLuaHandled || !isNativeComplete;
	}

    /**
     * Native resources are released on the GL thread, after any events already queued there.
     */
    public static void purge()
    {
        if(GameActivity.gameActivity != null)
        {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    releaseJNI();
                }
            });
        }
    }
    
    public static final String ERROR_PRODUCT_PRICE = "Price not defined";
    /**
     * Reads the display price from a string resource named after the product id, with each dot
     * replaced by an underscore. For example, "com.game.gold" is read as R.string.com_game_gold;
     * an unknown id returns ERROR_PRODUCT_PRICE.
     */
    public static String getProductPrice(String productId)
    {
    	String price = ERROR_PRODUCT_PRICE;
    	try
        {
            Field field = R.string.class.getField(productId.replace(".", "_"));
            if(field != null && GameActivity.gameActivity != null)
            {
               price = GameActivity.gameActivity.getString(field.getInt(null));
            }
        }
        catch(Exception e)
        {
            DebugUtil.LogException(TAG, e);
        }
        DebugUtil.LogDebug(TAG, String.format("getProductPrice, productId: %s, price: %s", productId, price));
    	return price;
    }
    
    /**
     * Builds a centered white 18sp title with 10-pixel padding on every side; it returns null when
     * no activity exists.
     */
    public static TextView getCustomTitle(int titleResId)
    {
        TextView titleTxt = null;
        if(GameActivity.gameActivity != null)
        {
            titleTxt = new TextView(GameActivity.gameActivity);
            titleTxt.setText(titleResId);
            titleTxt.setPadding(10, 10, 10, 10);
            titleTxt.setGravity(Gravity.CENTER);
            titleTxt.setTextColor(Color.WHITE);
            titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        
        return titleTxt;
		
	}
    
    public static void showToastTop(String msg)
    {
    	if(GameActivity.gameActivity != null)
    	{
    		Toast toast = Toast.makeText(GameActivity.gameActivity, msg, Toast.LENGTH_SHORT);
        	// Shown at the top center, 20 pixels down from the edge.
        	toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 20);
        	toast.show();
    	}
    	
    }
    
    public static void showToastTop(int msgResId)
    {
    	if(GameActivity.gameActivity != null)
    	{
        	Toast toast = Toast.makeText(GameActivity.gameActivity, msgResId, Toast.LENGTH_SHORT);
        	toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 20);
        	toast.show();
    	}
    	
    }
    
    public static void showToastCenter(String msg)
    {
    	if(GameActivity.gameActivity != null)
    	{
    		Toast toast = Toast.makeText(GameActivity.gameActivity, msg, Toast.LENGTH_SHORT);
        	// Shown at the screen center with no offset.
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
    	}
    	
    }
    
    public static void showToastCenter(int msgResId)
    {
    	if(GameActivity.gameActivity != null)
    	{
        	Toast toast = Toast.makeText(GameActivity.gameActivity, msgResId, Toast.LENGTH_SHORT);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
    	}
    	
    }
    
    /**
     * Silently drops the runnable when no activity exists, so callers cannot rely on it running.
     */
    public static void runOnUIThread(Runnable r)
    {
    	 if(GameActivity.gameActivity != null)
         {
             GameActivity.gameActivity.runOnUiThread(r);
         }
    }
    
    /**
     * Drops the runnable when either the activity or its GL view is missing.
     */
    public static void runOnGLThread(Runnable r)
    {
    	if(GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null)GameActivity.gameActivity.mGLView.queueEvent(r);
    }

    //Native functions
    private native static void initJNI();
    /**
     * Each private call below except initJNI is made in this class from a runnable queued on the
     * GL view.
     */
    private native static void releaseJNI();
    private native static void callLuaOnPause();
    private native static void callLuaOnResume();
    /**
     * The boolean is Lua's answer to whether it handled the back press, read by onBackPressed.
     */
    private native static boolean callLuaOnBackPressed();
    public native static void callLuaHandleWebViewURL(final String url);
    private native static void callLuaOnAlertViewCanceled(final int tag);
    public native static void restartGame();
}
