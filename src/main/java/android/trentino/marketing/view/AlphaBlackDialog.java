package android.trentino.marketing.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import it.sybevia.android.it.R;

/**
 * The loading dialog: a spinner and a message on translucent black. It stays cancelable, so back
 * closes it and fires its OnCancelListener.
 */
public class AlphaBlackDialog extends Dialog {

	private TextView message;

	public AlphaBlackDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alpha_black_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		message = (TextView) findViewById(R.id.alpha_black_dialog_message);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(CharSequence text) {
		message.setText(text);
	}
}
