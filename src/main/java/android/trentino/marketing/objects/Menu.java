/*
 * Gson maps each top-level JSON key to a field through @SerializedName, so keys must match
 * exactly, including the trailing space in "Dove stare ". Each SubMenu holds an area id, an image
 * and a recursive Children tree with leaves and an int type.
 */
package android.trentino.marketing.objects;

import com.google.gson.annotations.SerializedName;

public class Menu {
	
	@SerializedName("Dove Mangiare")
	public SubMenu doveMangiare; 
	
	@SerializedName("Trova un Evento")
	public SubMenu trovaUnEvento;
	
	@SerializedName("Cosa Fare")
	public SubMenu cosaFare;
	
	@SerializedName("Cosa Vedere")
	public SubMenu cosaVedere;

	@SerializedName("Media")
	public SubMenu galleriaMedia;
	
	@SerializedName("Dove stare ")
	public SubMenu doveStare;

	public static class SubMenu {
		public String area_id;
		public String image;
		public Children[] children;
		
		public static class Children {
			public String guid;
			public String image;
			public String value;
			public String[] leaves;
			public int type;
			public Children[] children;
		}
	}
}
