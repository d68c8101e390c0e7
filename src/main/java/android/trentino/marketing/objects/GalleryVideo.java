/*
 * Plain holder for one video entry: guid, area id, title and code.
 */
package android.trentino.marketing.objects;

public class GalleryVideo {

	public String guid;
	public String area_id;
	public String title;
	public String code;
	
}
