package android.trentino.marketing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view and can be zoomed with two fingers and dragged
 * while zoomed. While zoomed, the CustomViewPager it belongs to stops paging, so a drag moves the
 * image instead of changing page. A single tap still performs a click.
 */
public class TouchImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;

	private CustomViewPager pager;
	private Matrix matrix;
	/** Zoom relative to the fitted image: 1 is the fitted size. */
	private float saveScale = 1f;
	/** Size of the image once fitted in the view. */
	private float origWidth;
	private float origHeight;
	private int viewWidth;
	private int viewHeight;
	private PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, CustomViewPager pager) {
		super(context);
		this.pager = pager;
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				performClick();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		fitImage();
	}

	/**
	 * Scales the image to fit the view, centred, and resets the zoom.
	 */
	private void fitImage() {
		// setImageDrawable can run from the ImageView constructor, before the fields are set.
		if (matrix == null) {
			return;
		}
		saveScale = 1f;
		updatePaging();
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		float scale = Math.min((float) viewWidth / dw, (float) viewHeight / dh);
		origWidth = scale * dw;
		origHeight = scale * dh;
		matrix.setScale(scale, scale);
		matrix.postTranslate((viewWidth - origWidth) / 2f, (viewHeight - origHeight) / 2f);
		setImageMatrix(matrix);
	}

	/**
	 * Keeps the image inside the view: centred along a side that is smaller than the view,
	 * otherwise with no empty border.
	 */
	private void fixTranslation() {
		float[] m = new float[9];
		matrix.getValues(m);
		m[Matrix.MTRANS_X] = fixTrans(m[Matrix.MTRANS_X], viewWidth, origWidth * saveScale);
		m[Matrix.MTRANS_Y] = fixTrans(m[Matrix.MTRANS_Y], viewHeight, origHeight * saveScale);
		matrix.setValues(m);
	}

	private static float fixTrans(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2f;
		}
		if (trans > 0) {
			return 0;
		}
		if (trans < viewSize - contentSize) {
			return viewSize - contentSize;
		}
		return trans;
	}

	private boolean isZoomed() {
		return saveScale > MIN_SCALE;
	}

	private void updatePaging() {
		if (pager != null) {
			pager.setPagingEnabled(!isZoomed());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && isZoomed()) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on from the finger that stays down.
			int up = event.getActionIndex();
			int other = up == 0 ? 1 : 0;
			last.set(event.getX(other), event.getY(other));
			break;
		}
		if (isZoomed() && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		setImageMatrix(matrix);
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (origWidth == 0 || origHeight == 0) {
				return true;
			}
			float newScale = saveScale * detector.getScaleFactor();
			newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
			float factor = newScale / saveScale;
			saveScale = newScale;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			updatePaging();
			return true;
		}
	}
}
