package android.trentino.marketing.viewfactory;

import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base delle factory che leggono le stringhe salvate nel db, nella forma
 * "gruppo:nome:valore|..." (servizi) oppure "nome:valore|..." (punteggi).
 * Ogni elemento separato da '|' viene diviso su ':'; il primo campo e' la chiave, il secondo
 * viene aggiunto alla lista di quella chiave. Le chiavi mantengono l'ordine della stringa.
 */
public abstract class StringParserViewFactory extends ViewFactory {

	protected LayoutInflater inflater;
	protected Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
	protected Iterator<String> keys;

	public StringParserViewFactory(LayoutInflater infl, String source) {
		inflater = infl;
		parse(source);
		keys = map.keySet().iterator();
	}

	private void parse(String source) {
		if (source == null || source.equals("")) {
			return;
		}
		String[] items = source.split("\\|");
		for (String item : items) {
			String[] fields = item.split(":");
			if (fields.length < 2 || fields[0].equals("")) {
				continue;
			}
			List<String> values = map.get(fields[0]);
			if (values == null) {
				values = new ArrayList<String>();
				map.put(fields[0], values);
			}
			values.add(fields[1]);
		}
	}

	@Override
	public boolean hasNext() {
		return keys.hasNext();
	}

	@Override
	public void reset() {
		keys = map.keySet().iterator();
	}
}
