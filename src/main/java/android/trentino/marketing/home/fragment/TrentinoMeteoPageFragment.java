/*
 * Shows one city's three-day forecast on a pager page: the city name, then for each of three slots
 * a date label, weather icon, maximum, minimum and precipitation. The day labels and the city
 * arrive through the constructor and live in two fields. onSaveInstanceState writes those fields
 * to the bundle as JSON, and onCreateView reads them back before filling the layout. Each slot
 * index picks matching entries from the view-ID tables, the day labels and the forecast array.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.trentino.marketing.objects.Meteo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

/**
 * One city's page of the forecast pager: the three days of city.zero, city.uno and city.due,
 * labelled by days[0..2].
 */
public class TrentinoMeteoPageFragment extends Fragment {

	/**
	 * Parallel tables indexed by slot 0 to 2; each needs at least three entries because the loop
	 * runs over all three forecasts.
	 */
	private static final int[] DAY_IDS = { R.id.meteo_page_day0, R.id.meteo_page_day1, R.id.meteo_page_day2 };
	private static final int[] ICON_IDS = { R.id.meteo_page_icon0, R.id.meteo_page_icon1, R.id.meteo_page_icon2 };
	private static final int[] MAX_IDS = { R.id.meteo_page_max0, R.id.meteo_page_max1, R.id.meteo_page_max2 };
	private static final int[] MIN_IDS = { R.id.meteo_page_min0, R.id.meteo_page_min1, R.id.meteo_page_min2 };
	private static final int[] PREC_IDS = { R.id.meteo_page_prec0, R.id.meteo_page_prec1, R.id.meteo_page_prec2 };

	private Meteo.Text[] days;
	private Meteo.City city;

	/**
	 * Used when the framework recreates the fragment; both fields then stay null until a saved
	 * bundle restores them.
	 */
	public TrentinoMeteoPageFragment() {}

	public TrentinoMeteoPageFragment(Meteo.Text[] days, Meteo.City city) {
		this.days = days;
		this.city = city;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Context context = getActivity();

		// The forecast classes are not Serializable, so they are kept as JSON.
		if (savedInstanceState != null) {
			Gson gson = new Gson();
			String d = savedInstanceState.getString("days");
			String c = savedInstanceState.getString("city");
			// A saved bundle overrides the constructor values, and an absent key sets the field to
			// null.
			days = d == null ? null : gson.fromJson(d, Meteo.Text[].class);
			city = c == null ? null : gson.fromJson(c, Meteo.City.class);
		}

		View v = inflater.inflate(R.layout.meteo_page_fragment, container, false);

		// Without a city the layout is returned unfilled.
		if (city == null)
			return v;

		((TextView) v.findViewById(R.id.meteo_page_city)).setText(city.name == null ? "" : city.name.toUpperCase());

		Meteo.City.Previsioni[] forecasts = { city.zero, city.uno, city.due };
		for (int i = 0; i < forecasts.length; i++) {
			TextView day = (TextView) v.findViewById(DAY_IDS[i]);
			// A short or missing days array only blanks the label; for example, two entries leave
			// slot 2 empty.
			if (days != null && i < days.length && days[i] != null)
				day.setText(days[i].day + " " + days[i].num + " " + days[i].month);
			else
				day.setText("");

			Meteo.City.Previsioni p = forecasts[i];
			// A missing forecast hides just the icon and keeps its space; the temperature and
			// precipitation views keep their layout text.
			if (p == null) {
				v.findViewById(ICON_IDS[i]).setVisibility(View.INVISIBLE);
				continue;
			}
			// Same icons as the home slideshow; 0 (no match) leaves the image empty.
			int imgres = getResources().getIdentifier("drawable/small_meteo" + p.desc, null, context.getPackageName());
			((ImageView) v.findViewById(ICON_IDS[i])).setImageResource(imgres);
			((TextView) v.findViewById(MAX_IDS[i])).setText(getString(R.string.meteo_max) + " " + p.tmax + " °C");
			((TextView) v.findViewById(MIN_IDS[i])).setText(getString(R.string.meteo_min) + " " + p.tmin + " °C");
			((TextView) v.findViewById(PREC_IDS[i])).setText(getString(R.string.meteo_prec) + " " + p.prec);
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		Gson gson = new Gson();
		// Null fields are skipped, so on restore the key is absent and the field comes back null.
		if (days != null)
			icicle.putString("days", gson.toJson(days));
		if (city != null)
			icicle.putString("city", gson.toJson(city));
	}

}
