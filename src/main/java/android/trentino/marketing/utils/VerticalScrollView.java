package android.trentino.marketing.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * A ScrollView that takes over a gesture only when it moves more vertically than horizontally,
 * so the horizontal swipes reach the ViewPager inside it.
 */
public class VerticalScrollView extends ScrollView {

	private float startX;
	private float startY;
	private int touchSlop;

	public VerticalScrollView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			startY = ev.getY();
			// Lets the ScrollView record the start of the gesture.
			super.onInterceptTouchEvent(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - startX);
			float dy = Math.abs(ev.getY() - startY);
			if (dy > touchSlop && dy > dx) {
				return super.onInterceptTouchEvent(ev);
			}
			return false;
		default:
			return super.onInterceptTouchEvent(ev);
		}
	}
}
