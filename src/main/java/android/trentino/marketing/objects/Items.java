/*
 * Holds an item feed: an array of content entries plus a max_update string. Each entry keeps
 * location, owner info, contact, description, timetable, price and event fields as strings, and
 * links and cam as string arrays.
 */
package android.trentino.marketing.objects;

public class Items {
	public content[] content;
	public String max_update;
	
	public static class content {
		public String area_id;
		public String guid;
		public String name;
		public String location_street;
		public String location_place;
		public String location_village;
		public String location_number;
		public String location_zipcode;
		public String location_country;
		/**
		 * Coordinates arrive as an array of LatLon, each with lat, lon and gh strings, so one
		 * entry can carry several positions.
		 */
		public LatLon[] lat_long;
		public String info_companyname;
		public String info_firstname;
		public String info_lastname;
		public String info_street;
		public String info_place;
		public String info_village;
		public String info_number;
		public String info_zipcode;
		public String info_country;
		public String contact_phonenumber1;
		public String contact_phonenumber2;
		public String contact_fax;
		public String contact_skypeid;
		public String contact_msnid;
		public String contact_mailinfo;
		public String contact_mailbooking;
		public String descr_short;
		public String timetable;
		public String prices;
		public String descr_big;
		public String friendlyurl;
		public String[] links;
		public String[] cam;
		public String event_startd_txt;
		public String event_startdate;
		public String event_endd_txt;
		public String event_enddate;
		public String event_location;
		
		public static class LatLon {
			public String lat;
			public String lon;
			public String gh;
		}
	}
}
