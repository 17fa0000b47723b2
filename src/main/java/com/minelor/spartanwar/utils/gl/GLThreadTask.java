/*
 * Calls a named public method of an object through reflection, either queued onto the OpenGL
 * view's render thread (now or after a delay) or run on the activity's UI thread. The public entry
 * points look up a Method on the target's runtime class, from the arguments' own classes or from
 * explicit parameter types. Private overloads then wrap the invocation in a Runnable. Each path
 * reads the static GameActivity.gameActivity, and drops the call without running it when that is
 * null. Lookup and invocation exceptions are logged through DebugUtil, not thrown.
 */
package com.minelor.spartanwar.utils.gl;

import android.os.Handler;
import android.os.Message;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.lang.reflect.Method;

public class GLThreadTask {
    private static final String TAG = "GLThreadTask";

    /**
     * Parameter types come from each argument's runtime class, so they must match exactly: passing
     * Integer 5 looks for name(Integer), not name(int). Only public methods, inherited ones
     * included, are found. A null argument throws NullPointerException at getClass, which the
     * callers catch and log.
     */
    private static Method getMethod(Object aSelf, String aMethodName, Object... args) throws SecurityException, NoSuchMethodException {
        Method method;
        if (args.length == 0) {
            // A null parameter-type array is treated by getMethod as an empty one, so this matches
            // the no-argument method.
            method = aSelf.getClass().getMethod(aMethodName, (Class<?>[]) null);
        } else {
            Class<?>[] classes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                classes[i] = args[i].getClass();
            }
            method = aSelf.getClass().getMethod(aMethodName, classes);
        }
        return method;
    }

    /**
     * 在OpenGL线程使用反射机制调用某个类的方法，并传递相应的参数。
     * 使用该方法调用natvie方法比较方便，而且可以保证natvie方法是在GL线程中调用。
     *
     * @param aSelf       执行this；执行方法的类。
     * @param aMethodName 方法名称，字符串形式。
     * @param args        0个或者多个可变长参数，即方法可以不传递参数，也可以传递多个参数（类型不固定）。这些参数与某个方法的签名一致。
     */
    public static void performSelectorOnGLThread(Object aSelf, String aMethodName, Object... args) {
        try {
            Method method = getMethod(aSelf, aMethodName, args);
            performSelectorOnGLThread(aSelf, method, args);
        } catch (Exception ex) {
            DebugUtil.LogException(TAG, ex);
        }

    }

    /**
     * queueEvent makes the GL view run the Runnable later on its render thread, so the invocation
     * does not happen before this method returns.
     */
    private static void performSelectorOnGLThread(final Object aSelf, final Method aMethod, final Object... args) {
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        aMethod.invoke(aSelf, args);
                    } catch (Exception ex) {
                        DebugUtil.LogException(TAG, ex);
                    }
                }
            });
        }
    }

    /*
     * 与performSelectorOnGLThread方法相似，不过可以延时调用。
     */
    public static void performSelectorOnGLThreadAfterDelay(Object aSelf, String aMethodName, long delayInMs, Object... args) {

        try {
            Method method = getMethod(aSelf, aMethodName, args);
            performSelectorOnGLThreadAfterDelay(aSelf, method, delayInMs, args);
        } catch (Exception ex) {
            DebugUtil.LogException(TAG, ex);
        }
    }

    /**
     * A new Handler is created per call; its no-argument constructor binds to the calling thread's
     * Looper, so the caller needs a looping thread.
     */
    private static void performSelectorOnGLThreadAfterDelay(final Object aSelf, final Method aMethod, long delayInMs,
                                                            final Object... args) {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The activity is checked when the delayed message arrives, not when it is
                // scheduled.
                if (GameActivity.gameActivity != null) {
                    GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                aMethod.invoke(aSelf, args);
                            } catch (Exception ex) {
                                DebugUtil.LogException(TAG, ex);
                            }
                        }
                    });
                }
            }
        };
        // The message carries no data; it only triggers handleMessage once delayInMs milliseconds
        // have passed.
        handler.sendEmptyMessageDelayed(0, delayInMs);
    }

    /**
     * Explicit parameter types let primitive signatures match, for example int.class, which the
     * varargs overload cannot find. With an empty args array the classes are ignored.
     */
    public static void performSelectorOnGLThread(Object aSelf, String aMethodName, Class<?>[] classes,
                                                 Object[] args) {
        try {
            Method method;
            if (args.length == 0) {
                method = aSelf.getClass().getMethod(aMethodName);
            } else {
                method = aSelf.getClass().getMethod(aMethodName, classes);
            }

            if (method != null) {
                performSelectorOnGLThread(aSelf, method, args);
            }
        } catch (Exception ex) {
            DebugUtil.LogException(TAG, ex);
        }
    }

    /**
     * Resolves the method the same way as the explicit-type GL overload, but targets the UI
     * thread.
     */
    public static void performSelectorOnMainThread(final Object aSelf, String aMethodName, Class<?>[] classes,
                                                   Object[] args) {
        try {
            Method method;
            if (args.length == 0) {
                method = aSelf.getClass().getMethod(aMethodName);
            } else {
                method = aSelf.getClass().getMethod(aMethodName, classes);
            }

            if (method != null) {
                performSelectorOnMainThread(aSelf, method, args);
            }
        } catch (Exception ex) {
            DebugUtil.LogException(TAG, ex);
        }
    }

    /**
     * runOnUiThread runs the Runnable at once if already on the UI thread; otherwise it posts it
     * there.
     */
    private static void performSelectorOnMainThread(final Object aSelf, final Method aMethod, final Object... args) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    aMethod.invoke(aSelf, args);
                } catch (Exception ex) {
                    DebugUtil.LogException(TAG, ex);
                }
            }
        };
        if (GameActivity.gameActivity != null) {
            GameActivity.gameActivity.runOnUiThread(runnable);
        }
    }
}
