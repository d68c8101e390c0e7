package android.trentino.marketing.listener;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.WheelViewAdapter;

/**
 * Listener for item selection
 */
public interface OnWheelItemSelectedListener {

    /**
     * Callback method to be invoked when item was selected
     * @param wheel the wheel view
     * @param adapter the adapter for wheel
     * @param index the index of item in adapter
     */
    void onItemSelected(WheelView wheel, WheelViewAdapter adapter, int index);
}
