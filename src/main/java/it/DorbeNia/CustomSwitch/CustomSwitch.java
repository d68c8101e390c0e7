/*
 * Its three constructors only pass their arguments on to Switch, so the widget behaves exactly as
 * a plain Switch.
 */
package it.DorbeNia.CustomSwitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The settings' on/off switch.
 */
public class CustomSwitch extends Switch {

	public CustomSwitch(Context context) {
		super(context);
	}

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
