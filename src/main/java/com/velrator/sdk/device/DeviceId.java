/*
 * Returns a device identifier: either Android's ANDROID_ID setting or a random UUID, held in a
 * static cache shared by all instances. A value stored under the app name in the tracking
 * preferences changes the outcome only when it equals ANDROID_ID.
 */
package com.velrator.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;
import android.util.Log;

import java.security.SecureRandom;
import java.util.UUID;

import com.velrator.sdk.utils.TrackingManager;

public final class DeviceId {
	private Context context = null;

	private static String cachedId = null;

	public DeviceId(final Context context) {
		this.context = context;
		// A new instance clears the shared cache, so an earlier generated UUID is not reused.
		cachedId = null;
	}
	
	public static void clearCache() {
		cachedId = null;
	}

	public final String getDeviceIdentifier(boolean preferGenerated) {
		
		String storedId = null;

		String googleId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

		Log.v("**", "getDeviceIdentifier=" + googleId);
		
		try {
			TrackingManager manager = new TrackingManager(context);
			storedId = manager.context.getSharedPreferences(
					"td-app-download-tracking.dat", Context.MODE_PRIVATE).getString(manager.appName, null);
			
		} catch (NameNotFoundException e) {
			Log.e("MobileSDK", "Could not access the app resources");
		}
		
		boolean regenerateId = false;
		
		// the stored identifier matches the device's own id
		if (storedId != null && googleId != null && storedId.equals(googleId)) {
			if (preferGenerated == false) {
				cachedId = storedId;
				return storedId;
			}
			// With preferGenerated true, a stored match forces a fresh UUID on each call, even
			// when one is cached.
			regenerateId = true;
		}
		
		if (regenerateId == true || 
			( preferGenerated == true && cachedId == null ) ) {
			SecureRandom rnd = new SecureRandom();
			UUID uuid = new UUID(rnd.nextLong(), rnd.nextLong());
			cachedId = uuid.toString();
		}

		// Example: a call with preferGenerated false after an earlier call generated a UUID
		// returns that UUID, not ANDROID_ID.
		if ( cachedId == null && preferGenerated == false) {
			cachedId = googleId;
		}
		
		return cachedId;
	}
	
}
