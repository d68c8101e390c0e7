/*
 * Abstract base giving each search result an id and a float pr.
 */
package android.trentino.marketing.objects;

public abstract class SearchResult {

	public String id;
	public float pr;
}
