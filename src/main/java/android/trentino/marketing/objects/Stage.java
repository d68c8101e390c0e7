/*
 * Flat stage record in which every field, even longitude, latitude and pois, is a string.
 */
package android.trentino.marketing.objects;

public class Stage {

	public String guid;
	public String geohash;
	public String url;
	public String itinerario;
	public String nome;
	public String descrizione;
	public String ordine;
	public String longitude;
	public String latitude;
	public String pois;
	public String place;
}
