/*
 * Adapts popup list items for a place chooser: region items use a region row layout and all other
 * items a town row layout. Each item must be a PlacesListItem, since isRegion casts it.
 * getPosition finds an item by its guid.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.trentino.marketing.objects.PlacesListItem;
import android.trentino.marketing.objects.PopupListItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class LocationsPopupListAdapter extends ArrayAdapter<PopupListItem> {

	public LocationsPopupListAdapter(Context context, PopupListItem[] objects) {
		super(context, R.layout.regionpopuplistrow, R.id.popup_list_row_text, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		// A new row is inflated on each call, so a recycled row of the other layout is never
		// reused.
		if (isRegion(position))
			v = inflater.inflate(R.layout.regionpopuplistrow, null);
		else
			v = inflater.inflate(R.layout.townpopuplistrow, null);
		
		ViewWrapper wrapper = new ViewWrapper(v);				
		wrapper.getText().setText(getItem(position).name);
		// Runs on every bind to keep the popup's scrollbar hidden.
		parent.setVerticalScrollBarEnabled(false);
		return v;
	}

	public boolean isRegion(int position) {
		return ((PlacesListItem)getItem(position)).isRegion;
	}
	
	//Return the position if the guid is found. Else return -1
	public int getPosition(String guid) {
		int ret = -1;
		// Linear scan that stops at the first match. guid must be non-null, as equals is called on
		// it.
		for (int i = 0; i < getCount(); i++) {
			if (guid.equals(getItem(i).guid)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	protected static class ViewWrapper {
		private View base;
		private TextView text;

		public ViewWrapper(View base) {
			this.base = base;
		}

		public TextView getText() {
			if (text == null)
				text = (TextView)base.findViewById(R.id.popup_list_row_text);
			return text;
		}
	}
}
