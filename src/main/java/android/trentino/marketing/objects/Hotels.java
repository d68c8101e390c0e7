/*
 * Holds a hotel feed: an array of content entries and a max_update string. Each entry keeps most
 * details as strings, lists such as rl, marketinggroups, creditcards and cam as string arrays, and
 * facilities, rating features, categories and comments as arrays of the small nested classes
 * below.
 */
package android.trentino.marketing.objects;

public class Hotels {
	public content[] content;
	public String max_update;

	public  static class content {
		public String area_id;
		public String stars_value;
		public String guid;
		public String name;
		public String price_from;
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
		public String [] rl;
		public String address_url;
		public String description_text;
		public String rating_average;
		public String rating_count;
		public String rating_sum_raccomandated;
		public String[] marketinggroups;
		public String[] creditcards;
		public String gh;
		public String latitude;
		public String longitude;
		public String[] cam; //camere
		public String price_rule2;
		public String price_rule1;
		public String alfid;
		public Facility[] facility;
		public Rating_sum_feature [] rating_sum_features;
		public Categories [] categories; //categorie hotel 
		public Comments [] comments; //commenti
		
		public static class Facility {
			public String id;
			public String value;
			public String group;
		}

		public static class Rating_sum_feature {
			public String id;
			public String value;
		}
		
		public static class Categories {
			public String id;
			public String value;
		}
		
		/**
		 * Same review fields as Comment except guidhotel, since each set belongs to its enclosing
		 * content entry.
		 */
		public static class Comments {
			public String comment;
			public String date;
			public String nick;
			public String recommended;
			public String score;
			public String type;
		}
	}
}
