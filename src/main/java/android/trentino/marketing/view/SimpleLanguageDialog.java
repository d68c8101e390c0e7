/*
 * Buttons are created in code and appended to the buttons layout in call order, each at full
 * width. The index is only stored as a tag, so one shared listener can tell the buttons apart
 * through getTag.
 */
package android.trentino.marketing.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.sybevia.android.it.R;

/**
 * A dialog with a title, a text and one button per language. Each button's tag is the Integer
 * index it was added with.
 */
public class SimpleLanguageDialog extends Dialog {

	private TextView title;
	private TextView text;
	private LinearLayout buttons;

	public SimpleLanguageDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_language_dialog);
		title = (TextView) findViewById(R.id.simple_dialog_title);
		text = (TextView) findViewById(R.id.simple_dialog_text);
		buttons = (LinearLayout) findViewById(R.id.simple_dialog_buttons);
	}

	@Override
	public void setTitle(CharSequence t) {
		title.setText(t);
		// A null or empty title sets the view to GONE, so it takes no space in the layout.
		title.setVisibility(t == null || t.length() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int resId) {
		// Goes through the CharSequence overload so a resource title is also hidden when empty.
		setTitle(getContext().getText(resId));
	}

	public void setText(String t) {
		text.setText(t);
	}

	/**
	 * Indexes are not checked, so calling twice with the same index adds two buttons with equal
	 * tags.
	 */
	public void setLanguageButton(int index, String label, View.OnClickListener listener) {
		Button b = new Button(getContext());
		b.setText(label);
		b.setTag(Integer.valueOf(index));
		b.setOnClickListener(listener);
		b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		buttons.addView(b);
	}
}
