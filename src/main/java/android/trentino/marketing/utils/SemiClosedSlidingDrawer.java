/*
 * Lays out a handle above a content, docked to the bottom, moving between an open top and a partly
 * closed top. onLayout places both children from handleTop. Clicks and drags move them through
 * moveHandle, which offsets both views together. animateTo runs a Scroller stepped by
 * animationStep every 16 ms, and only when it finishes does setOpenedState flip the state and
 * notify the listeners. The moving flag stops onLayout from snapping the handle back while an
 * animation or drag is in progress.
 */
package android.trentino.marketing.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import it.sybevia.android.it.R;

/**
 * A drawer docked at the bottom of its parent, made of a handle (child id "handle") above a
 * content (child id "content"). Open, the whole content shows under the handle. Closed, the drawer
 * is not fully shut: the handle and the content's first child (in the home menu, the update row)
 * stay in view, and the rest of the content slides out below. A tap on the handle opens or closes
 * it, and the handle can be dragged.
 */
public class SemiClosedSlidingDrawer extends ViewGroup {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private static final int ANIMATION_DURATION = 300;
	private static final int FRAME_DELAY = 16;

	private View handle;
	private View content;
	/**
	 * Changed only through setOpenedState, so the listeners fire once per real change.
	 */
	private boolean opened = false;
	/** Top of the handle, in this view's coordinates. */
	private int handleTop;

	/**
	 * True during an animation or an accepted drag. onLayout then keeps handleTop instead of
	 * recomputing it.
	 */
	private boolean moving = false;
	/**
	 * Set on a down event inside the handle's vertical span, and cleared on up, cancel or other
	 * actions.
	 */
	private boolean trackingHandle = false;
	private float downY;
	private int downTop;
	private final int touchSlop;
	private final Scroller scroller;

	private OnDrawerOpenListener onDrawerOpenListener;
	private OnDrawerCloseListener onDrawerCloseListener;

	/**
	 * Each step moves the handle to the scroller's current y. Once the scroller is finished, the
	 * state becomes open only if the handle ended exactly at the open top.
	 */
	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				moveHandle(scroller.getCurrY());
			}
			if (scroller.isFinished()) {
				moving = false;
				setOpenedState(handleTop == getOpenedTop());
				requestLayout();
			} else {
				postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public SemiClosedSlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SemiClosedSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(R.id.handle);
		content = findViewById(R.id.content);
		// Both children are required, because measuring, layout and touch all dereference them.
		if (handle == null || content == null) {
			throw new IllegalArgumentException("SemiClosedSlidingDrawer needs the children @id/handle and @id/content");
		}
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (opened) {
					animateTo(getClosedTop());
				} else {
					animateTo(getOpenedTop());
				}
			}
		});
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		onDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		onDrawerCloseListener = listener;
	}

	public boolean isOpened() {
		return opened;
	}

	/**
	 * Opens the drawer at once, without animation.
	 */
	public void open() {
		stopMoving();
		setOpenedState(true);
		moveHandle(getOpenedTop());
		requestLayout();
		invalidate();
	}

	private void setOpenedState(boolean open) {
		if (open == opened) {
			return;
		}
		opened = open;
		if (opened) {
			if (onDrawerOpenListener != null) {
				onDrawerOpenListener.onDrawerOpened();
			}
		} else {
			if (onDrawerCloseListener != null) {
				onDrawerCloseListener.onDrawerClosed();
			}
		}
	}

	/** Handle top when open: the content ends at the bottom of this view. */
	private int getOpenedTop() {
		// For example, with a view height of 500, a handle of 40 and a content of 300, the open
		// top is 160.
		return getHeight() - handle.getMeasuredHeight() - content.getMeasuredHeight();
	}

	/** Handle top when closed: only the content's first shown child stays above the bottom edge. */
	private int getClosedTop() {
		// With no visible child, the whole content is hidden and only the handle stays in view.
		int hidden = content.getMeasuredHeight();
		if (content instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) content;
			for (int i = 0; i < group.getChildCount(); i++) {
				View first = group.getChildAt(i);
				if (first.getVisibility() != View.GONE) {
					// In the example above, if the first shown child ends at 60, then 240 is
					// hidden and the closed top is 400. The handle then covers 400 to 440 and the
					// child covers 440 to 500.
					hidden = content.getMeasuredHeight() - first.getBottom();
					break;
				}
			}
		}
		return getOpenedTop() + hidden;
	}

	private void moveHandle(int top) {
		int delta = top - handleTop;
		if (delta != 0) {
			// Offsets both views by the same amount, so the content stays attached under the
			// handle without a new layout.
			handle.offsetTopAndBottom(delta);
			content.offsetTopAndBottom(delta);
			handleTop = top;
			invalidate();
		}
	}

	private void animateTo(int target) {
		stopMoving();
		moving = true;
		// The scroller animates only y, from the current handleTop to the target, over 300 ms.
		scroller.startScroll(0, handleTop, 0, target - handleTop, ANIMATION_DURATION);
		postDelayed(animationStep, FRAME_DELAY);
	}

	private void stopMoving() {
		removeCallbacks(animationStep);
		scroller.abortAnimation();
		moving = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The handle takes its natural height. The content is then capped at the height that
		// remains, so that both fit when the parent limits the height.
		measureChild(handle, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// With an unspecified width, the drawer is as wide as its handle.
		int width = widthMode == MeasureSpec.UNSPECIFIED ? handle.getMeasuredWidth() : widthSize;
		int contentHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (heightMode != MeasureSpec.UNSPECIFIED) {
			contentHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - handle.getMeasuredHeight()), MeasureSpec.AT_MOST);
		}
		content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);

		int wanted = handle.getMeasuredHeight() + content.getMeasuredHeight();
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Under AT_MOST, the drawer takes the handle plus the content, but no more than the
			// limit.
			height = Math.min(wanted, heightSize);
		} else {
			height = wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// While moving, the current handleTop is kept so that a relayout does not interrupt the
		// animation or drag.
		if (!moving) {
			handleTop = opened ? getOpenedTop() : getClosedTop();
		}
		int width = r - l;
		int handleWidth = handle.getMeasuredWidth();
		// The handle is centred horizontally, while the content spans its measured width from the
		// left edge.
		int handleLeft = (width - handleWidth) / 2;
		int handleHeight = handle.getMeasuredHeight();
		handle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
		content.layout(0, handleTop + handleHeight, content.getMeasuredWidth(), handleTop + handleHeight + content.getMeasuredHeight());
		if (!moving) {
			// getClosedTop reads the content's children, laid out only by the call above.
			int top = opened ? getOpenedTop() : getClosedTop();
			moveHandle(top);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Only a press within the handle's vertical span can become a drag; a press elsewhere
			// passes through to the children.
			trackingHandle = ev.getY() >= handleTop && ev.getY() < handleTop + handle.getHeight();
			downY = ev.getY();
			downTop = handleTop;
			// Returning false leaves the press to the handle, so a tap still reaches its click
			// listener.
			return false;
		case MotionEvent.ACTION_MOVE:
			// Past the touch slop, the gesture is taken from the children, any animation is
			// stopped, and onTouchEvent takes over the drag.
			if (trackingHandle && Math.abs(ev.getY() - downY) > touchSlop) {
				stopMoving();
				moving = true;
				return true;
			}
			return false;
		default:
			trackingHandle = false;
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!trackingHandle || !moving) {
			return false;
		}
		int openedTop = getOpenedTop();
		int closedTop = getClosedTop();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			// The handle follows the finger from its top at the press, clamped between the open
			// and closed tops.
			int top = downTop + (int) (ev.getY() - downY);
			moveHandle(Math.max(openedTop, Math.min(closedTop, top)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackingHandle = false;
			// On release, the drawer settles on the nearer end. With tops of 160 and 400, the
			// midpoint is 280, so a handle released above 280 opens.
			animateTo(handleTop < (openedTop + closedTop) / 2 ? openedTop : closedTop);
			return true;
		}
		return true;
	}
}
