package android.trentino.marketing.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base of the sectioned lists. Every row is built by getAmazingView, then bindSectionHeader shows
 * or hides the row's section header: it is shown on the first row of each section.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	public AmazingAdapter() {
		super();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);
		bindSectionHeader(res, position, getPositionForSection(getSectionForPosition(position)) == position);
		return res;
	}

	/**
	 * Called when the list reaches the end of the loaded rows.
	 */
	protected abstract void onNextPageRequested(int page);

	/**
	 * Shows the section header of the row when displaySectionHeader is true, hides it otherwise.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/**
	 * Builds the row view, as getView would.
	 */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Fills the pinned header for the section of the given position.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);
}
