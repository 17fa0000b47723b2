/*
 * Application subclass that logs lifecycle callbacks at warning level and, from onCreate, installs
 * itself as the process-wide handler for uncaught exceptions. A crash that isIgnoredException does
 * not filter out is logged with its stack trace. It then goes through CommonUtils.killSelf and the
 * handler that was in place before, and finally reaches System.exit(10). A filtered exception is
 * only logged, and the thread's crash goes no further.
 */
package com.minelor.spartanwar.utils.system;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.minelor.spartanwar.utils.common.CommonUtils;

public class GameApplication extends Application implements Thread.UncaughtExceptionHandler
{
    private static final boolean DEBUG = true;
    private static final String TAG = "GameApplication";

    private Thread.UncaughtExceptionHandler defaultHandler = null;

    @Override
    public void onCreate()
    {
        DebugUtil.LogWarn(TAG, "onCreate");
        super.onCreate();
        // The system's handler is kept, so a crash still ends the way it would without this one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DebugUtil.LogWarn(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate()
    {
        DebugUtil.LogWarn(TAG, "onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory()
    {
        DebugUtil.LogWarn(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Because isIgnoredException returns false for every input, every uncaught exception takes
        // this crash branch.
        if (!isIgnoredException(ex))
        {
            if (DEBUG)
            {
                DebugUtil.LogErr(TAG, String.format(
                        "Application crashed on thread: %s\nwith uncaught exception: %s",
                        thread.getName(), Log.getStackTraceString(ex)));
            }
            // kill the application
            CommonUtils.killSelf();
            // call Thread.UncaughtExceptionHandler
            if (defaultHandler != null)
            {
                defaultHandler.uncaughtException(thread, ex);
            }
            // Exit status 10 is used if neither killSelf nor the earlier handler has already ended
            // the process.
            System.exit(10);
        }
        else
        {
            if (DEBUG)
            {
                DebugUtil.LogWarn(TAG, String.format("Ignoring on thread: %s\n,exception: %s",
                        thread.getName(), Log.getStackTraceString(ex)));
            }
        }

    }

    /**
     * No exception is currently ignored.
     */
    private boolean isIgnoredException(Throwable ex)
    {
        return false;
    }

}
