/*
 * Shows database items as list rows with a title, location, distance, thumbnail, note marker,
 * event dates and season icons, under one header for a single area. The constructor resolves that
 * area from the title and installs a scroll listener, and that listener shares the onScrollState
 * field with getItemView. While the list is flinging, rows only call setImageIfExist. When
 * scrolling settles, the listener calls download for every visible row. getItemView is static and
 * takes its cursor, manager and downloader as arguments, so it also accepts rows whose tag is
 * ListHotelAdapter.HotelItemWrapper and coordinates that the caller supplies.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.AmazingAdapter;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.sybevia.android.it.R;

/**
 * Sectioned cursor adapter whose every position belongs to the one section computed in the
 * constructor.
 */
public class ListItemAdapter extends AmazingAdapter {

	/**
	 * Single shared cursor: getItem and getItemView move it, so a row must be read before the next
	 * move.
	 */
	private Cursor cursor;

	private Context context;

	/**
	 * Value from AdapterUtils.getAreaID, used both as the section index and as a drawable resource
	 * id for the header label.
	 */
	private int section;

	private ListView listView;

	private DBManager manager;

	private final ThumbnailDownloader thumbDownloader;
	
	/**
	 * Starts at -1, which matches none of the scroll states, so getItemView takes the download
	 * branch until the first fling.
	 */
	private int onScrollState = -1;
	
	/**
	 * An empty string hides the result-count line in the header; any other value is shown as its
	 * prefix.
	 */
	private String father;

	public ListItemAdapter(Context c, Cursor cursor, String title, ListView listView, String father) {
		this.context = c;
		this.cursor = cursor;
		this.section = AdapterUtils.getAreaID(context, title);
		this.listView = listView;
		this.father = father;

		try {
			manager = DBManager.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		thumbDownloader = new ThumbnailDownloader(context);

		thumbDownloader.setPlaceHolder(R.drawable.loading_image);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {

				// Only the state is recorded for fling and touch scroll; image work waits until
				// the list goes idle.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
				} else {
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
					// Children are indexed from the first visible position, so child index = i -
					// first; e.g. first 5, i 7 gives child 2.
					for (int i = view.getFirstVisiblePosition(); i <= view
							.getLastVisiblePosition(); i++) {
						final View v = view.getChildAt(i
								- view.getFirstVisiblePosition());
						final ItemWrapper wrapper = (ItemWrapper) v.getTag();
						// getItem moves the shared cursor to i, and guid and area_id are read from
						// that row before the next iteration moves it.
						Cursor cursor = (Cursor) getItem(i);
						SharedPreferences settings = ListItemAdapter.this.context
								.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
						String img_ref = manager
								.getThumbImageForItem(
										cursor.getString(cursor
												.getColumnIndex("guid")),
										cursor.getString(cursor
												.getColumnIndex("area_id")));
						// The URL is image_base_url from the app preferences + "items/iphone/" +
						// img_ref; e.g. base "B/" and ref "x.jpg" give "B/items/iphone/x.jpg".
						if (img_ref != null && !img_ref.equals("")) {
							final String url = settings.getString(
									"image_base_url", "")
									+ "items/iphone/" + img_ref;
							thumbDownloader.download(url, wrapper.getItemImage());
						}
					}
				}
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {
			}
		});
	}
	
	/**
	 * Only swaps the reference used by getCount, getItem and getItemView.
	 */
	public void setCursor(Cursor newCursor) {
		cursor = newCursor;
	}

	@Override
	public int getCount() {
		// A null cursor counts as an empty list.
		return (cursor == null) ? 0 : cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns the cursor itself after moving it, not a copy of the row.
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		cursor.moveToPosition(position);
		// The guid column is parsed as the numeric row id.
		String ret = cursor.getString(cursor.getColumnIndex("guid"));
		return Long.valueOf(ret);
	}

	@Override
	protected void onNextPageRequested(int page) {

	}

	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
		if (!displaySectionHeader) {

			// Rows that show no header hide the header view.
			view.findViewById(R.id.listitem_header).setVisibility(View.GONE);
		} else {
			View header = view.findViewById(R.id.listitem_header);
			// Always this.section, because getSectionForPosition ignores the position.
			final int section = getSectionForPosition(position);
			((ImageView) header.findViewById(R.id.list_header_background))
					.setImageResource(AdapterUtils
							.getPinnedHeaderBackground(section));
			((ImageView) header.findViewById(R.id.list_header_label))
					.setImageResource(section);

			// Shows "<father> - <count> <elementi>" in bold, with the last-update date in small
			// text below it; any exception here is only printed.
			if (this.father.equals("")) {
				((TextView) header.findViewById(R.id.list_result_section))
						.setVisibility(View.GONE);
			} else {
				try {
					String timeStamp = DBManager.getInstance(context)
							.getUpdateDate();
					timeStamp = context.getString(R.string.last_update, timeStamp);

					((TextView) header.findViewById(R.id.list_result_section))
							.setText(Html.fromHtml("<b>" + this.father + " - " + getCount() + " " + context.getText(R.string.elementi) + "</b><br /><small>"
									+ timeStamp + "</small>"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			BuggyAndroidFixes.fixBackgroundRepeat(header);
			header.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getAmazingView(final int position, final View convertView,
			final ViewGroup parent) {
		// Without coordinates, getItemView uses the two-argument distance lookup.
		return getItemView(position, convertView, parent, context, cursor, onScrollState, manager, thumbDownloader, null, null);
	}
	
	public static View getItemView(final int position, final View convertView,
			final ViewGroup parent, Context context, Cursor cursor, int onScrollState, DBManager manager, ThumbnailDownloader thumbDownloader, String lat, String lon) {
		View row = convertView;
		ItemWrapper wrapper = null;
		// A recycled row tagged HotelItemWrapper has a different layout, so it is inflated anew
		// instead of being cast to ItemWrapper.
		if (row == null || row.getTag() instanceof ListHotelAdapter.HotelItemWrapper) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(R.layout.listitemslistrow, null);
			wrapper = new ItemWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (ItemWrapper) row.getTag();
		}

		// All column reads below refer to this position.
		cursor.moveToPosition(position);

		if (cursor.getString(cursor.getColumnIndex("name")) != null)
			wrapper.getItemTitle().setText(
					Html.fromHtml(cursor.getString(cursor
							.getColumnIndex("name"))));

		// A nonzero mytrentino value shows the star marker.
		if (cursor.getInt(cursor.getColumnIndex("mytrentino")) == 0) {
			wrapper.getItemStarred().setVisibility(View.GONE);
		} else {
			wrapper.getItemStarred().setVisibility(View.VISIBLE);
		}

		String loc1 = cursor.getString(cursor.getColumnIndex("info_place"));
		String loc2 = cursor
				.getString(cursor.getColumnIndex("location_place"));
		String loc = "";
		// Two different non-empty places are joined, e.g. "A" and "B" give "A - B". Otherwise
		// info_place wins over location_place, so "A" and "a" give just "A", and an empty
		// info_place falls back to location_place.
		if (loc1 != null && loc2 != null && !loc1.equals("")
				&& !loc2.equals("") && !loc1.equalsIgnoreCase(loc2)) {
			loc = loc1 + " - " + loc2;
		} else {
			if (loc2 != null && !loc2.equals("")) {
				loc = loc2;
			}
			if (loc1 != null && !loc1.equals("")) {
				loc = loc1;
			}
		}
		wrapper.getItemDescription().setText(Html.fromHtml(loc));

		try {
			String dist = null;
			// The four-argument lookup runs unless both lat and lon are null, so a single null
			// coordinate still takes that branch.
			if (lat == null && lon == null) {
				dist = manager
					.getPositionOfItems(
							cursor.getString(cursor.getColumnIndex("guid")),
							cursor.getString(cursor
									.getColumnIndex("area_id")));
			} else {
				dist = manager.getPositionOfItems(cursor.getString(cursor.getColumnIndex("guid")),
						cursor.getString(cursor.getColumnIndex("area_id")),
						lat,
						lon);
			}
			if (dist != null) {
				wrapper.getItemDistance().setVisibility(View.VISIBLE);
				// The returned distance text is shown with " Km" appended; a null result hides the
				// view.
				wrapper.getItemDistance().setText(dist + " Km");
			} else {
				wrapper.getItemDistance().setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// During a fling only setImageIfExist is called; download is left to the scroll
			// listener once the list is idle. Rows without a thumbnail reference get the
			// loading_image placeholder in both branches.
			if (onScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
				String img_ref = manager
						.getThumbImageForItem(
								cursor.getString(cursor.getColumnIndex("guid")),
								cursor.getString(cursor
										.getColumnIndex("area_id")));
				if (img_ref != null && !img_ref.equals("")) {
					final String url = settings.getString("image_base_url", "")
							+ "items/iphone/" + img_ref;
					thumbDownloader.setImageIfExist(url,
							wrapper.getItemImage());
				} else
					wrapper.getItemImage().setImageResource(
							R.drawable.loading_image);
			} else {
				SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
				String img_ref = manager
						.getThumbImageForItem(
								cursor.getString(cursor.getColumnIndex("guid")),
								cursor.getString(cursor
										.getColumnIndex("area_id")));
				if (img_ref != null && !img_ref.equals("")) {
					final String url = settings.getString("image_base_url", "")
							+ "items/iphone/" + img_ref;
					thumbDownloader.download(url, wrapper.getItemImage());
				} else
					wrapper.getItemImage().setImageResource(
							R.drawable.loading_image);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A non-empty nota column shows the note icon.
			if (cursor.getString(cursor.getColumnIndex("nota")) != null
					&& !cursor.getString(cursor.getColumnIndex("nota")).equals(
							"")) {
				wrapper.getMyNote().setVisibility(View.VISIBLE);
			} else {
				wrapper.getMyNote().setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String eventdate = "";
		try {
			// Builds the date range: start "1/5" and end "3/5" give "1/5 - 3/5". An end equal to
			// the start, ignoring case, is dropped, and an end with no start shows alone.
			if (cursor.getString(cursor.getColumnIndex("event_startd_txt")) != null
					&& !cursor.getString(cursor.getColumnIndex("event_startd_txt")).equals("")) {
				eventdate = cursor.getString(cursor.getColumnIndex("event_startd_txt"));
			}

			if (cursor.getString(cursor.getColumnIndex("event_endd_txt")) != null
					&& !cursor.getString(cursor.getColumnIndex("event_endd_txt")).equals("")
					&& !eventdate.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("event_endd_txt")))) {
				if (eventdate.equals("")) {
					eventdate = cursor.getString(cursor.getColumnIndex("event_endd_txt"));
				} else {
					eventdate += " - " + cursor.getString(cursor.getColumnIndex("event_endd_txt"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		wrapper.getEvent().setText(eventdate);

		try {
			// Season views appear only when the cursor has a non-empty stages column; cursors
			// without that column hide all four views.
			if (cursor.getColumnIndex("stages") != -1 && cursor.getString(cursor.getColumnIndex("stages")) != null && !cursor.getString(cursor.getColumnIndex("stages")).equals("")) {
				String season = cursor.getString(cursor.getColumnIndex("season"));
				if (season == null) season = "";
				// An empty or null season shows both icons with the separator. "E" shows the
				// summer icon only and "I" the winter icon only. Any other value leaves the views
				// unchanged.
				if (!season.equals("")) {
					if (season.equals("E")) {
						wrapper.getSummer().setVisibility(View.VISIBLE);
						wrapper.getSeasonSeparator().setVisibility(View.GONE);
						wrapper.getWinter().setVisibility(View.GONE);
						wrapper.getSeasonDesc().setVisibility(View.VISIBLE);
						wrapper.getSeasonDesc().setText(R.string.season_estate);
					} else if (season.equals("I")) {
						wrapper.getSummer().setVisibility(View.GONE);
						wrapper.getSeasonSeparator().setVisibility(View.GONE);
						wrapper.getWinter().setVisibility(View.VISIBLE);
						wrapper.getSeasonDesc().setVisibility(View.VISIBLE);
						wrapper.getSeasonDesc().setText(R.string.season_inverno);
					}
				} else {
					wrapper.getSummer().setVisibility(View.VISIBLE);
					wrapper.getSeasonSeparator().setVisibility(View.VISIBLE);
					wrapper.getWinter().setVisibility(View.VISIBLE);
					wrapper.getSeasonDesc().setVisibility(View.VISIBLE);
					wrapper.getSeasonDesc().setText(R.string.season_entrambe);
				}
			} else {
				wrapper.getSummer().setVisibility(View.GONE);
				wrapper.getSeasonSeparator().setVisibility(View.GONE);
				wrapper.getWinter().setVisibility(View.GONE);
				wrapper.getSeasonDesc().setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		// Styles the pinned header from the single section, whatever the position or alpha.
		header.setBackgroundResource(AdapterUtils
				.getPinnedHeaderBackground(section));

		((ImageView) header.findViewById(R.id.list_header_label))
				.setImageResource(section);

		BuggyAndroidFixes.fixBackgroundRepeat(header);
	}

	@Override
	public int getPositionForSection(int section) {

		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return this.section;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Held in each row's tag; it looks up each child view on first use and caches it, so recycled
	 * rows skip repeated findViewById calls.
	 */
	protected static class ItemWrapper {
		private View base;

		private ImageView img;

		private TextView title;

		private ImageView starred;

		private TextView description;

		private ImageView myNote;
		
		private TextView distance;
		
		private TextView event;
		
		private TextView seasonDesc;
		
		private ImageView summer;
		
		private ImageView winter;
		
		private ImageView seasonSep;

		public ItemWrapper(View base) {
			this.base = base;
		}

		public ImageView getItemImage() {
			if (img == null) {
				img = (ImageView) base.findViewById(R.id.listitem_image);
			}
			return img;
		}

		public TextView getItemTitle() {
			if (title == null) {
				title = (TextView) base.findViewById(R.id.listitem_title);
			}
			return title;
		}

		public ImageView getItemStarred() {
			if (starred == null) {
				starred = (ImageView) base.findViewById(R.id.listitem_starred);
			}
			return starred;
		}

		public TextView getItemDistance() {
			if (distance == null) {
				distance = (TextView) base.findViewById(R.id.listitem_distance);
			}
			return distance;
		}

		public TextView getItemDescription() {
			if (description == null) {
				description = (TextView) base
						.findViewById(R.id.listitem_subtitle);
			}
			return description;
		}

		public ImageView getMyNote() {
			if (myNote == null) {
				myNote = (ImageView) base.findViewById(R.id.my_note);
			}
			return myNote;
		}
		
		public TextView getEvent() {
			if (event == null) {
				event = (TextView) base.findViewById(R.id.listitem_event_date);
			}
			return event;
		}

		public ImageView getSummer() {
			if (summer == null) {
				summer = (ImageView) base.findViewById(R.id.summer_icon);
			}
			return summer;
		}
		
		public ImageView getWinter() {
			if (winter == null) {
				winter = (ImageView) base.findViewById(R.id.winter_icon);
			}
			return winter;
		}
		
		public ImageView getSeasonSeparator() {
			if (seasonSep == null) {
				seasonSep = (ImageView) base.findViewById(R.id.summer_winter_sep);
			}
			return seasonSep;
		}
		
		public TextView getSeasonDesc() {
			if (seasonDesc == null) {
				seasonDesc = (TextView) base.findViewById(R.id.season_desc);
			}
			return seasonDesc;
		}
	}
}
