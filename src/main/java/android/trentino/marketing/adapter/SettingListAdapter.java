/*
 * Fills a settings list with eight fixed labels, read from string resources in the constructor,
 * one row per label in array order. Rows are recycled through a ViewWrapper kept in the row's tag,
 * which caches the title view.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class SettingListAdapter extends ArrayAdapter<String> {

	private Context context;
	private CharSequence[] item;
	
	public SettingListAdapter(Context context) {
		super(context, R.layout.setting_row_trattini);
		
		this.context = context;
		// The array's order is the row order: position 0 is the categories entry and position 7 is
		// the social-network logout.
		this.item = new CharSequence[8];
		item[0] = context.getText(R.string.categorie);
		item[1] = context.getText(R.string.cosa_vedere);
		item[2] = context.getText(R.string.dove_mangiare);
		item[3] = context.getText(R.string.cosa_fare);
		item[4] = context.getText(R.string.trova_eventi);
		item[5] = context.getText(R.string.dove_dormire);
		item[6] = context.getText(R.string.aggiorna_dati);
		item[7] = context.getText(R.string.logout_social_network);
	}
	
	@Override
	public int getCount() {
		// The count comes from the local array, not from the list held by the base ArrayAdapter.
		return item.length;
	}
	
	@Override
	public long getItemId(int position) {
		// Using the position as id is stable only because the label list never changes after
		// construction.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper wrapper = null;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The same layout given to the superclass is inflated here for each new row.
			convertView = li.inflate(R.layout.setting_row_trattini, null);

			wrapper = new ViewWrapper(convertView);
			convertView.setTag(wrapper);
		}
		else
			wrapper = (ViewWrapper) convertView.getTag();
		
		wrapper.getTitle().setText(item[position]);

		return convertView;
	}

	protected static class ViewWrapper {
		private View base;
		private TextView lbl;

		public ViewWrapper(View base) {
			this.base = base;
		}

		/**
		 * The lookup runs once per row view and is then cached.
		 */
		public TextView getTitle() {
			if (lbl == null)
				lbl = (TextView) base.findViewById(R.id.setting_text);
			return lbl;
		}

	}

}
