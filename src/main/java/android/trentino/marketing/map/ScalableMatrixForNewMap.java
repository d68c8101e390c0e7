/*
 * Buckets a POI list into a fixed 12 by 12 grid of map cells. computeMatrixOnZoom sizes the cells
 * from the visible bounds and fills the grid. computeMatrixOnPan shifts the grid by whole cells as
 * the camera target moves and refills it. Below EXPLODE_ZOOM_LV each cell keeps a count and one
 * representative point; at or above it, each cell keeps every point. Counts only grow while
 * filling, so clean() has to run before each recompute.
 */
package android.trentino.marketing.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

public class ScalableMatrixForNewMap {
	
	/**
	 * Ten cells span the visible bounds (SCALE_DELTA), and the two extra give one margin cell on
	 * each side.
	 */
	private static final int MATRIX_DIM = 12;
	private static final int SCALE_DELTA = 10;
	
	public static final int EXPLODE_ZOOM_LV = 19;
	
	private GoogleMap view;
	/**
	 * Cell width and height in degrees, set only by computeMatrixOnZoom and reused by pans; both
	 * are zero before the first zoom computation.
	 */
	private double delta_x;
	private double delta_y;
	private ArrayList<ArrayList<Cell>> matrix = initMatrix();
	/**
	 * Grid top-left corner and camera target from the last computation, the baselines for the next
	 * pan; delta_lat and delta_log carry pan movement smaller than one cell between calls.
	 */
	private LatLng lastOrigin;
	private LatLng lastCenter;
	private double delta_log;
	private double delta_lat;
	private ArrayList<Poi> poiList;
	private int markerID;
	private int markerGroupID;

	public ScalableMatrixForNewMap(GoogleMap map, ArrayList<Poi> poi) {
		poiList = poi;
		view = map;
	}
	
	private ArrayList<ArrayList<Cell>> initMatrix(){
		ArrayList<ArrayList<Cell>> m = new ArrayList<ArrayList<Cell>>(MATRIX_DIM);
		
		for (int i = 0; i < MATRIX_DIM; i++) {
			m.add(new ArrayList<Cell>(MATRIX_DIM));
			
			for (int j = 0; j < MATRIX_DIM; j++) {
				m.get(i).add(new Cell());
				
			}
		}
		return m;
	}
	
	/**
	 * Offsets are counted in cells east and south of the reference corner. For example, with
	 * delta_x 0.01, a point 0.035 east gives x 3.5, so column 3. The x >= 0 bound matters because
	 * the int cast would turn -0.5 into column 0.
	 */
	private void addToMatrix(Poi poi, LatLng northWest){
		double x, y;
		double geoLat = poi.getLatitude();
		double geoLog = poi.getLongitude();
		
		x = (geoLog - northWest.longitude) / delta_x;
		y = (northWest.latitude - geoLat) / delta_y;
		
		// skip points that fall outside the grid
		if(!(x >= 0 && x < matrix.size() && y >= 0 && y < matrix.size())){
			return;
		}
		
		// size grows for every in-bounds point, so it counts the whole cell even when first or
		// nothing new is stored.
		if(view.getCameraPosition().zoom < EXPLODE_ZOOM_LV && matrix.get((int)y).get((int)x).size == 0){
			matrix.get((int)y).get((int)x).first = poi;

		} else if(view.getCameraPosition().zoom >= EXPLODE_ZOOM_LV){
			matrix.get((int)y).get((int)x).esploso.add(poi);
		}
		
		matrix.get((int)y).get((int)x).size++;
	}
	
	public int getMarkerID() {
		return markerID;
	}

	public void setMarkerID(int markerID) {
		this.markerID = markerID;
	}

	public int getMarkerGroupID() {
		return markerGroupID;
	}

	public void setMarkerGroupID(int markerGroupID) {
		this.markerGroupID = markerGroupID;
	}
	
	/**
	 * p1 is the north-west corner and p2 the south-east corner; first is the representative point
	 * set below explode zoom, and esploso holds every point at or above it.
	 */
	public class Cell {
		
		int size = 0;
		LatLng p1 = new LatLng(0, 0);
		LatLng p2 = new LatLng(0, 0);
		Poi first;
		ArrayList<Poi> esploso = new ArrayList<Poi>(5);
		
		public int getSize() {
			return size;
		}
		
		public boolean isEmpty() {
			return size == 0;
		}
		
		public Poi getFlag() {
			return size > 0 ? first : null;
		}
		
		public ArrayList<Poi> getAllPoiInCell(){
			return esploso;
		}
		
		@Override
		public String toString(){
			return new String("p1 = " + p1 + " p2 = " + p2 + " size = " + size);
		}
		
	};
	
	public synchronized void clean(){
		for (int y = 0; y < matrix.size(); y++) {
			for (int x = 0; x < matrix.size(); x++) {
				matrix.get(y).get(x).size = 0;
				matrix.get(y).get(x).first = null;
				matrix.get(y).get(x).esploso.clear();
			}
		}
	}

	/**
	 * For example, a visible span of 0.1 degrees longitude gives delta_x 0.01, and the grid origin
	 * sits one cell west and one cell north of northWest. Points are still indexed from northWest
	 * itself.
	 */
	public synchronized void computeMatrixOnZoom(LatLng northWest, LatLng southEast) {
		LatLng newOrigin;
		
		delta_lat = 0;
		delta_log = 0;
		lastCenter = view.getCameraPosition().target;
		delta_x = (southEast.longitude - northWest.longitude) / SCALE_DELTA;
		delta_y = (northWest.latitude - southEast.latitude) / SCALE_DELTA;
		newOrigin = new LatLng(northWest.latitude + delta_y, northWest.longitude - delta_x);
		
		for (int y1 = 0; y1 < MATRIX_DIM; y1++) {
			for (int x = 0; x < MATRIX_DIM; x++) {
				matrix.get(y1).get(x).p1 = new LatLng(newOrigin.latitude - (y1 * delta_y), newOrigin.longitude + (x * delta_x));
				matrix.get(y1).get(x).p2 = new LatLng(newOrigin.latitude - ((y1 + 1) * delta_y), newOrigin.longitude + ((x + 1) * delta_x));
			}
		}
		
		lastOrigin = new LatLng(matrix.get(0).get(0).p1.latitude, matrix.get(0).get(0).p1.longitude);
		
		for (int i = 0; i < poiList.size(); i++) {
			addToMatrix(poiList.get(i), northWest);
		}
			
	}
	
	/**
	 * Relies on the cell size from computeMatrixOnZoom. Movement since lastCenter is added to the
	 * remainders, where positive delta_lat means south and positive delta_log means east. A null
	 * center falls back to the camera target.
	 */
	public synchronized void computeMatrixOnPan(LatLng center){
		int delta_cell_x, delta_cell_y;
		LatLng newOrigin;
		
		delta_cell_x = 0;
		delta_cell_y = 0;
		
		if(center != null && lastCenter != null){
			delta_lat += lastCenter.latitude - center.latitude;
			delta_log += center.longitude - lastCenter.longitude;
			lastCenter = center;
		} else {
			if(lastCenter != null){
				delta_lat += lastCenter.latitude - view.getCameraPosition().target.latitude;
				delta_log += view.getCameraPosition().target.longitude - lastCenter.longitude;
			}
			lastCenter = view.getCameraPosition().target;
		}
		// Whole cells are moved and the fraction is kept. With delta_y 0.01, a remainder of 0.025
		// gives 2 cells and 0.005 left, and -0.025 gives -2 and -0.005, since the cast truncates
		// toward zero.
		if(delta_lat >= delta_y) {
			 delta_cell_y = (int)(delta_lat / delta_y);
			 delta_lat -= delta_cell_y * delta_y;
		} else if(delta_lat <= -delta_y) {
			 delta_cell_y = (int)(delta_lat / delta_y);
			 delta_lat -= delta_cell_y * delta_y;
		}
		if(delta_log >= delta_x) {
			delta_cell_x = (int)(delta_log / delta_x);
			delta_log -= delta_cell_x * delta_x;
		} else if(delta_log <= -delta_x) {
			delta_cell_x = (int)(delta_log / delta_x);
			delta_log -= delta_cell_x * delta_x;
		}
		
		if(lastOrigin == null)
			lastOrigin = new LatLng(0, 0);
		
		// Unlike the zoom path, points here are indexed from the shifted grid origin.
		newOrigin = new LatLng(lastOrigin.latitude - (delta_cell_y * delta_y), lastOrigin.longitude + (delta_cell_x * delta_x));
		lastOrigin = newOrigin;
		
		for (int y = 0; y < matrix.size(); y++) {
			for (int x = 0; x < matrix.size(); x++) {
				matrix.get(y).get(x).p1 = new LatLng(newOrigin.latitude - (y * delta_y), newOrigin.longitude + (x * delta_x));
				matrix.get(y).get(x).p2 = new LatLng(newOrigin.latitude - ((y + 1) * delta_y), newOrigin.longitude + ((x + 1) * delta_x));
			}
		}		
		
		for (int i = 0; i < poiList.size(); i++) {
			addToMatrix(poiList.get(i), newOrigin);
		}
	}
	
	public Iterator<ArrayList<Cell>> getMatrixIterator(){
		return matrix.iterator();
	}

}
