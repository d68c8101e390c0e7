package android.trentino.marketing.viewfactory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.sybevia.android.it.R;

import java.util.List;

/**
 * View factory per la categoria servizi e amenità.
 * Crea una view per ogni categoria della mappa:
 * 
 * [ <categoria>
 *  NOme servizio 1
 *  Nome servizio 2
 * ]
 *
 */
public class FacilitiesViewFactory extends StringParserViewFactory {

	public FacilitiesViewFactory(LayoutInflater infl, String source) {
		super(infl, source);
	}
	
	/**
	 * Consumes the next category key, so callers must check hasNext first. Each category needs a
	 * non-null entry list in the map.
	 */
	@Override
	public View next() {
		// La mappa codaria / servizi
		String category = keys.next();
		// I servizi
		List<String> entries = map.get(category);
		
		// La view
		ViewGroup cat = (ViewGroup) inflater.inflate(R.layout.facilities_layout, null, false);
		// Il nome della categoria
		setText(cat, R.id.facility_title, "<b>", category, "</b>");
		// I nomi dei servizi
		for (String s : entries) {
			// One row per service, appended under the bold title in list order.
			View v = inflater.inflate(R.layout.facilities_layout_row, null, false);
			setText(v, R.id.facility_entry, null, s, null);
			cat.addView(v);
		}
		
		return cat;
	}
}
