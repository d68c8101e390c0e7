// Stand-in for the kankan wheel widget library: told on every change of a wheel's current item.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
