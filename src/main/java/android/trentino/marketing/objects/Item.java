/*
 * Flat record of one item, with every field a string except the int mytrentino. Compared with
 * Items.content it has no coordinates and keeps cam, link and urls as single strings. Some names
 * are shorter, such as descrshort and contact_skype. It has no event_startdate and adds nota,
 * season, segnalatoda and stages.
 */
package android.trentino.marketing.objects;

public class Item {
	
	public String area_id;
	public String guid;
	public String nota;
	public int mytrentino;
	public String season;
	public String segnalatoda;
	public String name;
	public String location_street;
	public String location_place;
	public String location_village;
	public String location_number;
	public String location_zipcode;
	public String location_country;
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
	public String contact_skype;
	public String contact_msn;
	public String contact_mailinfo;
	public String contact_mailbooking;
	public String descrshort;
	public String timetable;
	public String stages;
	public String prices;
	public String descrbig;
	public String link;
	public String urls;
	public String cam;
	public String event_startd_txt;
	public String event_endd_txt; 
	public String event_enddate;
	public String event_location;
}
