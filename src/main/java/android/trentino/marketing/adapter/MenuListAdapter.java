/*
 * Builds the rows of a menu list from string labels, inflating a fresh row for each position and
 * choosing an icon by position.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class MenuListAdapter extends ArrayAdapter<String> {

	private Context context;

	public MenuListAdapter(Context context, String[] objects) {
		super(context, R.layout.menu_custom_row, R.id.menu_list_item, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v =  inflater.inflate(R.layout.menu_custom_row, null);
		ViewWrapper wrapper = new ViewWrapper(v);		
		String item = getItem(position);
		wrapper.getName().setText(item);
		// Position 0 gets the info icon and position 1 the settings icon. Later rows keep whatever
		// icon the layout defines, since each row is newly inflated.
		switch (position) {
		case 0:
			wrapper.getIcon().setImageResource(R.drawable.menu_info);
			break;
		case 1:
			wrapper.getIcon().setImageResource(R.drawable.menu_settings);
			break;
		default:
			break;
		}
		parent.setVerticalScrollBarEnabled(false);
		return v;
	}

	/**
	 * Caches the label and icon views after their first lookup in the row.
	 */
	static protected class ViewWrapper {

		private View base;
		private TextView name;
		private ImageView img;
		
		public ViewWrapper(View base) {
			this.base = base;
		}

		public TextView getName() {
			if (name == null)
				name = (TextView)base.findViewById(R.id.menu_list_item);
			return name;
		}
		
		public ImageView getIcon(){
			if (img == null)
				img = (ImageView)base.findViewById(R.id.menu_list_icon);
			return img;
		}
	}

}
