/*
 * Shows the app's info page: picks the asset folder matching the device language, or else the
 * first supported language, loads its info.html, appends a right-aligned version line and renders
 * it in a WebView. The color bar is hidden unless show_color_bar is "YES".
 */
package android.trentino.marketing.activity;

import android.os.Bundle;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.view.View;
import android.webkit.WebView;

import it.sybevia.android.it.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class TrentinoInfoActivity extends TrentinoFragmentActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		standardXMLInitialization(R.layout.infoactivity, R.id.info_actionbar);
		BuggyAndroidFixes.fixBackgroundRepeat(findViewById(R.id.info_actionbar));

		if (!getText(R.string.show_color_bar).equals("YES")) {
			findViewById(R.id.info_color_bar).setVisibility(View.GONE);
		}

		WebView info = (WebView) findViewById(R.id.info_web);

		// Ottengo lingua sistema
		String systemlanguage = Locale.getDefault().getLanguage();
		// Ottengo String con lingue supportate
		String[] supportedlanguages = getResources().getStringArray(R.array.languages_id);
		// Setto prima lingua come default
		String language = supportedlanguages[0];
		// controllo se sono linguaggi supportati
		try {
			// Matching ignores case, but the array entry is kept so the asset path uses the
			// array's spelling.
			for (int i = 0; i < supportedlanguages.length; i++) {
				if (systemlanguage.equalsIgnoreCase(supportedlanguages[i])) {
					language = supportedlanguages[i];
					break;
				}
			}

			StringBuilder versionString = new StringBuilder(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			versionString.append(" ");
			// The version line reads "<versionName> DEBUG" when the service URI contains "debug",
			// else "<versionName> PRODUCTION".
			if (LocalService.getUriServices(this).contains("debug")) {
				versionString.append("DEBUG");
			} else {
				versionString.append("PRODUCTION");
			}
			InputStream file = getAssets().open(language + "/info.html");
			StringBuilder html = new StringBuilder(readFileAsString(file));
			html.append("<p style=\"text-align:right\">" + "Version : " + versionString.toString() + "</p>");

			// The base URL points at the language's own asset file so relative links and images in
			// the page resolve within that folder.
			info.loadDataWithBaseURL("file:///android_asset/" + language + "/info.html", html.toString(), "text/html", "UTF-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole stream in 1024-char chunks with the platform default charset and closes the
	 * reader once the end is reached.
	 */
	private static String readFileAsString(InputStream stream) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			fileData.append(String.valueOf(buf, 0, numRead));
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}

}
