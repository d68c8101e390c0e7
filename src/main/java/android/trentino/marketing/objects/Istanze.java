/*
 * Describes one entry with lat and lon strings, banner strings for de, en and it, Android app
 * name, icon and package, and a float distance_meters.
 */
package android.trentino.marketing.objects;

public class Istanze {
	public String lat;
	public String lon;
	public String banner_string_de;
	public String banner_string_en;
	public String banner_string_it;
	public String loc;
	public String android_app_name;
	public String android_icon_filename;
	public String android_package_name;
	public float distance_meters;
}
