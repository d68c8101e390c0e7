// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * An empty view holding a GoogleMap; its size is the size of the map's view.
 */
public class MapView extends View {

	private final GoogleMap map;

	public MapView(Context context) {
		this(context, new GoogleMapOptions());
	}

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
		map = new GoogleMap(context.getResources().getDisplayMetrics().density);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {}

	public void onResume() {}

	public void onPause() {}

	public void onDestroy() {}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.setSize(w, h);
	}
}
