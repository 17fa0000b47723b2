// Stand-in for Play services' availability check: the stand-in Play services are always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; the library reports missing or outdated Play services.
        return ConnectionResult.SUCCESS;
    }
}
