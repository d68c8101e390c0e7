/*
 * Search result adding a meal string to the shared id and pr.
 */
package android.trentino.marketing.objects;

public class SearchResultMeal extends SearchResult {

	public String meal;
}
