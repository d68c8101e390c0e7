// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {}

	/**
	 * Nothing needs setting up here; the factories work at once.
	 */
	public static void initialize(Context context) {}
}
