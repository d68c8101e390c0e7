/*
 * Shows popup list items with a per-row selection marker, keeping the flags in a boolean array
 * parallel to the items. Callers set flags by position or by guid, and getView then shows or hides
 * each row's marker. itemsID is an identifier given at construction and returned unchanged by
 * getItemsId.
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

public class MultipleChoicePopupListAdapter extends ArrayAdapter<PopupListItem> {

	private int itemsID;
	private boolean[] selected;

	public MultipleChoicePopupListAdapter(Context context, int id, PopupListItem[] objects) {
		super(context, R.layout.popuplistchoicerow, R.id.popup_list_choice_row_text, objects);
		// One flag per item, all false at start; positions outside 0 to length minus 1 throw.
		selected = new boolean[objects.length];
		itemsID = id;
	}
	
	public int getItemsId() {
		return itemsID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.popuplistchoicerow, null);				
		ViewWrapper wrapper = new ViewWrapper(v);
		wrapper.getText().setText(getItem(position).name);
		// INVISIBLE, unlike GONE, keeps the marker's space, so the row text does not shift.
		if (isSelected(position))
			wrapper.getSelected().setVisibility(View.VISIBLE);
		else
			wrapper.getSelected().setVisibility(View.INVISIBLE);
		parent.setVerticalScrollBarEnabled(false);
		return v;
	}

	public boolean isSelected(int position) {
		return selected[position];
	}
	
	public void setSelected(int position, boolean isSelected) {
		selected[position] = isSelected;
	}
	
	/**
	 * Marks only the first item whose guid matches. It never clears other flags, and no match
	 * changes nothing. Each item's guid must be non-null.
	 */
	public void setSelectedItemWithGuid(String guid) {
		for (int i = 0; i < selected.length; i++) {
			PopupListItem item = getItem(i);
			if (item.guid.equals(guid)) {
				selected[i] = true;
				break;
			}
		}
	}
	
	protected static class ViewWrapper {

		private View base;
		private TextView text;
		private View selected;

		public ViewWrapper(View base) {
			this.base = base;
		}

		public TextView getText() {
			if (text == null)
				text = (TextView)base.findViewById(R.id.popup_list_choice_row_text);
			return text;
		}
		
		public View getSelected() {
			if (selected == null)
				selected = base.findViewById(R.id.popup_list_choice_row_selection);
			return selected;
		}
	}
}
