/*
 * Plain holder for one gallery picture: guid, title and image string.
 */
package android.trentino.marketing.objects;

public class GalleryImages {
	public String guid;
	public String title;
	public String image;
}
