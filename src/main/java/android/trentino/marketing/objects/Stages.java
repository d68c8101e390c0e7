/*
 * Array of stage records whose order is an int and whose coordinates and POIs sit in nested
 * objects.
 */
package android.trentino.marketing.objects;

public class Stages {

	/**
	 * Stage here resolves to the inner class, not the top-level Stage.
	 */
	public Stage[] content;

	public class Stage {
		
		public String guid;
		
		public String name;
		
		public String url;
		
		public String itiner;
		
		public int order;
		
		public LatLong lat_long;
		
		public Poi[] pois;
		
		public String place;

		public String descr;
		
	}
	
	public class LatLong{
		
		public String gh;
		public String lat;
		public String lon;
	}
	public class Poi{
		
		public String id;
		public String value;
	}
	
}
