// Stand-in for the kankan wheel widget library: a small working wheel picker, written from the
// app's own calls. This is the adapter a WheelView takes its item views from.
package kankan.wheel.widget;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * Returns the view for the item at index, or null when index is out of range.
	 */
	View getItem(int index, View convertView, ViewGroup parent);
}
