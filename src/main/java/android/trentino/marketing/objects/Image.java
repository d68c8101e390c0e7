/*
 * Links one item, by guid and area id, to its array of image strings.
 */
package android.trentino.marketing.objects;

public class Image {
	
	public String guid;
	public String area_id;
	public String [] images;

}
