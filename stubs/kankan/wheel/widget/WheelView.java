// Stand-in for the kankan wheel widget library: a small working wheel picker. It shows a column
// of visibleItems rows taken from its adapter, with the current item in the middle; a vertical
// drag moves the current item, one row per row height dragged. No wheel is painted here.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends LinearLayout {

	private WheelViewAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private int touchSlop;
	private float downY;
	private int downItem;
	private boolean scrolling;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public WheelViewAdapter getViewAdapter() {
		return adapter;
	}

	/**
	 * The current item is kept, moved back into range if the new adapter has fewer items; no
	 * listener is told.
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		adapter = viewAdapter;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (currentItem >= count)
			currentItem = Math.max(0, count - 1);
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * An index outside the adapter's items is ignored. With animated, the move counts as a scroll:
	 * the scrolling listeners are told it started and finished around the change.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem)
			return;
		if (animated)
			notifyScrollingStarted();
		changeItem(index);
		if (animated)
			notifyScrollingFinished();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		if (listener != null)
			changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		if (listener != null)
			scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	private void changeItem(int index) {
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners))
			l.onChanged(this, old, index);
	}

	private void notifyScrollingStarted() {
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
			l.onScrollingStarted(this);
	}

	private void notifyScrollingFinished() {
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
			l.onScrollingFinished(this);
	}

	/**
	 * Shows rows current - visibleItems/2 .. current + visibleItems/2. Rows past either end are
	 * filled with an invisible copy of the current row, so the current row stays in the middle.
	 */
	private void rebuild() {
		removeAllViews();
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int half = visibleItems / 2;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			View row;
			if (i >= 0 && i < adapter.getItemsCount()) {
				row = adapter.getItem(i, null, this);
				if (row != null && i != currentItem)
					row.setAlpha(0.5f);
			} else {
				row = adapter.getItem(currentItem, null, this);
				if (row != null)
					row.setVisibility(View.INVISIBLE);
			}
			if (row != null)
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The wheel takes every touch itself, so rows never see them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			downItem = currentItem;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = downY - event.getY();
			if (!scrolling && Math.abs(dy) > touchSlop) {
				scrolling = true;
				notifyScrollingStarted();
			}
			if (scrolling) {
				int rowHeight = Math.max(1, getHeight() / Math.max(1, visibleItems));
				// Dragging up brings the following items into the middle.
				int target = downItem + (int) (dy / rowHeight);
				target = Math.max(0, Math.min(adapter.getItemsCount() - 1, target));
				if (target != currentItem)
					changeItem(target);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				scrolling = false;
				notifyScrollingFinished();
			}
			return true;
		}
		return true;
	}
}
