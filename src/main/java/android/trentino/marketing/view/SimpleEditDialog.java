/*
 * Each button gets one fixed click handler that reads okListener or cancelListener when clicked. A
 * listener set or cleared after construction, even while the dialog shows, therefore takes effect
 * at once. A set listener replaces dismissal, so it must call dismiss itself if the dialog should
 * close.
 */
package android.trentino.marketing.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import it.sybevia.android.it.R;

/**
 * A dialog with an editable text and OK and cancel buttons. A button with no listener dismisses
 * the dialog.
 */
public class SimpleEditDialog extends Dialog {

	private EditText edit;
	private View.OnClickListener okListener;
	private View.OnClickListener cancelListener;

	public SimpleEditDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_edit_dialog);
		edit = (EditText) findViewById(R.id.simple_dialog_edit);
		Button okButton = (Button) findViewById(R.id.simple_dialog_ok);
		Button cancelButton = (Button) findViewById(R.id.simple_dialog_cancel);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (okListener != null) {
					okListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
	}

	/**
	 * The text cannot be longer than max characters, also when set with setText.
	 */
	public void setMaxChar(int max) {
		// setFilters replaces the whole filter array, so only the latest limit applies after
		// repeated calls.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
	}

	public void setText(String text) {
		edit.setText(text);
	}

	public String getText() {
		return edit.getText().toString();
	}

	/**
	 * Passing null brings back the default, which dismisses the dialog on OK.
	 */
	public void setOnButtonOkClickListener(View.OnClickListener listener) {
		okListener = listener;
	}

	public void setOnButtonCancelClickListener(View.OnClickListener listener) {
		cancelListener = listener;
	}
}
