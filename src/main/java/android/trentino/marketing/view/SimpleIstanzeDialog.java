package android.trentino.marketing.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.trentino.marketing.activity.TrentinoDownloadIstanzeActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.objects.Istanze;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Offers the guide of the area the user is in. "Choose" opens the guides list; "never" stores
 * "instance" plus the language as false, so the offer is not made again in that language. The
 * text is the banner, in that language, of the guide nearest to the saved position.
 */
public class SimpleIstanzeDialog extends Dialog {

	private String language;

	public SimpleIstanzeDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_istanze_dialog);

		language = getLanguage(context);
		String banner = getNearestBanner(context);
		if (banner != null && !banner.equals("")) {
			((TextView) findViewById(R.id.simple_dialog_text)).setText(banner);
		}

		findViewById(R.id.simple_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrentinoAndroidFlurry.logEvent(getContext(), TrentinoAndroidFlurry.EVENT_CHOOSE_GUIDE);
				dismiss();
				getContext().startActivity(new Intent(getContext(), TrentinoDownloadIstanzeActivity.class));
			}
		});
		findViewById(R.id.simple_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getContext().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
				settings.edit().putBoolean("instance" + language, false).commit();
				dismiss();
			}
		});
	}

	/**
	 * The system language if languages_id holds it, otherwise the first of languages_id: the same
	 * choice as TrentinoFragmentActivity makes when it reads the preference.
	 */
	private static String getLanguage(Context context) {
		String systemlanguage = Locale.getDefault().getLanguage();
		String[] supportedlanguages = context.getResources().getStringArray(R.array.languages_id);
		for (int i = 0; i < supportedlanguages.length; i++) {
			if (systemlanguage.equalsIgnoreCase(supportedlanguages[i])) {
				return supportedlanguages[i];
			}
		}
		return supportedlanguages[0];
	}

	private String getNearestBanner(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
			double lat = Double.parseDouble(settings.getString("lat", "0"));
			double lon = Double.parseDouble(settings.getString("lon", "0"));

			InputStreamReader in = new InputStreamReader(context.getAssets().open("Istanze.json"));
			Istanze[] istanze = new Gson().fromJson(in, Istanze[].class);
			in.close();

			Istanze nearest = null;
			for (Istanze inst : istanze) {
				float[] result = new float[3];
				Location.distanceBetween(lat, lon, Double.parseDouble(inst.lat), Double.parseDouble(inst.lon), result);
				inst.distance_meters = result[0];
				if (nearest == null || inst.distance_meters < nearest.distance_meters) {
					nearest = inst;
				}
			}
			if (nearest == null) {
				return null;
			}
			if (language.equalsIgnoreCase("de")) {
				return nearest.banner_string_de;
			}
			if (language.equalsIgnoreCase("en")) {
				return nearest.banner_string_en;
			}
			return nearest.banner_string_it;
		} catch (Exception e) {
			return null;
		}
	}
}
