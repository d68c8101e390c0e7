/*
 * Holds a batch of room records plus a max_update string; each record keeps its counts, sizes and
 * prices as strings and lists its facilities as id, group and value entries.
 */
package android.trentino.marketing.objects;

public class Rooms {

	public String max_update;
	public content[] content;

	public static class content {

		public String guid;
		public String alfid;
		public String name;
		public String producttype;
		public String accommodationtype;
		public String size;
		public String bedrooms;
		/**
		 * Counts such as adults_max are strings, so callers must parse them before comparing.
		 */
		public String adults_max;
		public String adults_min;
		public String children_max;
		public String children_min;
		public String occupancy_max;
		public String occupancy_min;
		public String adults_standard;
		public String rooms;
		public String price_from;
		public String price_rule1;
		public String price_rule2;
		public String service_provider;
		public String description_text;
		public Facility[] facility;
		
		public static class Facility{
			
			public String id;
			public String group;
			public String value;
		}
		
	}

}
