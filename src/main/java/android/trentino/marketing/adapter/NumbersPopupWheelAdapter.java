/*
 * Feeds a wheel widget with numbers from pMin upward in steps of offset, up to pMax.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.trentino.marketing.utils.SafeParsing;
import android.view.View;
import android.view.ViewGroup;

import it.sybevia.android.it.R;

import kankan.wheel.widget.AbstractWheelTextAdapter;

public class NumbersPopupWheelAdapter extends AbstractWheelTextAdapter {

	private int pMin;
	private int pMax;
	private int offset;
	
	public int getNumber(int position) {
		// The value at position n is min plus offset times n; anything past pMax becomes 0.
		int ret = pMin + (offset*position);
		if (ret > pMax)
			ret = 0;
		return ret;
	}
	
	public NumbersPopupWheelAdapter(Context context, int min, int max, int offs) {
		super(context, R.layout.popupwheelrow, R.id.wheel_row_text);
		pMin = min;
		pMax = max;
		offset = offs;
	}
	
	@Override
	public int getItemsCount() {
		// For example, min 1, max 10 and offset 2 give 9/2+1 = 5 items: 1, 3, 5, 7, 9. offset must
		// be non-zero.
		return ((pMax - pMin)/offset) + 1;
	}

	public String getText(int index) {
		return getNumber(index) + "";
	}

	@Override
	protected CharSequence getItemText(int index) {
		return getText(index);
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		return super.getItem(index, cachedView, parent);
	}
	
	public int getItemIndex(String value) {
		int v = SafeParsing.safeParseInt(value);
		// Inverse of getNumber: in that example, value 7 gives (7-1)/2 = 3. Values above pMax map
		// to index 0.
		if (v <= pMax)
			return (v - pMin) / offset;
		else
			return 0;
	}
}
