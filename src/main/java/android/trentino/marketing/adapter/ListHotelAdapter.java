/*
 * Shows hotel rows from a database cursor in a list with one pinned section header, building each
 * row through the static getHotelView so other adapters can reuse it. Each constructor stores the
 * cursor, turns the section name into an area id, gets the DBManager instance and a thumbnail
 * downloader, and installs a scroll listener on the list. The listener writes the scroll state
 * into onScrollState, which getHotelView reads: while the list is flinging a row only tries
 * setImageIfExist, and when scrolling goes idle the listener starts downloads for every visible
 * row. getItem and getItemId move the one shared cursor, so its columns must be read before the
 * next positional call.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.Html;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.AmazingAdapter;
import android.trentino.marketing.utils.ApproxDistances;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.SafeParsing;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.util.HashMap;

public class ListHotelAdapter extends AmazingAdapter {
	private int section;
	private Context context;
	private ListView listView;
	private Cursor cursor;
	/**
	 * Starts at -1, which matches no scroll constant, so until the first state change getHotelView
	 * takes the non-fling branch and starts thumbnail downloads.
	 */
	private int onScrollState = -1;
	private final ThumbnailDownloader thumbDownloader;
	/**
	 * Read only when prices is null; it then decides whether the a_partire_da_prezzo column is
	 * shown.
	 */
	private boolean showPrice = true;
	/**
	 * Maps a hotel guid to a price; when non-null it replaces the cursor's price column as the
	 * price source.
	 */
	private HashMap<String, Float> prices = null;

	private DBManager manager;
	/**
	 * Label for the header's result line; an empty value hides that line in bindSectionHeader.
	 */
	private String father = "";

	public ListHotelAdapter(final Context ctx, final Cursor cursor, final String section, final ListView list, final String father,
			final boolean showPrice) {
		super();
		this.context = ctx;
		this.cursor = cursor;
		// The area id is used directly as an image resource for the header label and is returned
		// by getSectionForPosition for every position.
		this.section = AdapterUtils.getAreaID(this.context, section);
		this.listView = list;
		this.father = father;
		this.showPrice = showPrice;
		// If getInstance throws, the exception is printed and construction still goes on with
		// manager left unset.
		try {
			this.manager = DBManager.getInstance(ctx);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		thumbDownloader = new ThumbnailDownloader(ctx);
		thumbDownloader.setPlaceHolder(R.drawable.loading_image);

		// Android keeps one scroll listener per list, so this replaces any listener set earlier on
		// the same ListView.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Scroll Fling
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
				} else {
					// Idle: load the thumbnails of the visible rows
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
					// getChildAt counts only on-screen children, so the index is the position
					// minus the first visible one: with positions 10 to 14 visible, children 0 to
					// 4 are read.
					for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
						final View v = view.getChildAt(i - view.getFirstVisiblePosition());
						final HotelItemWrapper wrapper = (HotelItemWrapper) v.getTag();
						// getItem moves the shared cursor to row i, so the guid read on the next
						// lines belongs to the same row as the wrapper.
						final Cursor cursor = (Cursor) getItem(i);
						final SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
						final String img_ref = manager.getThumbImageForHotel(cursor.getString(cursor.getColumnIndex("guid")));
						if ((img_ref != null) && !img_ref.equals("")) {
							// The address is the stored image_base_url, then hotels/iphone/, then
							// the image reference; with no stored base the string starts with
							// hotels/.
							final String url = settings.getString("image_base_url", "") + "hotels/iphone/" + img_ref;
							thumbDownloader.download(url, wrapper.getHotelImage());
						}
					}
				}
			}
		});

	}

	/**
	 * Same setup as the first constructor, plus the guid-to-price map, which switches rows to the
	 * map-based price display.
	 */
	public ListHotelAdapter(final Context ctx, final Cursor cursor, final String section, final ListView list, final String father,
			final boolean showPrice, final HashMap<String, Float> prices) {
		super();
		this.context = ctx;
		this.cursor = cursor;
		this.section = AdapterUtils.getAreaID(this.context, section);
		this.listView = list;
		this.father = father;
		this.showPrice = showPrice;
		this.prices = prices;
		try {
			this.manager = DBManager.getInstance(ctx);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		thumbDownloader = new ThumbnailDownloader(ctx);
		thumbDownloader.setPlaceHolder(R.drawable.loading_image);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Scroll Fling
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
				} else {
					// Idle: load the thumbnails of the visible rows
					onScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
					for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
						final View v = view.getChildAt(i - view.getFirstVisiblePosition());
						final HotelItemWrapper wrapper = (HotelItemWrapper) v.getTag();
						final Cursor cursor = (Cursor) getItem(i);
						final SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
						final String img_ref = manager.getThumbImageForHotel(cursor.getString(cursor.getColumnIndex("guid")));
						if ((img_ref != null) && !img_ref.equals("")) {
							final String url = settings.getString("image_base_url", "") + "hotels/iphone/" + img_ref;
							thumbDownloader.download(url, wrapper.getHotelImage());
						}
					}
				}
			}
		});

	}

	@Override
	public int getCount() {
		// A null cursor is reported as an empty list.
		if (cursor == null) {
			return 0;
		}
		return cursor.getCount();
	}

	@Override
	public Object getItem(final int position) {
		// Returns the cursor object itself, moved to the row, not a copy; a later move changes
		// what the caller sees.
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public long getItemId(final int position) {
		cursor.moveToPosition(position);
		final String ret = cursor.getString(cursor.getColumnIndex("guid"));
		// The guid column serves as the row id, so it must hold a number that Long.valueOf can
		// parse.
		return Long.valueOf(ret);
	}

	/**
	 * Empty, so no further pages are ever loaded.
	 */
	@Override
	protected void onNextPageRequested(final int page) {

	}

	@Override
	protected void bindSectionHeader(final View view, final int position, final boolean displaySectionHeader) {

		// Position 0 always shows the header; later rows show it only when the base adapter asks
		// for it.
		if (position > 0 && !displaySectionHeader) {
			view.findViewById(R.id.listitem_header).setVisibility(View.GONE);
		} else {
			final View header = view.findViewById(R.id.listitem_header);
			// The same area resource comes back for every position, because this adapter has a
			// single section.
			final int section = getSectionForPosition(position);
			((ImageView) header.findViewById(R.id.list_header_background)).setImageResource(AdapterUtils.getPinnedHeaderBackground(section));
			((ImageView) header.findViewById(R.id.list_header_label)).setImageResource(section);
			// With no father label the result-count line is hidden.
			if (father.equals("")) {
				((TextView) header.findViewById(R.id.list_result_section)).setVisibility(View.GONE);
			} else {
				String timeStamp;
				try {
					// The line shows father, the row count and the last update date; an exception
					// from DBManager or formatting is printed and the line keeps its earlier text.
					timeStamp = DBManager.getInstance(context).getUpdateDate();
					timeStamp = context.getString(R.string.last_update, timeStamp);
					((TextView) header.findViewById(R.id.list_result_section)).setText(Html.fromHtml("<b>" + father + " - " + getCount() + " "
							+ context.getText(R.string.elementi) + "</b><br /><small>" + timeStamp + "</small>"));
				} catch (final Exception e) {
					e.printStackTrace();
				}

			}
			BuggyAndroidFixes.fixBackgroundRepeat(header);
			header.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getAmazingView(final int position, final View convertView, final ViewGroup parent) {
		// Passes this adapter's cursor, scroll state, price settings and downloader to the shared
		// static builder.
		return getHotelView(position, convertView, parent, context, cursor, onScrollState, manager, thumbDownloader, showPrice, prices);
	}

	/**
	 * Takes all of its state as arguments so other adapters can call it. A recycled row is reused
	 * only when its tag is a HotelItemWrapper; a null row or one tagged with
	 * ListItemAdapter.ItemWrapper leads to a new listhotelitem layout.
	 */
	public static View getHotelView(final int position, final View convertView, final ViewGroup parent, final Context context,
			final Cursor cursor, final int onScrollState, final DBManager manager, final ThumbnailDownloader loader, final boolean showPrice,
			final HashMap<String, Float> prices) {
		View row = convertView;
		HotelItemWrapper wrapper = null;
		if (row == null || row.getTag() instanceof ListItemAdapter.ItemWrapper) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listhotelitem, null);
			wrapper = new HotelItemWrapper(row);
			row.setTag(wrapper);
		} else
			wrapper = (HotelItemWrapper) row.getTag();

		// Every column read below depends on the cursor being on this row first.
		cursor.moveToPosition(position);
		final SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);

		// Title and town are set only when the column is non-null; otherwise the view keeps
		// whatever text it held.
		if (cursor.getString(cursor.getColumnIndex("name")) != null) {
			wrapper.getHotelTitle().setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("name"))));
		}
		if (cursor.getString(cursor.getColumnIndex("address_town")) != null) {
			wrapper.getHotelDescription().setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("address_town"))));
		}
		// A mytrentino value of 0 hides the starred icon; any other value shows it.
		if (cursor.getInt(cursor.getColumnIndex("mytrentino")) == 0) {
			wrapper.getHotelStarred().setVisibility(View.GONE);
		} else
			wrapper.getHotelStarred().setVisibility(View.VISIBLE);

		// The reference point comes from the stored lat and lon; the "0.0" default counts as
		// missing in the check below.
		double start_latitude = Double.valueOf(settings.getString("lat", "0.0"));
		double start_longitude = Double.valueOf(settings.getString("lon", "0.0"));
		double latitude;
		// A null or unparseable latitude or longitude becomes 0, which hides the distance.
		try {
			latitude = Double.valueOf(cursor.getString(cursor.getColumnIndex("latitude")));
		} catch (final Exception e) {
			latitude = 0;
		}
		double longitude;
		try {
			longitude = Double.valueOf(cursor.getString(cursor.getColumnIndex("longitude")));
		} catch (final Exception e) {
			longitude = 0;
		}
		float[] results = new float[1];
		// Distance is shown only when all four coordinates are nonzero, so a point on the equator
		// or the prime meridian also hides it.
		if ((start_latitude != 0) && (start_longitude != 0) && (latitude != 0) && (longitude != 0)) {
			ApproxDistances.getDistance((float) start_latitude, (float) start_longitude, (float) latitude, (float) longitude, results);

			wrapper.getHotelDistance().setVisibility(View.VISIBLE);
			try {
				// The value is divided by 1000 and cut, not rounded, to two decimals: 12345.6
				// gives "12.3456", the dot is at index 2, 7 minus 2 is more than 3, so "12.34 Km"
				// is shown.
				String retvalue = String.valueOf(results[0] / 1000);
				if (retvalue.contains(".")) {
					final int indexofpoint = retvalue.indexOf(".");
					if ((retvalue.length() - indexofpoint) > 3) {
						retvalue = retvalue.substring(0, indexofpoint + 3);
					}
				}
				wrapper.getHotelDistance().setText(retvalue + " Km");
			} catch (final Exception e) {
				wrapper.getHotelDistance().setVisibility(View.GONE);
			}
		} else {
			wrapper.getHotelDistance().setVisibility(View.GONE);
		}
		// The rating appears only when it parses above 0, and the text uses the raw column string,
		// so "4.50" shows as "4.50 of 5".
		final Float valutation = SafeParsing.safeParseFloat(cursor.getString(cursor.getColumnIndex("rating_average")));
		if (valutation > 0) {
			wrapper.getHotelScore().setVisibility(View.VISIBLE);
			wrapper.getHotelScore().setText(
					context.getText(R.string.valutation).toString() + " " + cursor.getString(cursor.getColumnIndex("rating_average")) + " of 5");
		} else {
			wrapper.getHotelScore().setVisibility(View.GONE);
		}
		// A guid missing from the map counts as price 0. The price is cut to an int before the
		// check, so 89.9 shows as 89€ and 0.5 hides the price views.
		if (prices != null) {
			final Float boxedPrice = prices.get(cursor.getString(cursor.getColumnIndex("guid")));
			float price;
			if (boxedPrice != null) {
				price = boxedPrice.floatValue();
			} else {
				price = 0;
			}
			final int intPrice = (int) price;
			if (intPrice > 0) {
				wrapper.getHotelPriceDa().setVisibility(View.VISIBLE);
				wrapper.getHotelPriceDa().setText(R.string.da);
				wrapper.getHotelPricePrezzo().setVisibility(View.VISIBLE);
				wrapper.getTotaleSoggiorno().setVisibility(View.VISIBLE);
				wrapper.getHotelPricePrezzo().setText(Html.fromHtml("<font color=#1564b6>" + intPrice + "€</font>"));
			} else {
				wrapper.getTotaleSoggiorno().setVisibility(View.GONE);
				wrapper.getHotelPriceDa().setVisibility(View.GONE);
				wrapper.getHotelPricePrezzo().setVisibility(View.GONE);
			}
		} else {
			// Without a map the total-stay label is always hidden and the price comes from the
			// column, shown only when it is non-empty and showPrice is true.
			wrapper.getTotaleSoggiorno().setVisibility(View.GONE);
			final String price = cursor.getString(cursor.getColumnIndex("a_partire_da_prezzo"));
			if (price != null && !price.equals("") && showPrice) {
				wrapper.getHotelPriceDa().setVisibility(View.VISIBLE);
				wrapper.getHotelPriceDa().setText(R.string.da);
				wrapper.getHotelPricePrezzo().setVisibility(View.VISIBLE);
				String euro = cursor.getString(cursor.getColumnIndex("a_partire_da_prezzo"));
				// Everything from the last dot on is dropped, so "120.00" shows as "120€".
				if (euro.contains(".")) {
					euro = euro.substring(0, euro.lastIndexOf("."));
				}
				wrapper.getHotelPricePrezzo().setText(Html.fromHtml("<font color=#1564b6>" + euro + "€</font>"));
			} else {
				wrapper.getHotelPriceDa().setVisibility(View.GONE);
				wrapper.getHotelPricePrezzo().setVisibility(View.GONE);
			}
		}
		// Only the first character is read as the star count, so "3S" gives three stars; a
		// missing, empty or "0" value hides the stars.
		final String stars_value = cursor.getString(cursor.getColumnIndex("stars_value"));
		if (stars_value != null && (stars_value.length() > 0) && !stars_value.equals("0")) {
			final int stars = Integer.valueOf(stars_value.substring(0, 1));
			// Old stars are removed first so a recycled row does not pile up icons from earlier
			// bindings.
			wrapper.getHotelStars().removeAllViews();
			for (int i = 0; i < stars; i++) {
				final ImageView star = new ImageView(context);
				star.setImageResource(R.drawable.star_detail);
				star.setPadding(1, 0, 1, 0);
				wrapper.getHotelStars().addView(star);
			}
			wrapper.getHotelStars().setVisibility(View.VISIBLE);
		} else {
			wrapper.getHotelStars().setVisibility(View.GONE);
		}

		// While flinging, only setImageIfExist is called and no download starts; the idle handler
		// in the constructors later downloads the visible rows.
		if (onScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			final String img_ref = manager.getThumbImageForHotel(cursor.getString(cursor.getColumnIndex("guid")));
			if ((img_ref != null) && !img_ref.equals("")) {
				final String url = settings.getString("image_base_url", "") + "hotels/iphone/" + img_ref;
				loader.setImageIfExist(url, wrapper.getHotelImage());
			} else {
				wrapper.getHotelImage().setImageResource(R.drawable.loading_image);
			}
		} else {
			final String img_ref = manager.getThumbImageForHotel(cursor.getString(cursor.getColumnIndex("guid")));

			if ((img_ref != null) && !img_ref.equals("")) {
				final String url = settings.getString("image_base_url", "") + "hotels/iphone/" + img_ref;
				loader.download(url, wrapper.getHotelImage());
			} else {
				wrapper.getHotelImage().setImageResource(R.drawable.loading_image);
			}
		}

		// A non-empty nota shows the note icon; any exception while reading it is printed and the
		// icon keeps its last visibility.
		try {
			if ((cursor.getString(cursor.getColumnIndex("nota")) != null) && !cursor.getString(cursor.getColumnIndex("nota")).equals("")) {
				wrapper.getMyNote().setVisibility(View.VISIBLE);
			} else {
				wrapper.getMyNote().setVisibility(View.GONE);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return row;
	}

	@Override
	public void configurePinnedHeader(final View header, final int position, final int alpha) {
		// The pinned header always uses the adapter's single area id, whatever the position.
		header.setBackgroundResource(AdapterUtils.getPinnedHeaderBackground(this.section));
		((ImageView) header.findViewById(R.id.list_header_label)).setImageResource(this.section);
		BuggyAndroidFixes.fixBackgroundRepeat(header);
	}

	@Override
	public int getPositionForSection(final int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(final int position) {
		return section;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * View holder kept as the row's tag; each getter finds its child view on the first call and
	 * returns the cached view after that.
	 */
	protected static class HotelItemWrapper {
		private View base;
		private TextView title, description, score, price, totaleSoggiorno, da, distance;
		private ImageView starred, myNote;
		private ImageView img;
		private ViewGroup starsLayout;

		public HotelItemWrapper(final View base) {
			this.base = base;
		}

		public ImageView getHotelImage() {
			if (img == null) {
				img = (ImageView) base.findViewById(R.id.listhotel_image);
			}
			return (img);
		}

		public TextView getHotelTitle() {
			if (title == null) {
				title = (TextView) base.findViewById(R.id.listhotel_title);
			}
			return title;
		}

		public ImageView getHotelStarred() {
			if (starred == null) {
				starred = (ImageView) base.findViewById(R.id.listhotel_starred);
			}
			return starred;
		}

		public TextView getHotelDistance() {
			if (distance == null) {
				distance = (TextView) base.findViewById(R.id.listhotel_distance);
			}
			return distance;
		}

		public TextView getHotelDescription() {
			if (description == null) {
				description = (TextView) base.findViewById(R.id.listhotel_subtitle_2);
			}
			return description;
		}

		public TextView getHotelScore() {
			if (score == null) {
				score = (TextView) base.findViewById(R.id.listhotel_valutation);
			}
			return score;
		}

		public TextView getHotelPriceDa() {
			if (da == null) {
				da = (TextView) base.findViewById(R.id.listhotel_price_da);
			}
			return da;
		}

		public TextView getHotelPricePrezzo() {
			if (price == null) {
				price = (TextView) base.findViewById(R.id.listhotel_price_prezzo);
			}
			return price;
		}

		public ViewGroup getHotelStars() {
			if (starsLayout == null) {
				starsLayout = (ViewGroup) base.findViewById(R.id.listhotel_stars);
			}
			return starsLayout;
		}

		public ImageView getMyNote() {
			if (myNote == null) {
				myNote = (ImageView) base.findViewById(R.id.my_note);
			}
			return myNote;
		}

		public TextView getTotaleSoggiorno() {
			if (totaleSoggiorno == null) {
				totaleSoggiorno = (TextView) base.findViewById(R.id.listhotel_totale_soggiorno);
			}
			return totaleSoggiorno;
		}

	}

}
