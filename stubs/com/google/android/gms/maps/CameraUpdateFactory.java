// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(latLng, map.getCameraPosition().zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(map.getCameraPosition().target, GoogleMap.clampZoom(zoom));
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return new CameraPosition(latLng, GoogleMap.clampZoom(zoom));
			}
		};
	}

	/**
	 * Centres the bounds and takes the highest zoom at which they fit in the map's view less
	 * padding pixels on each side. Applying it to a map not yet laid out throws
	 * IllegalStateException.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			CameraPosition apply(GoogleMap map) {
				return map.fitBounds(bounds, padding);
			}
		};
	}
}
