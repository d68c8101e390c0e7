// Stand-in for the kankan wheel widget library: wheel items are the elements of an array.
package kankan.wheel.widget;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length)
			return null;
		T item = items[index];
		if (item instanceof CharSequence)
			return (CharSequence) item;
		return String.valueOf(item);
	}
}
