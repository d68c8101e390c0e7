/*
 * Shows weather cities in a popup list with one text row per city name, and exposes each city's
 * coordinate strings as floats and its name as a tag.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.trentino.marketing.objects.Meteo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class CitiesPopupListAdapter extends ArrayAdapter<Meteo.City> {	
	public CitiesPopupListAdapter(Context context, Meteo.City[] cities) {
		super(context,R.layout.popuplistrow,R.id.popup_list_row_text,cities);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so the wrapper only
		// saves repeated lookups within this call.
		View row = inflater.inflate(R.layout.popuplistrow, null);
		ViewWrapper wrapper = new ViewWrapper(row);
		
		wrapper.getText().setText(getItem(position).name);
		
		//Don't show a scrollbar.
		parent.setVerticalScrollBarEnabled(false);
		return row;
	}	
	
	public float getItemLatitude(int position){
		// lat is held as a string, and Float.parseFloat throws NumberFormatException if it is not
		// numeric; the same holds for lon below.
		return Float.parseFloat(getItem(position).lat);
	}
	
	public float getItemLongitude(int position){
		return Float.parseFloat(getItem(position).lon);
	}
	
	public String getItemTag(int position) {
		return getItem(position).name;
	}

	protected static class ViewWrapper {
		private View base;
		private TextView text = null;

		public ViewWrapper(View base) {
			this.base = base;
		}

		public TextView getText() {
			if (text == null) {
				text = (TextView) base.findViewById(R.id.popup_list_row_text);
			}

			return (text);
		}
	}
}
