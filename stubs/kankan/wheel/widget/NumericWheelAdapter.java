// Stand-in for the kankan wheel widget library: wheel items are the whole numbers min..max.
package kankan.wheel.widget;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount())
			return null;
		return Integer.toString(minValue + index);
	}
}
