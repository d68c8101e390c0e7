/*
 * Holds an itinerary feed as an array of Itinerario entries, without the max_update string that
 * Items carries.
 */
package android.trentino.marketing.objects;

public class Itinerari {
	
	public Itinerario[] content;
	
	/**
	 * Same fields as Items.content plus season and a stages array. As a non-static inner class, it
	 * needs an enclosing Itinerari instance when built with new.
	 */
	public class Itinerario {  
		public String area_id;
		public String guid;
		public String name;
		public String location_street;
		public String location_place;
		public String location_village;
		public String location_number;
		public String location_zipcode;
		public String location_country;
		public LatLong[] lat_long;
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
		public String season;
		public String[] stages;       
	}  
	 
	/**
	 * Same lat, lon and gh strings as Items.content.LatLon, and also an inner class tied to an
	 * Itinerari instance.
	 */
	public class LatLong {
		public String lat;
		public String lon;
		public String gh;
	}

}
