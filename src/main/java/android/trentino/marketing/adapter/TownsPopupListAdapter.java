/*
 * Builds the rows of a town picker in which any number of entries can be marked as selected. An
 * entry counts as selected when its guid appears in the guids array. A selected row shows green
 * text and a visible check, and any other row shows black text and a hidden check. setSelections
 * swaps the array and redraws the list.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.trentino.marketing.objects.PlacesListItem;
import android.trentino.marketing.objects.PopupListItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class TownsPopupListAdapter extends BaseAdapter{
	
	private Context context;
	private PopupListItem[] objects;
	private String[] guids; // Gli ID delle voci selezionate
	
	
	/**
	 * guids must not be null, because isSelected iterates over it for every row drawn.
	 */
	public TownsPopupListAdapter(Context c, PopupListItem[] obj, String[] guids){
		this.context = c;
		this.objects = obj;
		this.guids = guids;

	}
	
	/**
	 * Holds the array as given and notifies observers, so the visible rows are rebuilt with the
	 * new selection.
	 */
	public void setSelections(String[] g) {
		guids = g;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return objects == null ? 0 : objects.length;
	}

	@Override
	public PopupListItem getItem(int position) {
		return objects[position];
	}

	/**
	 * Only valid when the item is a PlacesListItem; any other type makes the cast throw.
	 */
	public boolean isRegion(int position) {
		return ((PlacesListItem) getItem(position)).isRegion;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids come from guid hash codes, so two guids that collide share an id.
		return getItem(position).guid.hashCode();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper wrapper = null;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = li.inflate(R.layout.cities_list_row, parent, false);
			wrapper = new ViewWrapper(convertView);
			convertView.setTag(wrapper);
		}
		else
			wrapper = (ViewWrapper) convertView.getTag();
		
		wrapper.getText().setText(getItem(position).name);
		// Both branches set colour and check visibility, because a recycled row otherwise keeps
		// the previous item's highlight.
		if(isSelected(getItem(position))) {
			wrapper.getText().setTextColor(context.getResources().getColor(R.color.selection_green));
			wrapper.getCheck().setVisibility(View.VISIBLE);
		}
		else {
			wrapper.getText().setTextColor(Color.BLACK);
			wrapper.getCheck().setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * Linear scan over the selected guids that stops at the first match, so each row drawn costs
	 * one pass over the selection.
	 */
	public boolean isSelected(PopupListItem item) {
		boolean selected = false;
		for(String guid : guids)
			if(item.guid.equals(guid)) {
				selected = true;
				break;
			}
		
		return selected;
	}
	
	/**
	 * Returns the first index whose guid matches, or -1 when none does; guid must not be null.
	 */
	public int getPosition(String guid){
		for(int position = 0;position< getCount();position++)
			if(guid.equals(getItem(position).guid))
				return position;
		
		return -1;
	}

	protected static class ViewWrapper{
		private View base;
		private TextView text;
		private ImageView check;
		
		public ViewWrapper(View b) {
			base = b;
		}
		
		public TextView getText() {
			if (text == null) 
				text = (TextView) base.findViewById(R.id.listitem_title);
			
			return text;
		}
		
		public ImageView getCheck() {
			if(check == null)
				check = (ImageView) base.findViewById(R.id.listitem_check);
			return check;
		}
		
	}
	
	
}
