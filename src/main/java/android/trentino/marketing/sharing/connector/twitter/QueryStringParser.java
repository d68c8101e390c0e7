package android.trentino.marketing.sharing.connector.twitter;

import java.net.URLDecoder;

/**
 * Reads the parameters of a query string such as "a=1&b=2".
 */
public class QueryStringParser {

	private String queryString;

	public QueryStringParser(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * @return the URL-decoded value of the first parameter with this name, or null when it is
	 *         missing
	 */
	public String getQueryParamValue(String name) {
		if (queryString == null) {
			return null;
		}
		String[] pairs = queryString.split("&");
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equals(name)) {
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					return URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
					return value;
				}
			}
		}
		return null;
	}
}
