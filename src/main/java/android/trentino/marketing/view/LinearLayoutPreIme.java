package android.trentino.marketing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that sees BACK before the soft keyboard does. BACK is handed to the window at
 * once, so a dialog holding this layout closes with one press even while the keyboard is shown,
 * instead of the first press only hiding the keyboard.
 */
public class LinearLayoutPreIme extends LinearLayout {

	public LinearLayoutPreIme(Context context) {
		super(context);
	}

	public LinearLayoutPreIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The window's own handling of BACK (a dialog cancels itself) runs now.
			return getRootView().dispatchKeyEvent(event);
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
