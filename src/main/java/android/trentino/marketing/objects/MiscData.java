/*
 * Settings payload with base URLs, image strings, season and search options. Only the nested
 * SearchHotels, RaccImages and CcImages classes are Serializable. MiscData itself and RistRacc are
 * not, so only those three can go through Java serialization.
 */
package android.trentino.marketing.objects;

import java.io.Serializable;

public class MiscData {
	
	public String max_update;
	public String base_url_images;
	public String base_url_hotels;
	public String home_image;
	public String speciale_outdoor;
	public String speciale_sci;
	public String around_trentino;
	public String splash_image;
	public String season;
	
	public String[] search_filters;
	public SearchHotels[] search_hotels;
	public String[] filter_facilities;
	
	public static class SearchHotels implements Serializable{
		private static final long serialVersionUID = -4311417917209242072L;
		public String id;
		public String label;
		public String color;
		public String[] value;
	}
	
	public RaccImages[] racc_images;
	public static class RaccImages implements Serializable {
		private static final long serialVersionUID = -3132042701794978489L;
		public String id;
		public String img;
		public String img_list;
	}
	public CcImages[] cc_images;
	public static class CcImages implements Serializable {
		private static final long serialVersionUID = 7116262815601516465L;
		public String id;
		public String value;
	}
	public RistRacc[] rist_racc;
	public static class RistRacc {
		public String id;
		public String value[];
	}
}
