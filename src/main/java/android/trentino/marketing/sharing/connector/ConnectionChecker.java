/*
 * Answers whether the device has a usable network by asking Android's ConnectivityManager for
 * every network and accepting the first WIFI or MOBILE one that is both connected and available.
 * isConnectionAvailable is the public entry and relies only on that local check. doPing issues an
 * HTTP GET and counts only a 200 status as success. Connectors throw NoConnectionException when
 * the check fails.
 */
package android.trentino.marketing.sharing.connector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectionChecker {

	public static class NoConnectionException extends Exception {

		public NoConnectionException(String message) {
			super(message);
		}

		private static final long serialVersionUID = -916879646445640087L;

	};

	public static final String TAG = "ConnectionChecker";

	public static final String PING_URL = "http://www.google.com";

	/**
	 * Returns false when the connectivity service is unavailable. The loop stops at the first
	 * match, so a connected WIFI network returns true even if MOBILE is down; other network types
	 * such as ETHERNET never count.
	 */
	private static boolean isConnected(Context context) {
		boolean res = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI")
						|| ni.getTypeName().equalsIgnoreCase("MOBILE")) {
					if (ni.isConnected() && ni.isAvailable()) {
						res = true;
						return res;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Returns true only for a 200 reply. A null URL, any other status such as 301 or 404, or an
	 * IOException is logged under TAG and yields false.
	 */
	private static boolean doPing(String testURL) {

		if (testURL != null) {

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(testURL);
			HttpResponse response;

			try {
				response = client.execute(request);
				StatusLine statusResponse = response.getStatusLine();
				if (statusResponse.getStatusCode() == 200)
					return true;
				else
					Log.e(TAG, "Error: URL " + testURL
							+ ", received "
							+ statusResponse.getStatusCode()
							+ " as response.");
			} catch (MalformedURLException urlEx) {
				Log.e(TAG, "Error: malformed URL " + testURL + ".");
			} catch (IOException ioEx) {
				Log.e(TAG, "Error: connection problem with " + testURL + ".");
			}
		} else {
			Log.e(TAG, "Error: cannot make a request to " + testURL + ".");
		}

		return false;

	}

	/**
	 * Checks availability of a defined connection to the Internet.
	 */
	public static boolean isConnectionAvailable(Context context) {
		// The result equals isConnected, so no HTTP request is made here and a connected network
		// without real Internet access still reports true.
		if(!isConnected(context))
			return false;
		else
		{
			return true;
		}
	}

}
