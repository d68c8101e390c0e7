// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
package com.google.android.gms.maps;

/**
 * The app sets no option, so there is nothing to keep.
 */
public final class GoogleMapOptions {

	public GoogleMapOptions() {}
}
