/*
 * Search result that nests its meal-level results in array r.
 */
package android.trentino.marketing.objects;

public class SearchResultGroup extends SearchResult {

	public SearchResultMeal[] r;

}
