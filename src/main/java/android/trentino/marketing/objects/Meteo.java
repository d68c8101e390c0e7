/*
 * Weather payload: a date string, a City array, and a Text array of day, month and num strings.
 * Each City has a name and coordinates plus three Previsioni read from the JSON keys "0", "1" and
 * "2", each with tmin, tmax, desc and prec.
 */
package android.trentino.marketing.objects;

import com.google.gson.annotations.SerializedName;

public class Meteo {
	
	public String Date;
    public City[] City;
    public Text[] Text;

    public static class Text{
    	public String day;
    	public String month;
    	public String num;
    }
    
    public static class City implements Comparable<City>{
    	public String name;
    	public String lat;
        public String lon;
        
        @SerializedName("0")
        public Previsioni zero;
        @SerializedName("1")
        public Previsioni uno;
        @SerializedName("2")
        public Previsioni due;
        
        public static class Previsioni{
        	public String tmin;
            public String tmax;
            public String desc;
            public String prec;
        }

		/**
		 * Orders cities by name, case-sensitively; a null name throws NullPointerException.
		 */
		@Override
		public int compareTo(City another) {
			return this.name.compareTo(another.name);
		}
        
    }

}
