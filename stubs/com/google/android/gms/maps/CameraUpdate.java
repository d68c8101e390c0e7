// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by CameraUpdateFactory and applied by GoogleMap.
 */
public abstract class CameraUpdate {

	CameraUpdate() {}

	/**
	 * The camera position this move gives on the given map.
	 */
	abstract CameraPosition apply(GoogleMap map);
}
