// Stand-in for the bit.ly URL shortener client: no shortening service can be reached here, so
// getShortUrl gives back the link it was given and sharing goes on with the long link.
package android.trentino.marketing.external.bitly;

public class BitlyAndroid {

	/**
	 * The bit.ly login and API key are not needed by this stand-in.
	 */
	public BitlyAndroid(String login, String apiKey) {}

	public String getShortUrl(String longUrl) {
		return longUrl;
	}
}
