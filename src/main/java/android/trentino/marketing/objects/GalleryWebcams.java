/*
 * Plain holder for one webcam entry: id, th, name, sub and url.
 */
package android.trentino.marketing.objects;

public class GalleryWebcams {
	public String id;
	public String th;
	public String name;
	public String sub;
	public String url;
}
