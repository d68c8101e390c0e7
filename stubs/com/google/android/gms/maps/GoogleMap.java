// Stand-in for the Google Maps Android API: no map is drawn here; these plain classes keep what
// the app gives them so that the app runs and a run can see it.
// The map keeps its markers and a camera position (target and zoom, Web Mercator like the real
// map); the visible region is worked out from the camera and the size of the map's view.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	/** Width in dp of the whole world at zoom 0. */
	private static final double TILE_SIZE = 256;

	private final float density;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private int width;
	private int height;

	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;

	GoogleMap(float density) {
		this.density = density;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * The camera-change listener hears of the move afterwards, from the main thread's queue, as
	 * it would once the real map had redrawn.
	 */
	public void moveCamera(CameraUpdate update) {
		camera = update.apply(this);
		postCameraChange();
	}

	/**
	 * No animation: the camera moves at once, as in moveCamera.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Removes every marker.
	 */
	public void clear() {
		markers.clear();
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		double world = worldSize(camera.zoom);
		double cx = x(camera.target.longitude);
		double cy = y(camera.target.latitude);
		double hw = width / 2.0 / world;
		double hh = height / 2.0 / world;
		LatLng farLeft = new LatLng(latitude(cy - hh), longitude(cx - hw));
		LatLng nearRight = new LatLng(latitude(cy + hh), longitude(cx + hw));
		return new Projection(new VisibleRegion(farLeft, nearRight));
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return infoWindowClickListener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return markerClickListener;
	}

	public OnCameraChangeListener getOnCameraChangeListener() {
		return cameraChangeListener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return mapClickListener;
	}

	/**
	 * Called by the map's view when its size changes. Like the real map once it is first laid
	 * out, the map then tells the camera-change listener.
	 */
	void setSize(int width, int height) {
		if (width == this.width && height == this.height)
			return;
		this.width = width;
		this.height = height;
		postCameraChange();
	}

	private void postCameraChange() {
		handler.post(new Runnable() {
			public void run() {
				// The listener in place when the message runs is told, so one that removed itself
				// hears nothing more.
				OnCameraChangeListener l = cameraChangeListener;
				if (l != null)
					l.onCameraChange(camera);
			}
		});
	}

	CameraPosition fitBounds(LatLngBounds bounds, int padding) {
		if (width == 0 || height == 0)
			throw new IllegalStateException("Map size can't be 0: the map's view is not laid out yet");
		double x1 = x(bounds.southwest.longitude);
		double x2 = x(bounds.northeast.longitude);
		double y1 = y(bounds.northeast.latitude);
		double y2 = y(bounds.southwest.latitude);
		double fitWidth = Math.max(1, width - 2 * padding);
		double fitHeight = Math.max(1, height - 2 * padding);
		double zoom = MAX_ZOOM;
		if (x2 > x1)
			zoom = Math.min(zoom, log2(fitWidth / ((x2 - x1) * worldSize(0))));
		if (y2 > y1)
			zoom = Math.min(zoom, log2(fitHeight / ((y2 - y1) * worldSize(0))));
		LatLng center = new LatLng(latitude((y1 + y2) / 2), longitude((x1 + x2) / 2));
		return new CameraPosition(center, clampZoom((float) zoom));
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	/** Width in pixels of the whole world at the given zoom. */
	private double worldSize(double zoom) {
		return TILE_SIZE * density * Math.pow(2, zoom);
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}

	/** Web Mercator x of a longitude, 0..1 from the 180th meridian eastwards. */
	private static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Web Mercator y of a latitude, 0 at the top of the world, 1 at its bottom. */
	private static double y(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static double longitude(double x) {
		return x * 360 - 180;
	}

	private static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
	}
}
