/*
 * Shows popup list items by name, each in a newly inflated region-style row, and finds an item's
 * position by guid.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.trentino.marketing.objects.PopupListItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class PopupListAdapter extends ArrayAdapter<PopupListItem> {

	public PopupListAdapter(Context context, PopupListItem[] objects) {
		super(context, R.layout.regionpopuplistrow, R.id.popup_list_row_text, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.regionpopuplistrow, null);
		ViewWrapper wrapper = new ViewWrapper(v);				
		wrapper.getText().setText(getItem(position).name);
		// Runs on every bind so the popup list's scrollbar stays hidden.
		parent.setVerticalScrollBarEnabled(false);
		return v;
	}
	
	//Return the position if the guid is found. Else return -1
	public int getPosition(String guid) {
		int ret = -1;
		// Linear scan in which the first matching item wins. guid must be non-null, because equals
		// is called on it.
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
