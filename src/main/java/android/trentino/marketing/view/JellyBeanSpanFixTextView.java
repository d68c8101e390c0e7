package android.trentino.marketing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView that survives the Android 4.1 fault where measuring some spanned text throws
 * IndexOutOfBoundsException: the text is then shown without its spans.
 */
public class JellyBeanSpanFixTextView extends TextView {

	public JellyBeanSpanFixTextView(Context context) {
		super(context);
	}

	public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (IndexOutOfBoundsException e) {
			Log.w("JellyBeanSpanFixTextView", "Span fault while measuring, showing plain text", e);
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
