/*
 * Gathers facts about the device, memory, screen, locale, app version and storage paths into one
 * shared static instance, and serves them through static getters. init() builds that instance from
 * GameActivity.gameActivity. The constructor takes the activity and connectivity services, then
 * initSelf fills each group of fields in a fixed order. Values come from Build constants, /proc
 * and /sys files, system services, the default locale and the package manager; a failed read is
 * logged and leaves its default, such as 0 or an empty string. Most getters dereference the
 * instance directly, so init must run first, and purge clears it.
 */
package com.minelor.spartanwar.utils.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;

import com.minelor.engine.R;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.network.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

/**
 * @brief Device-related information
 */
@SuppressLint("NewApi")
public class DeviceInfo
{
    private static final String                  TAG                  = "DeviceInfo";

    /**
     * Compile-time switches. Each one both gates a group of fields in initSelf and turns on that
     * group's verbose logging, so setting one to false leaves those fields at their defaults.
     */
    private static final boolean DEBUG_PHONE_INFO = true;
    private static final boolean DEBUG_MEM_INFO = true;
    private static final boolean DEBUG_SYS_INFO = true;
    private static final boolean DEBUG_APP_INFO = true;
    private static final boolean DEBUG_PATH = true;
    /** Data files and resources */
    public static final String APP_SUB_PATH = "/tap4fun/islandraiders/AppOriginalData";
    /**
     * Like APP_SUB_PATH, this is relative; initPaths prefixes the external storage root to
     * APP_SUB_PATH, and this constant adds one more segment on top of it.
     */
    public static final String SHADER_SUB_PATH = APP_SUB_PATH + "/shader";
    /** Documents */
    public static final String DOC_SUB_PATH = "/tap4fun/islandraiders/Documents";
    /** Mem info */
    private ActivityManager      activityManager      = null;
    /** Network info */
    private ConnectivityManager  connectManager       = null;


    /** Client/game window related info */
    private int      screenWidth;        // Screen size in pixels
    private int      screenHeight;
    /**
     * Fallback design size; initScreenInfo always overwrites both values with one of three stage
     * sizes, matched to orientation.
     */
    private float STAGE_WIDTH   = 960.0f;
    private float STAGE_HEIGHT  = 640.0f;
    
    /** Phone and SDK info */
    private String               osVersion            = "";
    private String               deviceVersion        = "";
    private long                 cpuMaxFreq           = 0;
    private String               macAddress           = "";
    private String               androidId            = "";
    /**
     * Holds the hash returned by getUDID, not the raw serial.
     */
    private String               udid                 = "";
    private long                 totalMem             = 0;
    private int                  heapSize             = 0;
    private long                 availMem             = 0;
    private long                 threshold            = 0;
    /**
     * Ratio of real screen pixels to the chosen stage size, computed in initScreenInfo; it stays
     * 1.0 only if the screen matches the stage exactly.
     */
    private float                heightScale          = 1.0f;
    private float                widthScale           = 1.0f;
    private String               language             = null;
    private String               country              = null;
    private String               timeZone             = null;
    
    /** APP info */
    private String               packageName          = "";
    private String               versionName          = "";
    private int                  versionCode          = 0;
    private String               appName              = "";

    /** Paths */
    private String               docPath              = null;
    private String               appPath              = null;
    private String               homePath             = null;
    private String               tempPath             = null;

    /** One and only instance */
    private static DeviceInfo    mDeviceInfo          = null;

    /**
     * Does nothing while GameActivity.gameActivity is null. The instance then stays unset, and
     * later getters other than the screen-size ones fail on it.
     */
    public static void init()
    {
        if (GameActivity.gameActivity != null)
        {
            mDeviceInfo = new DeviceInfo(GameActivity.gameActivity);
        }
    }
    
    /**
     * GameActivity.gameActivity must already be set, because initScreenInfo and several other
     * steps read it instead of act.
     */
    public DeviceInfo(Activity act)
    {
        activityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        connectManager = (ConnectivityManager) act.getSystemService(GameActivity.CONNECTIVITY_SERVICE);
        initSelf();
    }
    
    /**
     * initScreenInfo runs whatever the flags say, so the screen size and scales are always filled
     * in.
     */
    private void initSelf()
    {
        if (DEBUG_PHONE_INFO)
        {
            initPhoneInfo();
        }
        if (DEBUG_MEM_INFO)
        {
            initMemInfo();
        }
        initScreenInfo();
        if (DEBUG_SYS_INFO)
        {
            initSysInfo();
        }
        if (DEBUG_APP_INFO)
        {
            initAppInfo();
        }
        if (DEBUG_PATH)
        {
            initPaths();
        }
    }

    private void initPhoneInfo() {
        osVersion = android.os.Build.VERSION.RELEASE;
        // Joined with underscores in the order brand, model, product, e.g. "brand_model_product".
        final String[] deviceComponents = {
                android.os.Build.BRAND,
                android.os.Build.MODEL,
                android.os.Build.PRODUCT};
        deviceVersion = String.format("%s_%s_%s",
                (Object[]) deviceComponents);
        cpuMaxFreq = getCpuMaxFrequence();
        macAddress = getMac_Address();
        udid = getUDID();
        if (DEBUG_PHONE_INFO)
        {
            DebugUtil.LogVerbose(TAG, String.format("osVersion: %s", osVersion));
            DebugUtil.LogVerbose(TAG, String.format("deviceVersion: %s", deviceVersion));
            DebugUtil.LogVerbose(TAG, String.format("CPU max frequence: %d", cpuMaxFreq));
            DebugUtil.LogVerbose(TAG, String.format("Mac Address: %s", macAddress));
            DebugUtil.LogVerbose(TAG, String.format("UDID: %s", udid));
            DebugUtil.LogVerbose(TAG, String.format("CPU_ABI: %s", android.os.Build.CPU_ABI));
            DebugUtil.LogVerbose(TAG, String.format("CPU_ABI2: %s", android.os.Build.CPU_ABI2));
        }
    }
    
    /**
     * Returns the size in kilobytes taken from the first line of /proc/meminfo. For "MemTotal:
     * 2048000 kB", the text after the colon is trimmed to "2048000 kB", cut before " kB" and
     * parsed to 2048000. An IOException is logged and gives 0.
     */
    private long getTotalMemory() {
        String path = "/proc/meminfo";
        String firstLine = null;
        long totalRAM = 0;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader, 2048);
            firstLine = br.readLine();

            int beginIndex = firstLine.indexOf(":");

            firstLine = firstLine.substring(beginIndex + 1).trim();
            firstLine = firstLine.substring(0, firstLine.indexOf(" kB"));
            totalRAM = Long.parseLong(firstLine);
            br.close();
        } catch (IOException ex) {
            DebugUtil.LogException(TAG, ex);
        }
        return totalRAM;
    }

    /**
     * Runs cat on the sysfs file as a child process instead of opening it, and returns 0 if the
     * process fails or the output does not parse as a number.
     */
    private long getCpuMaxFrequence() {
        // Read the maximum frequency of the first CPU core.
        long cpuMaxFreq = 0;
        String cpuMaxFreqStr = "";
        String strCpuPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

        try {
            ProcessBuilder cmd;
            String[] args = {"/system/bin/cat", strCpuPath};
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            try {
                // Each read turns the whole 24-byte buffer into text, and unused bytes become NUL
                // characters; the trim before parsing removes them along with the trailing
                // newline.
                byte[] re = new byte[24];
                while (in.read(re) != -1) {
                    cpuMaxFreqStr = cpuMaxFreqStr + new String(re);
                }
            } finally {
                // Ends the process and closes all of its streams.
                in.close();
                process.destroy();
            }
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            cpuMaxFreqStr = "";
        }
        if (cpuMaxFreqStr.equals("")) {
            cpuMaxFreq = 0;
        } else {
            try
            {
                // A value such as "1512000\n" followed by NULs parses to 1512000. Text that is not
                // a number falls into the catch below and yields 0.
                cpuMaxFreq = Long.parseLong(cpuMaxFreqStr.trim());
            }
            catch (Exception ex)
            {
                DebugUtil.LogException(TAG, ex);
                cpuMaxFreq = 0;
            }
        }
        return cpuMaxFreq;
    }
    
    /**
     * Returns an empty string when the Wi-Fi connection info or its address is null, and logs
     * which of the two was missing.
     */
    private String getMac_Address() {
        WifiManager wifiMgr = null;
        if (GameActivity.gameActivity != null) {
            wifiMgr = (WifiManager) GameActivity.gameActivity.getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String ret = "";
        if (wifiInfo == null || wifiInfo.getMacAddress() == null) {
            DebugUtil.LogDebug(TAG,
                    String.format(
                            "wifiInfo == null? %s, wifiInfo.getMacAddress() == null? %s",
                            wifiInfo == null, wifiInfo == null || wifiInfo.getMacAddress() == null));
        } else {
            ret = wifiInfo.getMacAddress();
        }
        return ret;
    }
 
    /**
     * Also fills the androidId field as a side effect, so getAndroidId has a value only after
     * initPhoneInfo has run.
     */
    private String getUDID() {
        String udid = "";
        if (GameActivity.gameActivity != null)
        {
            androidId = Settings.Secure.getString(GameActivity.gameActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // A null ANDROID_ID becomes an empty string, so the concatenation below never contains the
        // text "null".
        androidId = (androidId == null) ? "" : androidId;
        DebugUtil.LogDebug(TAG, String.format("AndroidID: %s", androidId));

        // The device serial is only available from API level 9 on
        if (android.os.Build.VERSION.SDK_INT > 8)
        {
            udid = android.os.Build.SERIAL;
        }
        // The result is the hash of ANDROID_ID followed by the serial; on devices below level 9,
        // only ANDROID_ID is hashed.
        return NetUtils.md5Encode(androidId + udid); 
    }
    
    private void initMemInfo() 
    {
        // getTotalMemory reports kilobytes, so multiplying by 1024 gives bytes, the unit
        // DataUtils.formatSize and getTotalMem use. 2048000 kB becomes 2097152000 bytes. A failed
        // read stays 0.
        totalMem = getTotalMemory() * 1024;
        // getMemoryClass gives the per-app heap limit in megabytes, hence the MB suffix in the log
        // below.
        heapSize = activityManager.getMemoryClass();
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        availMem = mi.availMem;
        threshold = mi.threshold;
        if (DEBUG_MEM_INFO)
        {
            DebugUtil.LogVerbose(TAG, String.format("Total memory: %s", DataUtils.formatSize(totalMem)));
            DebugUtil.LogVerbose(TAG, String.format("Heapsize per app: %dMB", heapSize));
            DebugUtil.LogVerbose(TAG, String.format("Current available memory: %s", DataUtils.formatSize(availMem)));
            DebugUtil.LogVerbose(TAG, String.format("Threshold of available memory: %s", DataUtils.formatSize(threshold)));
            DebugUtil.LogVerbose(TAG, "Is current state low memory: " + mi.lowMemory);
        }
    }
    
    private void initScreenInfo()
    {
        // Hint: [WIDTH/HEIGHT]_[STAGE/SCREEN]
        // 960  x 640 iPhone 4, 4s
        // 1136 x 640 iPhone 5
        // 1024 x 768 iPad 2, 3, 4
        Display display = GameActivity.gameActivity.getWindowManager().getDefaultDisplay();
        // Orientation is taken from the longer side, so the ratio below is always long side over
        // short side, 1.0 or more.
        final boolean isLandscape = display.getWidth() > display.getHeight();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Ratios above the upper bound choose the 1136x640 stage, those below the lower bound
        // choose 1024x768, and the rest choose 960x640. Each stage is swapped for portrait.
        // Example: a 1280x720 landscape screen gives 1.777, which picks 1136x640.
        float currWidthHeightRatio = isLandscape
                ? (float) screenWidth / (float) screenHeight
                : (float) screenHeight / (float) screenWidth;
        float MAX_WIDTH_HEIGHT_RATIO = 1.6388888f;
        float MIN_WIDTH_HEIGHT_RATIO = 1.4166667f;
        // iPhone 5/5s
        if (currWidthHeightRatio > MAX_WIDTH_HEIGHT_RATIO)
        {
            STAGE_WIDTH = isLandscape ?  1136.0f : 640.0f;
            STAGE_HEIGHT = isLandscape ? 640.0f: 1136.0f;
        }
        // iPad
        else if (currWidthHeightRatio < MIN_WIDTH_HEIGHT_RATIO)
        {
            STAGE_WIDTH = isLandscape ?  1024.0f : 768.0f;
            STAGE_HEIGHT = isLandscape ? 768.0f: 1024.0f;
        }
        else  // iPhone 4/4s and similar aspect ratios
        {
            STAGE_WIDTH = isLandscape ?  960.0f : 640.0f;
            STAGE_HEIGHT = isLandscape ? 640.0f: 960.0f;
            
        }

        // Continuing the 1280x720 example: widthScale = 1280/1136 ≈ 1.127 and heightScale =
        // 720/640 = 1.125. A 1024x768 screen picks the 1024x768 stage and gets 1.0 for both.
        widthScale = screenWidth / STAGE_WIDTH;
        heightScale = screenHeight / STAGE_HEIGHT;
        
        if (DEBUG_SYS_INFO)
        {
            String msg = String.format("Screen size: %d x %d, widthScale: %f, heightScale: %f",
                    screenWidth, screenHeight, widthScale, heightScale);
            DebugUtil.LogVerbose(TAG, msg);
        }
    }
    
    private void initSysInfo()
    {
        //default system language
        language = DataUtils.getDeviceLanguage(); 
        country = java.util.Locale.getDefault().getCountry();
        timeZone = TimeZone.getDefault().getID();
        if (DEBUG_SYS_INFO)
        {
            DebugUtil.LogVerbose(TAG, "Language: " + language);
            DebugUtil.LogVerbose(TAG, "Country: " + country);
            DebugUtil.LogVerbose(TAG, "TimeZone: " + timeZone);
        }
    }
    
    private void initAppInfo()
    {
        PackageManager pm = null;
        if (GameActivity.gameActivity != null)
        {
            appName = GameActivity.gameActivity.getString(R.string.app_name);
            packageName = GameActivity.gameActivity.getPackageName();
            pm = GameActivity.gameActivity.getPackageManager();
        }
        try
        {
            // If the package is not found, the exception is logged and versionName and versionCode
            // keep "" and 0.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        }
        catch(android.content.pm.PackageManager.NameNotFoundException ex)
        {
            DebugUtil.LogException(TAG, ex);
        }
        if (DEBUG_APP_INFO)
        {
            DebugUtil.LogVerbose(TAG, String.format("VersionName: %s, versionCode: %d", versionName, versionCode));
        }
        
    }
    
    /**
     * Only docPath, homePath and tempPath are created on disk; appPath is built but not created.
     */
    private void initPaths() 
    {
        File appDir = Environment.getExternalStorageDirectory();
        appPath = appDir.getAbsolutePath() + APP_SUB_PATH;
        docPath = appDir.getAbsolutePath() + DOC_SUB_PATH;
        if (GameActivity.gameActivity != null) {
            homePath = GameActivity.gameActivity.getFilesDir().getAbsolutePath();
            tempPath = GameActivity.gameActivity.getCacheDir().getAbsolutePath();
        }
        ensurePathExists(docPath);
        ensurePathExists(homePath);
        ensurePathExists(tempPath);
        if (DEBUG_PATH)
        {
            DebugUtil.LogInfo(TAG, String.format(
                    "appPath: %s\ndocPath: %s\nhomePath: %s\ntempPath: %s", appPath,
                    docPath, homePath, tempPath));
        }
    }
    
    /**
     * mkdirs returns false without throwing when it cannot create the folder, so that case passes
     * silently. A null path makes new File throw, which the catch logs.
     */
    private void ensurePathExists(String pathStr)
    {
        try
        {
            File f = new File(pathStr);
            f.mkdirs();
        }
        catch (Exception ex)
        {
            DebugUtil.LogException(TAG, ex);
        }
    }

    // Interfaces to access
    public static String getDocPath()
    {
        // This getter and the others without a null check need init to have built the instance and
        // purge not to have cleared it.
        return mDeviceInfo.docPath;
    }
    
    public static String getAppPath()
    {
        return mDeviceInfo.appPath;
    }
    public static String getHomePath()
    {
        return mDeviceInfo.homePath;
    }
    public static String getTempPath()
    {
        return mDeviceInfo.tempPath;
    }
    
    public static float getWidthScale()
    {
        return mDeviceInfo.widthScale;
    }

    public static float getHeightScale()
    {
        return mDeviceInfo.heightScale;

    }

    /**
     * Returns the smaller of the two scales, 1.125 in the 1280x720 example; equal scales return
     * either one.
     */
    public static float getMinScale()
    {
        return (mDeviceInfo.widthScale > mDeviceInfo.heightScale) ? mDeviceInfo.heightScale
                : mDeviceInfo.widthScale;
    }

    /**
     * Returns the larger scale, ≈1.127 in the 1280x720 example.
     */
    public static float getMaxScale()
    {
        return (mDeviceInfo.widthScale > mDeviceInfo.heightScale) ? mDeviceInfo.widthScale
                : mDeviceInfo.heightScale;
    }
    
    public static int getScreenWidth()
    {
        // Unlike the other getters, this one returns 0 instead of failing when there is no
        // instance.
        return mDeviceInfo != null ? mDeviceInfo.screenWidth : 0;
    }

    public static int getScreenHeight()
    {
        return mDeviceInfo != null ? mDeviceInfo.screenHeight : 0;
    }
    
    public static String getLanguage()
    {
        return mDeviceInfo.language;
    }
    public static String getCountry()
    {
        return mDeviceInfo.country;
    }
    public static String getTimeZone()
    {
        return mDeviceInfo.timeZone;
    }
    public static String getOsVersion()
    {
        return mDeviceInfo.osVersion;
    }
    public static String getDeviceVersion()
    {
        return mDeviceInfo.deviceVersion;
    }
    public static long getCpuMaxFreq()
    {
        return mDeviceInfo.cpuMaxFreq;
    }
    public static long getTotalMem()
    {
        return mDeviceInfo.totalMem;
    }
    public static int getHeapSize()
    {
        return mDeviceInfo.heapSize;
    }
    public static long getAvailMem()
    {
        return mDeviceInfo.availMem;
    }
    public static String getMacAddress()
    {
        return mDeviceInfo.macAddress;
    }
    public static String getAndroidId()
    {
        return mDeviceInfo.androidId;
    }
    public static String getUdid()
    {
        return mDeviceInfo.udid;
    }
    public static long getThreshold()
    {
        return mDeviceInfo.threshold;
    }
    public static String getAppName()
    {
        return mDeviceInfo.appName;
    }

    public static String getPackageName()
    {
        return mDeviceInfo.packageName;
    }

    public static String getVersionName()
    {
        return mDeviceInfo.versionName;
    }

    public static int getVersionCode()
    {
        return mDeviceInfo.versionCode;
    }

    public static ActivityManager getActivityManager() {
        return mDeviceInfo.activityManager;
    }

    public static ConnectivityManager getConnectManager() {
        return mDeviceInfo.connectManager;
    }

    /**
     * After this call, init must run again before any getter other than the two screen-size ones
     * is used.
     */
    public static void purge()
    {
        if (mDeviceInfo != null)
        {
            mDeviceInfo.activityManager = null;
            mDeviceInfo = null;
        }
    }

}
