// Stand-in for the GCM client library's GCMRegistrar and for the GCM push server: keeps the
// registration id and the on-server flag in the app's SharedPreferences; register
// answers as the server would, with a REGISTRATION intent to the app's GCM service.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Nothing is missing on the stand-in's device. */
    public static void checkDevice(Context context) {
    }

    /** The lead's manifest declares what is needed; nothing to check here. */
    public static void checkManifest(Context context) {
    }

    /** The push server hands out a new id, delivered to the app's GCM service. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra("registration_id", "standin-" + UUID.randomUUID());
        startAppService(context, intent);
    }

    /** No receiver or timer is held by the stand-in, so there is nothing to release. */
    public static void onDestroy(Context context) {
    }

    public static String getRegistrationId(Context context) {
        // Unlike the library, a stored id survives an app version change here; the library then
        // returns an empty id.
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    /** Clears the id and returns the one that was stored. */
    static String clearRegistrationId(Context context) {
        String old = getRegistrationId(context);
        setRegistrationId(context, "");
        return old;
    }

    /** Sends the intent to the app's service that handles REGISTRATION (from its manifest). */
    static void startAppService(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager()
                .resolveService(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()), 0);
        if (info != null) {
            intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
        context.startService(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
