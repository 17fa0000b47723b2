// Stand-in for the Facebook SDK's setup: keeps the application id given to sdkInitialize.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile String applicationId;

    public static void sdkInitialize(Context context, String appId) {
        applicationId = appId;
    }

    /** Null until sdkInitialize. */
    public static String getApplicationId() {
        return applicationId;
    }
}
