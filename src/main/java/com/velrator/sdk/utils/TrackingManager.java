/*
 * Gives access to this app's tracking state in the td-app-download-tracking.dat preferences. The
 * app's display name, read from the app_name string resource, is the key for the stored tracking
 * value. The constructor resolves that name before any other method uses it, and it throws
 * NameNotFoundException when the package lookup fails.
 */
package com.velrator.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;

public final class TrackingManager {

	public String appName= null;

	/** The key the tracked state is kept under: the app name. */
	public String trackingKey = null;
	
	public ReferralListener referralListener = null;

	public Context context = null;

	private Signer signer = null;

	public TrackingManager(final Context context) throws NameNotFoundException {

		this.context = context;

		appName = loadAppName();
		trackingKey = appName;

		referralListener = new ReferralListener(context);

		signer = new Signer();

	}

	/**
	 * The app counts as tracked when a non-empty value is stored under the app name key.
	 */
	public final boolean isAppTracked() {

		SharedPreferences data = context.getSharedPreferences(
				"td-app-download-tracking.dat", Context.MODE_PRIVATE);

		String signature = data.getString(appName, "");

		return (signature != null && signature.length() > 0);
	}

	public final String loadAppName() throws NameNotFoundException {

		// get the app name
		Resources res = context.getResources();
		appName = res.getText(
				res.getIdentifier("app_name", "string",
						context.getPackageName())).toString();

		final String appVersion = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName;

		return appName;
	}

	public final String getAppVersionDigits() throws NameNotFoundException {

		final String appVersion = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0).versionName;

		// remove all characters that are not digits
		final String appVersionDigits = appVersion.replaceAll("[^0-9]", "");

		// Example: the version name 2.8.3-beta becomes 283, and a name with no digits becomes an
		// empty string.
		return appVersionDigits;
	}

	public final String getLtvExpiry() {
		SharedPreferences prefs = context.getSharedPreferences(
				"td-app-download-tracking.dat", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Returns an empty string when no expiry was stored.
			return prefs.getString("ltvExpiry", "");
		} else return null;
	}

	public final void clearTracking() {
		SharedPreferences data = context.getSharedPreferences(
				"td-app-download-tracking.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		// Removes the value stored under the app name and commits synchronously, so isAppTracked
		// returns false afterwards.
		editor.putString(appName, null);
		editor.remove(appName);
		editor.commit();
	}

	public final String getIatTduid() {
		// Unlike the other getters, a missing value yields null here.
		return context.getSharedPreferences("td-app-download-tracking.dat",
				Context.MODE_PRIVATE).getString("iatTduid", null);
	}
}
