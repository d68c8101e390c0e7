/*
 * Flat record of one accommodation, with address, contact, rating, price and room fields all kept
 * as strings except the int mytrentino. Several values that Hotels.content holds as arrays or
 * nested objects appear here as single strings, such as cam and facilities, and gh appears as
 * geohash.
 */
package android.trentino.marketing.objects;

public class Hotel {
	public String area_id;
	public String stars_value;
	public String guid;
	public String name;
	public String address_lastname;
	public String address_firstname;
	public String address_title;
	public String address_town;
	public String address_zipcode;
	public String address_addressline1;
	public String address_addressline2;
	public String address_phone;
	public String address_mobile;
	public String address_fax;
	public String address_email;
	public String address_url;
	public String description_text;
	public String rating_average;
	public String rating_count;
	public String rating_sum_raccomandated;
	public String rating;
	public String marketinggroups;
	public String nota;
	public String geohash;
	public String cc;
	public String cam;
	public String latitude;
	public String longitude;
	public String a_partire_da_tempo;
	public String a_partire_da_prezzo;
	public String a_partire_da_persona;
	public String facilities;
	public int mytrentino;
	public String alfid;
}
