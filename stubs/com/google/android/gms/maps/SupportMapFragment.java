// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support-library fragment, usable in a layout's <fragment> tag, whose view is a MapView.
 */
public class SupportMapFragment extends Fragment {

	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity(), new GoogleMapOptions());
		return mapView;
	}

	/**
	 * Null until the fragment's view has been made.
	 */
	public GoogleMap getMap() {
		return mapView == null ? null : mapView.getMap();
	}
}
