package android.trentino.marketing.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.sybevia.android.it.R;

/**
 * A message dialog with a title, a text, an OK button and an optional cancel button. OK is shown
 * and cancel hidden until set otherwise. A button with no listener dismisses the dialog; a
 * listener replaces that, so it must dismiss the dialog itself when it wants to.
 */
public class SimpleOKDialog extends Dialog {

	private TextView title;
	private TextView text;
	private Button okButton;
	private Button cancelButton;
	private View.OnClickListener okListener;
	private View.OnClickListener cancelListener;

	public SimpleOKDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_ok_dialog);
		title = (TextView) findViewById(R.id.simple_dialog_title);
		text = (TextView) findViewById(R.id.simple_dialog_text);
		okButton = (Button) findViewById(R.id.simple_dialog_ok);
		cancelButton = (Button) findViewById(R.id.simple_dialog_cancel);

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

	@Override
	public void setTitle(CharSequence t) {
		title.setText(t);
		title.setVisibility(t == null || t.length() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int resId) {
		setTitle(getContext().getText(resId));
	}

	public void setText(String t) {
		text.setText(t);
	}

	public void setOkButton(boolean visible) {
		okButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setCancelButton(boolean visible) {
		cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOkButtonText(int resId) {
		okButton.setText(resId);
	}

	public void setCancelButtonText(int resId) {
		cancelButton.setText(resId);
	}

	public void setOnButtonOkClickListener(View.OnClickListener listener) {
		okListener = listener;
	}

	public void setOnButtonCancelClickListener(View.OnClickListener listener) {
		cancelListener = listener;
	}
}
