/*
 * Read-only contract for a map point: id, name, coordinates, area, type and marker resource ids,
 * read by ScalableMatrixForNewMap.
 */
package android.trentino.marketing.map;

public interface Poi {

	public String getId();

	public String getName();
	
	public double getLatitude();

	public double getLongitude();
	
	public int getMarkerResource();
	
	public int getMarkerGroupResource();
	
	public GeoPoint getGeoPoint();
	
	public String getAreaID();
	
	public int getType();
	
}
