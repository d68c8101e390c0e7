/*
 * Both onMeasure and onDraw take the number of dots from the attached pager's adapter through
 * getPageCount. The filled dot is currentPage, which setViewPager seeds and onPageSelected updates
 * before redrawing. With no pager or no adapter the count is 0, so the view measures to little
 * more than its padding and draws nothing.
 */
package android.trentino.marketing.utils.pages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of centred dots, one per page of a ViewPager, with the current page's dot filled.
 * setViewPager makes this view the pager's page change listener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private int currentPage;
	private final float radius;
	private final float spacing;
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The dot size follows screen density: at density 2 the radius is 6 px and the spacing
		// between centres is 36 px.
		radius = 3 * density;
		spacing = 6 * radius;
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(Color.WHITE);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// A ViewPager holds one listener through this setter, so calling it replaces any listener
		// set earlier the same way.
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		// The measured width depends on the page count, so a new pager needs a new layout as well
		// as a redraw.
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		// Example: 3 pages with 36 px spacing give 72 px from the first centre to the last; in a
		// 200 px view with no padding, left is 64 and the centres fall at 64, 100 and 136.
		float width = (count - 1) * spacing;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2f;
		// The dots sit 1 px below the top padding, inside the 2 * radius + 3 height that onMeasure
		// asks for.
		float cy = getPaddingTop() + radius + 1;
		for (int i = 0; i < count; i++) {
			float cx = left + i * spacing;
			if (i == currentPage) {
				canvas.drawCircle(cx, cy, radius, fillPaint);
			} else {
				canvas.drawCircle(cx, cy, radius, strokePaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int wantedWidth = (int) (getPaddingLeft() + getPaddingRight() + count * spacing + 1);
		int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 3);
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
