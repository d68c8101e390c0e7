/*
 * Backs a single-section, pinned-header list of webcams read from a database cursor. Each row
 * shows a name, a subtitle and a 130x100 thumbnail whose URL is built from shared preferences. The
 * constructor installs a scroll listener that records the scroll state in onScrollState.
 * getAmazingView passes that state to the static getItemView, which shows a placeholder instead of
 * downloading while the list is flinging. When scrolling goes idle, the listener walks the visible
 * rows and starts the downloads that were skipped. getItem and getItemView both move the one
 * shared cursor, so its position holds only until the next such call.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.AmazingAdapter;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.ThumbnailDownloaderNoCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class ListWebcamsAdapter extends AmazingAdapter {
	private Context context;
	private Cursor cursor;
	/**
	 * Area ID derived from the section name. It is the only section, is returned for every
	 * position, and is also used as the header's label image resource.
	 */
	private int section;
	private DBManager manager;
	private String father;
	private ListView listView;
	private final ThumbnailDownloaderNoCache thumbDownloader;
	
	/** Stato scrolling lista */
	private int onScrollState = -1;
	
	/**
	 * Costruttore
	 * @param c il context
	 * @param cursor il cursor contenente i dati 
	 * @param section la sezione
	 */
	public ListWebcamsAdapter(Context c, Cursor cursor, String section, ListView list, String father) {
		this.context = c;
		this.cursor = cursor;
		this.section = AdapterUtils.getAreaID(context, section);
		this.listView = list;
		this.father = father;
		
		// If DBManager creation throws, the error is printed, manager stays null and construction
		// goes on.
		try {
			this.manager = DBManager.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		thumbDownloader = new ThumbnailDownloaderNoCache(context);
		thumbDownloader.setPlaceHolder(R.drawable.loading_image);
		// Replaces any scroll listener previously set on the list.
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {	
				// Fling and touch-scroll only record the state; only the idle branch does any
				// work.
				if(scrollState == OnScrollListener.SCROLL_STATE_FLING){
					onScrollState = OnScrollListener.SCROLL_STATE_FLING;
				}
				else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					onScrollState = OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
				}
				else{
					onScrollState = OnScrollListener.SCROLL_STATE_IDLE;
					// Load the thumbnails of the rows now visible once scrolling stops
					for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
					    // Child views are indexed from the first visible position, so list
					    // position i maps to child i minus first; for example, first visible 12
					    // and i 14 gives child 2.
					    View v = view.getChildAt(i - view.getFirstVisiblePosition());
					    ItemWrapper wrapper = (ItemWrapper)v.getTag();
					    // getItem moves the shared cursor to row i and returns it, so the columns
					    // read next belong to that row.
					    Cursor cursor = (Cursor)getItem(i);
					    SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
					    String img_ref = cursor.getString(cursor.getColumnIndex("th"));
						if(img_ref != null && !img_ref.equals("")){
							// Same URL rule as getItemView: the "image_base_url" preference, then
							// "webcams/130x100/", then the th column, so th "x.jpg" ends in
							// "webcams/130x100/x.jpg". Rows with an empty th get no download here.
							String url = settings.getString("image_base_url", "") + "webcams/130x100/" + img_ref;
							thumbDownloader.download(url, wrapper.getItemImage());
						}
					  }
				}
			}
			
		});
	}

	/**
	 * Only swaps the reference: no change notification is sent here, and the old cursor is not
	 * closed.
	 */
	public void setCursor(Cursor newCursor) {
		this.cursor = newCursor;
	}

	public int getCount() {
		// A null cursor yields an empty list.
		return (cursor == null) ? 0 : cursor.getCount();
	}

	public Object getItem(int position) {
		// Returns the cursor itself rather than a copy of the row, so a later move changes what an
		// earlier caller holds.
		cursor.moveToPosition(position);
		return cursor;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void onNextPageRequested(int page) {

	}

	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

		// Rows without a header hide it entirely; header rows fill it from the single section ID.
		if (!displaySectionHeader) {
			view.findViewById(R.id.listitem_header).setVisibility(View.GONE);
		} else {
			View header = view.findViewById(R.id.listitem_header);
			
			int section = getSectionForPosition(position);

			((ImageView) header.findViewById(R.id.list_header_background)).setImageResource(AdapterUtils.getPinnedHeaderBackground(section));
			((ImageView) header.findViewById(R.id.list_header_label)).setImageResource(section);
			// An empty father hides the result-section text; any other value is shown there.
			if(father.equals("")){
				((TextView) header.findViewById(R.id.list_result_section)).setVisibility(View.GONE);
			}else{
				((TextView) header.findViewById(R.id.list_result_section)).setText(father);	
			}	
			

			BuggyAndroidFixes.fixBackgroundRepeat(header);
			header.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		// Passes the current scroll state so that rows bound during a fling skip downloads.
		return getItemView(position, convertView, parent, context, cursor, onScrollState, manager, thumbDownloader);
	}
	
	/**
	 * Takes all of its state as arguments, so it does not depend on an adapter instance.
	 */
	public static View getItemView(int position, View convertView, ViewGroup parent, Context context, Cursor cursor, int onScrollState, DBManager manager, final ThumbnailDownloaderNoCache thumbDownloader){
		ItemWrapper wrapper = null;
		View row = convertView;
		// A recycled row tagged with a hotel wrapper has the wrong tag type, so a fresh row is
		// inflated instead of casting that tag.
		if (row == null || (row.getTag() instanceof ListHotelAdapter.HotelItemWrapper)) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			row = inflater.inflate(R.layout.listitemslistrow, null);
			wrapper = new ItemWrapper(row);
			row.setTag(wrapper);
		} else
			wrapper = (ItemWrapper) row.getTag();
		cursor.moveToPosition(position);
		// A null name or subtitle leaves the view's previous text, which on a recycled row is the
		// earlier row's text.
		if(cursor.getString(cursor.getColumnIndex("name")) != null)
			wrapper.getItemTitle().setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("name"))));
		if(cursor.getString(cursor.getColumnIndex("sub")) != null)
			wrapper.getItemDescription().setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("sub"))));
		
		try {
			// While flinging, only the placeholder is set; the scroll listener loads the real
			// image once scrolling stops.
			if(onScrollState == OnScrollListener.SCROLL_STATE_FLING){
				wrapper.getItemImage().setImageResource(R.drawable.loading_image);
			}else{
				SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
				String img_ref = cursor.getString(cursor.getColumnIndex("th"));
				// A missing or empty th shows the placeholder.
				if(img_ref != null && !img_ref.equals("")){
					String url = settings.getString("image_base_url", "") + "webcams/130x100/" + img_ref;
					Log.i("Webcam Url",url);
					thumbDownloader.download(url, wrapper.getItemImage());
				}else
					wrapper.getItemImage().setImageResource(R.drawable.loading_image);
			}		
		} catch (Exception e) {
			// Any exception while loading is printed, and the row is still finished below.
			e.printStackTrace();
		}				
		// The shared row layout carries starred, distance, note and event views that webcam rows
		// never show.
		wrapper.getItemStarred().setVisibility(View.GONE);
		wrapper.getItemDistance().setVisibility(View.GONE);
		wrapper.getMyNote().setVisibility(View.GONE);
		wrapper.getEvent().setVisibility(View.GONE);
		return row;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		// The pinned header always shows the single section, whatever the position.
		header.setBackgroundResource(AdapterUtils.getPinnedHeaderBackground(section));
		((ImageView) header.findViewById(R.id.list_header_label)).setImageResource(section);

		BuggyAndroidFixes.fixBackgroundRepeat(header);
	}

	@Override
	public int getPositionForSection(int section) {
		// The section index is always 0 and getSections returns null, matching the one-section
		// list.
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return section;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	/**
	 * Holds a row's base view and caches each child view after its first lookup.
	 */
	protected static class ItemWrapper {
		private View base;
		private ImageView img;
		private TextView title;
		private TextView description;
		private ImageView starred;
		private TextView distance;
		private ImageView myNote;
		private TextView event;

		public ItemWrapper(View base) {
			this.base = base;
		}

		public ImageView getItemImage() {
			if (img == null)
				img = (ImageView) base.findViewById(R.id.listitem_image);
			return img;
		}

		public TextView getItemTitle() {
			if (title == null)
				title = (TextView) base.findViewById(R.id.listitem_title);
			return title;
		}
		
		public ImageView getItemStarred() {
			if (starred == null)
				starred = (ImageView) base.findViewById(R.id.listitem_starred);
			return starred;
		}
		
		public TextView getItemDistance() {
			if (distance == null)
				distance = (TextView) base.findViewById(R.id.listitem_distance);
			return distance;
		}
		
		public TextView getItemDescription() {
			if (description == null)
				description = (TextView) base.findViewById(R.id.listitem_subtitle);
			return description;
		}
		
		public ImageView getMyNote() {
			if (myNote == null)
				myNote = (ImageView) base.findViewById(R.id.my_note);
			return myNote;
		}
		
		public TextView getEvent() {
			if (event == null)
				event = (TextView) base.findViewById(R.id.listitem_event_date);
			return event;
		}
	}
}
