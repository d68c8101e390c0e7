/*
 * Map point whose coordinates arrive as strings and whose marker type comes from matching its area
 * id against area ids saved in shared preferences. setAreaID sets both areaID and type, so it
 * needs a non-null Context from the constructor. type is a drawable id that serves as the marker
 * resource and selects the group marker.
 */
package android.trentino.marketing.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.trentino.marketing.fileutils.DBManager;

import it.sybevia.android.it.R;

public class TrentinoGeoPoint implements Poi {

	private String name;
	private double lat = 0d;
	private double lon = 0d;
	private String guid;
	private String areaID;
	private int type;
	Context context;
	
	public TrentinoGeoPoint(Context c) {
		context = c;
	}
	
	@Override
	public String getId() {
		return guid;
	}

	@Override
	public double getLatitude() {
		return lat;
	}

	@Override
	public double getLongitude() {
		return lon;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public GeoPoint getGeoPoint() {
		// Scales degrees to integer microdegrees by truncation, so 46.0712345 becomes 46071234.
		return new GeoPoint((int)(getLatitude()*1E6), (int)(getLongitude()*1E6));
	}

	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public int getMarkerResource() {
		return type;
	}
	
	@Override
	public int getMarkerGroupResource() {
		// Each pin drawable maps to its _group variant; any other type, including 0 for an
		// unmatched area, gives -1.
		return type == R.drawable.pin_dormire ? R.drawable.pin_dormire_group :
			   type == R.drawable.pin_eventi ? R.drawable.pin_eventi_group :
			   type == R.drawable.pin_fare ? R.drawable.pin_fare_group :
			   type == R.drawable.pin_mangiare ? R.drawable.pin_mangiare_group :
			   type == R.drawable.pin_vedere ? R.drawable.pin_vedere_group : -1;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * Null or empty input keeps the previous value, 0 by default; non-numeric text throws
	 * NumberFormatException.
	 */
	public void setLatitude(String lat) {
		if(lat != null && !"".equals(lat))
			this.lat = Double.parseDouble(lat);
	}

	public void setLongitude(String lon) {
		if(lon != null && !"".equals(lon))
			this.lon = Double.parseDouble(lon);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAreaID(String area_id) {
		this.areaID = area_id;
		type = getTypeForAreaID(area_id);
		
	}

	@Override
	public String getAreaID() {
		return areaID;
	}
	
	/**
	 * Compares the id, ignoring case, with the ids saved under trovaUnEvento, doveStare,
	 * doveMangiare, cosaVedere, then cosaFare or itinerari, and returns the first match. No match
	 * returns 0, and a null id throws NullPointerException.
	 */
	private int getTypeForAreaID(String sec){
		int res = 0;

		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		
		String cosaFare = settings.getString("cosaFare", "");
		String cosaVedere = settings.getString("cosaVedere", "");
		String doveMangiare = settings.getString("doveMangiare", "");
		String doveStare = settings.getString("doveStare", "");
		String trovaUnEvento = settings.getString("trovaUnEvento", "");
		String itiner = settings.getString("itinerari", "");
		
		if (sec.equalsIgnoreCase(trovaUnEvento)) {
			res = R.drawable.pin_eventi;
		} else if (sec.equalsIgnoreCase(doveStare)) {
			res = R.drawable.pin_dormire;
		} else if (sec.equalsIgnoreCase(doveMangiare)) {	
			res = R.drawable.pin_mangiare;
		}else if (sec.equalsIgnoreCase(cosaVedere)) {
			res = R.drawable.pin_vedere;
		}else if (sec.equalsIgnoreCase(cosaFare) || sec.equalsIgnoreCase(itiner)) {
			res = R.drawable.pin_fare;
		}
		
		return res;
		
	}
	
	public boolean isHotelType(){
		if(type == R.drawable.pin_dormire)
			return true;
		
		return false;
	}
	
	/**
	 * Location.distanceBetween writes meters into results[0], which are converted to kilometers
	 * and compared with the ray preference. For example, 12500 m gives 12.5, which fails against a
	 * ray of 10. With the default ray of 0 no point passes, and a point at 0,0 is rejected.
	 */
	public boolean hasValidCoordinates(){
		float results[] = new float[3];
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		double ray = Double.valueOf(settings.getString("ray","0"));
		double centerLat = Double.valueOf(settings.getString("centerLat","0"));
		double centerLon = Double.valueOf(settings.getString("centerLon","0"));
		
		Location.distanceBetween(lat, lon, centerLat, centerLon, results);
		double distance = results[0]/1000f;
		
		if((lat == 0d && lon == 0d) || !(distance < ray))
			return false;

		return true;
	}
	
	@Override
	public TrentinoGeoPoint clone(){
		// Copies every field and shares the same Context.
		TrentinoGeoPoint cp = new TrentinoGeoPoint(context);
		cp.type = this.type;
		cp.areaID = this.areaID;
		cp.guid = this.guid;
		cp.lat = this.lat;
		cp.lon = this.lon;
		cp.name = this.name;
		return cp;
	}
}
