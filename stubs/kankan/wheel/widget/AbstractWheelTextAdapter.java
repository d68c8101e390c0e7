// Stand-in for the kankan wheel widget library: a wheel adapter whose items are texts, shown in
// an inflated row layout or, without one, in a TextView made here.
package kankan.wheel.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/**
	 * Item resource meaning "no layout": the item is a TextView made in code.
	 */
	protected static final int TEXT_VIEW_ITEM_RESOURCE = -1;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	private int textSize = 24;
	private int textColor = 0xFF101010;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, TEXT_VIEW_ITEM_RESOURCE, 0);
	}

	/**
	 * itemResource is the row layout; itemTextResource the id of the TextView in it that gets the
	 * item text (0 when the row itself is the TextView).
	 */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.inflater = LayoutInflater.from(context);
	}

	protected abstract CharSequence getItemText(int index);

	public void setTextSize(int size) {
		textSize = size;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		View view = convertView;
		if (view == null) {
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE)
				view = new TextView(context);
			else
				view = inflater.inflate(itemResourceId, parent, false);
		}
		TextView text = (itemTextResourceId == 0 && view instanceof TextView)
				? (TextView) view : (TextView) view.findViewById(itemTextResourceId);
		if (text != null) {
			CharSequence s = getItemText(index);
			text.setText(s == null ? "" : s);
			// Rows from a layout keep the layout's look; only rows made here are styled.
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE)
				configureTextView(text);
		}
		return view;
	}

	protected void configureTextView(TextView view) {
		view.setTextColor(textColor);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(textSize);
		view.setLines(1);
	}
}
