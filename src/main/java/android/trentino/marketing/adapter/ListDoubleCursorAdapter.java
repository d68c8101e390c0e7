/*
 * Shows two cursors as one sectioned list. Rows of the first cursor come first and are drawn as
 * items grouped by area; rows of the second follow as hotels under one fixed section. Any position
 * at or past the first cursor's count is shifted down by that count and read from the second
 * cursor. A scroll listener records the scroll state, which is passed to the row builders, and
 * when scrolling stops it fetches thumbnails for the visible rows. getSectionForPosition fills the
 * section map that getPositionForSection reads, so item-section lookups only find positions that
 * have already been asked about.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.trentino.marketing.adapter.ListHotelAdapter.HotelItemWrapper;
import android.trentino.marketing.adapter.ListItemAdapter.ItemWrapper;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.AmazingAdapter;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ListDoubleCursorAdapter extends AmazingAdapter { 
	/**
	 * Stays -1 until the first scroll event; it is passed to the row builders on every
	 * getAmazingView call.
	 */
	private int onScrollState = -1;
	private Context context;
	private Cursor cursor;
	private Cursor cursor2;
	private DBManager manager;
	/**
	 * Maps a section id, a drawable resource as a string, to the lowest position seen for it.
	 * setCursor resets it.
	 */
	private HashMap<String, String> section;
	private ListView listView;
	private final ThumbnailDownloader thumbDownloader;

	public ListDoubleCursorAdapter(final Context c, Cursor cursor, Cursor cursor2, ListView list) {
		super();
		this.context = c;
		this.cursor = cursor;
		this.cursor2 = cursor2;
		this.section = new HashMap<String, String>();
		this.listView = list;
		try {
			// If getInstance throws, manager stays null and the exception is only printed.
			this.manager = DBManager.getInstance(context);
		} catch (Exception e){
			e.printStackTrace();
		}
		this.thumbDownloader = new ThumbnailDownloader(context);
		thumbDownloader.setPlaceHolder(R.drawable.loading_image);
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					onScrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
				} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING){
					onScrollState = OnScrollListener.SCROLL_STATE_FLING;
				} else {
					// Any state other than touch-scroll or fling counts as idle.
					onScrollState = OnScrollListener.SCROLL_STATE_IDLE;
					// load the thumbnails of the visible rows once scrolling has stopped
					for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
						// Child indexes start at the first visible row. For example, position 12
						// with first visible 10 gives child 2.
						View v = view.getChildAt(i - view.getFirstVisiblePosition());
						// getItem repositions the shared cursor itself and returns it, so the guid
						// and area_id reads below come from row i.
						Cursor cursor = (Cursor) getItem(i);
						SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
						ImageView img = null;
						String img_ref = null;
						String img_path = null;
						// The row's tag type picks the image view, the lookup and the subfolder. A
						// tag of any other type leaves img_ref null, so nothing is downloaded.
						if(v.getTag() instanceof HotelItemWrapper) {
							img = ((HotelItemWrapper)v.getTag()).getHotelImage();
							img_ref = manager.getThumbImageForHotel(cursor.getString(cursor.getColumnIndex("guid")));
							img_path = "hotels/iphone/";
						} else if(v.getTag() instanceof ItemWrapper) {
							img = ((ItemWrapper)v.getTag()).getItemImage();
							img_ref = manager.getThumbImageForItem(cursor.getString(cursor.getColumnIndex("guid")), cursor.getString(cursor.getColumnIndex("area_id")));
							img_path = "items/iphone/";
						}
						if(img_ref != null && !img_ref.equals("")) {
							// The URL is the stored base URL (empty if none is stored), then the
							// subfolder, then the image reference.
							String url = settings.getString("image_base_url", "") + img_path + img_ref;
							thumbDownloader.download(url, img);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

	}

	@SuppressWarnings({ "unchecked", "static-access" })
	public void setCursor(Cursor cursor, Cursor cursor2){
		this.cursor = cursor;
		this.cursor2 = cursor2;
		// Cached section positions belong to the old cursors, so the map is rebuilt.
		this.section = new HashMap<String, String>();
	}

	@Override
	public int getCount() {
		// Sums both counts, with a null cursor counting as zero. For example, counts 5 and 3 give
		// 8.
		int count = 0;
		if(cursor == null && cursor2 == null){
			count =  0;
		} else if(cursor == null && cursor2 != null){
			count =  cursor2.getCount();
		} else if(cursor != null && cursor2 == null){
			count = cursor.getCount();
		} else {
			count =  cursor.getCount() + cursor2.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		if(cursor != null){
			// With a first cursor of 5 rows, position 7 moves the second cursor to its row 2.
			if(position >= cursor.getCount()){
				position = position - cursor.getCount();
				cursor2.moveToPosition(position);
				obj = cursor2;
			} else {
				cursor.moveToPosition(position);
				obj = cursor;
			}
		} else if(cursor2 != null){
			cursor2.moveToPosition(position);
			obj = cursor2;
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		String ret = null;
		// The id is the row's "guid" column parsed as a long. When the first cursor is null, 0 is
		// returned for every position.
		if((cursor != null && position >= cursor.getCount()) ){
			cursor2.moveToPosition(position - cursor.getCount());
			ret = cursor2.getString(cursor2.getColumnIndex("guid"));
		} else if(cursor != null){
			cursor.moveToPosition(position);
			ret = cursor.getString(cursor.getColumnIndex("guid"));
		} else {
			return 0;
		}
		return Long.valueOf(ret);
	}

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	protected void bindSectionHeader(final View view, final int position, final boolean displaySectionHeader) {
		if (!displaySectionHeader) {
			view.findViewById(R.id.listitem_header).setVisibility(View.GONE);
		} else {
			View headerContainer = view.findViewById(R.id.listitem_header);
			// The section id is a drawable resource. It is used as the label image and to choose
			// the header background.
			int res = getSectionForPosition(position);
			((ImageView)headerContainer.findViewById(R.id.list_header_background)).setImageResource(AdapterUtils.getPinnedHeaderBackground( res ));
			((ImageView)headerContainer.findViewById(R.id.list_header_label)).setImageResource(res);
			TextView result = ((TextView) headerContainer.findViewById((R.id.list_result_section)));
			result.setVisibility(View.GONE);
			BuggyAndroidFixes.fixBackgroundRepeat(headerContainer);
			headerContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		// When the first cursor is null, every position is a hotel row with no offset. Otherwise
		// the first cursor's count is subtracted.
		if(cursor == null || position >= cursor.getCount()){
			ret = ListHotelAdapter.getHotelView(position- (cursor == null ? 0 : cursor.getCount()), convertView, parent, context, cursor2, onScrollState, manager, thumbDownloader, true, null);
		} else {
			ret = ListItemAdapter.getItemView(position, convertView, parent, context, cursor, onScrollState, manager, thumbDownloader, null, null);
		}
		return ret;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		int res = getSectionForPosition(position);
		((ImageView)header.findViewById(R.id.list_header_background)).setImageResource(AdapterUtils.getPinnedHeaderBackground( res ));
		((ImageView)header.findViewById(R.id.list_header_label)).setImageResource(res);
		BuggyAndroidFixes.fixBackgroundRepeat(header);
		TextView result = ((TextView) header.findViewById((R.id.list_result_section)));
		result.setVisibility(View.GONE);
	}

	@Override
	public int getPositionForSection(int section) {
		int ret = 0;
		// The hotel section begins right after the first cursor's rows.
		if(section == R.drawable.bar_sleep) {
			ret = cursor == null ? 0 : cursor.getCount();
		} else if(this.section.containsKey(String.valueOf(section))){
			// Item sections return their recorded first position, or 0 if no row of that section
			// has been asked about yet.
			ret = Integer.valueOf(this.section.get(String.valueOf(section)));
		}
		return ret;
	}

	@Override
	public int getSectionForPosition(int position) {
		int ret = 0;
		// Every hotel position belongs to the bar_sleep section.
		if(cursor == null || position >= cursor.getCount()) {
			ret = R.drawable.bar_sleep;
		}else {
			cursor.moveToPosition(position);
			String area_id = cursor.getString(cursor.getColumnIndex("area_id"));
			ret = AdapterUtils.getAreaID(context, area_id);
			// Keeps the smallest position per section. For example, if rows of one area are asked
			// about at 8 and then at 3, the map ends with 3.
			if(!section.containsKey(String.valueOf(ret))){
				section.put(String.valueOf(ret), String.valueOf(position));
			} else if(Integer.valueOf(section.get(String.valueOf(ret))) > position){
				// un valore è minore dell'altro...
				section.put(String.valueOf(ret), String.valueOf(position));
			}
		}
		return ret;
	}

	@Override
	public Object[] getSections() {
		// Returns the same two-element array whatever sections the cursors hold.
		Object[] ret = {0,1};
		return ret;
	}
}
