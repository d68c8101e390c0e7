// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The visible region as it was when GoogleMap.getProjection() was called.
 */
public final class Projection {

	private final VisibleRegion visibleRegion;

	Projection(VisibleRegion visibleRegion) {
		this.visibleRegion = visibleRegion;
	}

	public VisibleRegion getVisibleRegion() {
		return visibleRegion;
	}
}
