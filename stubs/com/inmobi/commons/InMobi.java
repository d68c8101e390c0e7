// Stand-in for the InMobi ads SDK: no ad is fetched or shown here; initialize only keeps the app
// id it was given so that a run can see it.
package com.inmobi.commons;

import android.app.Activity;

public final class InMobi {

	private static String appId;

	private InMobi() {}

	public static void initialize(Activity activity, String id) {
		appId = id;
	}

	/**
	 * The app id of the last initialize call, or null.
	 */
	public static String getAppId() {
		return appId;
	}
}
