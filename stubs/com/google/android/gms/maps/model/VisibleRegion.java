// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
package com.google.android.gms.maps.model;

/**
 * The corners of the map's view: farLeft is the north-west one, nearRight the south-east one.
 */
public final class VisibleRegion {

	public final LatLng farLeft;
	public final LatLng nearRight;

	public VisibleRegion(LatLng farLeft, LatLng nearRight) {
		this.farLeft = farLeft;
		this.nearRight = nearRight;
	}
}
