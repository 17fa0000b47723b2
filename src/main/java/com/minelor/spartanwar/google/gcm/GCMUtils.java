package com.minelor.spartanwar.google.gcm;

import android.app.Activity;
import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

/**
 * Registers the device for GCM push and hands the registration id to the game server.
 */
public class GCMUtils {
	private static final String TAG = "GCMUtils";

	/** Project number of the GCM sender (GCMIntentService passes it to its super constructor). */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Asks GCM for a registration id when the device has none yet; otherwise sends the kept id to
	 * the game server when it is not registered there.
	 */
	public static void registerGCMService(Activity activity) {
		// These checks come first so a device or manifest without GCM support fails here, before
		// any registration request goes out.
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);
		final String regId = GCMRegistrar.getRegistrationId(activity);
		// An empty id means the device holds none yet; the new id arrives later through register,
		// not from this call.
		if (regId.equals("")) {
			DebugUtil.LogInfo(TAG, "No registration id yet, registering with GCM");
			GCMRegistrar.register(activity, SENDER_ID);
		} else if (!GCMRegistrar.isRegisteredOnServer(activity)) {
			DebugUtil.LogInfo(TAG, "Sending registration id to server: " + regId);
			NotificationUtils.registeGCMOnServer(regId);
		} else {
			DebugUtil.LogInfo(TAG, "Already registered: " + regId);
		}
	}

	/** Called when GCM gave the device a new registration id. */
	public static void register(Context context, String regId) {
		NotificationUtils.registeGCMOnServer(regId);
	}

	/** Called when GCM unregistered the device. */
	public static void unregister(Context context, String regId) {
		// Only the server flag is reset here; no request reaches the game server.
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
}
