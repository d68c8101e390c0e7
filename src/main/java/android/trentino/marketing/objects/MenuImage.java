/*
 * Same Gson key mapping as Menu but without the Media entry; its Children keep only guid, image,
 * value and nested children.
 */
package android.trentino.marketing.objects;

import com.google.gson.annotations.SerializedName;

public class MenuImage {

	@SerializedName("Dove Mangiare")
	public SubMenu doveMangiare; 
	
	@SerializedName("Trova un Evento")
	public SubMenu trovaUnEvento;
	
	@SerializedName("Cosa Fare")
	public SubMenu cosaFare;
	
	@SerializedName("Cosa Vedere")
	public SubMenu cosaVedere;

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
			public Children[] children;
		}
	}
}
