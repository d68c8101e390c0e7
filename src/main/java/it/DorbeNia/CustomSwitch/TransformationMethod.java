/*
 * Declares a text transformation: converting source text for a view and reacting when that view's
 * focus changes.
 */
package it.DorbeNia.CustomSwitch;

import android.graphics.Rect;
import android.view.View;

public interface TransformationMethod {

	CharSequence getTransformation(CharSequence source, View view);

	void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect);
}
