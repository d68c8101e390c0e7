/*
 * Builds the list screen of a section and sends the user on from its rows. getMode fixes the mode
 * once per view from the constructor arguments or the restored bundle. setAdapter then queries
 * DBManager for that mode, wraps the cursor or cursors in the matching adapter, and updates the
 * empty label and the map and order buttons; the order panel calls it again with a new order. A
 * tap goes through onRowClick to a child list, a gallery, a webcam image, an itinerary download,
 * an extra row or a detail fragment, each pushed onto TrentinoFragmentActivity's stack. context is
 * set only in onCreateView, so setAdapter does nothing before the view exists.
 */
package android.trentino.marketing.home.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.activity.TrentinoMobileApplication;
import android.trentino.marketing.adapter.ListCategoryAdapter;
import android.trentino.marketing.adapter.ListDoubleCursorAdapter;
import android.trentino.marketing.adapter.ListHotelAdapter;
import android.trentino.marketing.adapter.ListItemAdapter;
import android.trentino.marketing.adapter.ListWebcamsAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.objects.SearchResultGroup;
import android.trentino.marketing.objects.SearchResultMeal;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The list screen of every section. Depending on its arguments it shows:
 * <ul>
 * <li>a category level of the menu (ListCategoryAdapter);</li>
 * <li>a leaf of items (ListItemAdapter), of hotels (ListHotelAdapter) or of webcams
 * (ListWebcamsAdapter);</li>
 * <li>My Trentino, around me and the text search, items and hotels together
 * (ListDoubleCursorAdapter);</li>
 * <li>the hotels found by search and book, with the search prices.</li>
 * </ul>
 * Rows open the next level or the detail. The order panel and the map of TrentinoFragmentActivity
 * work on the layouts and cursors this fragment hands over.
 */
public class TrentinoListFragment extends Fragment implements TrentinoSortableFragment {

	/**
	 * Pseudo area ids that select the combined item-and-hotel list. getMode tests them after the
	 * search and book and webcam-id checks but before flatList.
	 */
	public static final String SECTION_MY_TRENTINO = "mytrentino";
	public static final String SECTION_AROUND_ME = "aroundme";
	public static final String SECTION_SEARCH = "search";

	/**
	 * Values of the menu "type" column for the categories of the media section. Any other type is a
	 * webcam category, whose children are the webcams.
	 */
	public static final String MEDIA_TYPE_IMAGES = "1";
	public static final String MEDIA_TYPE_VIDEOS = "2";

	/** Order used until the user picks one: A-Z. */
	public static final int DEFAULT_ORDER = 1;

	/**
	 * Modes returned by getMode. Each picks a query and an adapter in setAdapter and decides which
	 * buttons show; the values only need to be distinct.
	 */
	private static final int MODE_CATEGORIES = 0;
	private static final int MODE_ITEMS = 1;
	private static final int MODE_HOTELS = 2;
	private static final int MODE_WEBCAMS = 3;
	private static final int MODE_SEARCH_AND_BOOK = 4;
	private static final int MODE_DOUBLE = 5;

	/**
	 * Empty-string defaults let equals and equalsIgnoreCase run without a null check; onCreateView
	 * resets them to "" if a restore brings back null.
	 */
	private String fatherGuid = "";
	private String areaId = "";
	private boolean flatList = false;
	private String sectionImage = "";
	private String fatherName = "";
	/** Webcam ids, or hotel guids of the search and book results. */
	private String[] guids = null;

	/**
	 * Set only by the search and book constructor. It makes getMode return MODE_SEARCH_AND_BOOK
	 * even though guids is also set.
	 */
	private boolean searchAndBook = false;
	/**
	 * Search results per hotel: id is matched against a hotel guid, pr gives the price shown in
	 * the list, and r holds the rooms passed to the detail.
	 */
	private SearchResultGroup[] groups = null;
	private String bottomLabel = null;
	/**
	 * These stay -1 unless the search and book constructor sets them; they are only read when a
	 * hotel detail is opened in that mode.
	 */
	private int adults = -1;
	private int children = -1;
	/**
	 * Stored in the bundle as epoch milliseconds, with -1 standing for null.
	 */
	private Date checkIn = null;
	private Date checkOut = null;
	private String childrenAges = null;
	private String meal = null;

	/** Words of the text search (section "search"). */
	private String words = "";

	/**
	 * An order code of OrderByAdapter. It is kept between setAdapter calls and saved, so a
	 * recreated view reopens in the same order.
	 */
	private int sortType = DEFAULT_ORDER;
	/**
	 * True when the listed leaf has stages. It is set in onCreateView for MODE_ITEMS only and
	 * picks the itinerary analytics events.
	 */
	private boolean itinerari = false;
	private int mode = MODE_CATEGORIES;

	private Context context;
	private ListView list;
	private TextView empty;
	private View buttons;
	private BaseAdapter adapter;
	/**
	 * The cursors behind the current adapter, replaced on each setAdapter. cursor2 is used only by
	 * MODE_DOUBLE and is null otherwise. onCategoryClick reads cursor by position, and saveCursors
	 * hands both cursors to the map.
	 */
	private Cursor cursor;
	private Cursor cursor2;

	/**
	 * The framework calls this on recreation; all state then comes from the saved bundle.
	 */
	public TrentinoListFragment() {}

	/**
	 * A level of a section's menu (fatherGuid "0" is the root), or the lists of My Trentino, around
	 * me and the search, whose areaId is "mytrentino", "aroundme" or "search". flatList true means
	 * the father is a leaf, so its items, hotels or webcams are listed.
	 */
	public TrentinoListFragment(Context context, String fatherGuid, String areaId, boolean flatList,
			String sectionImage, String fatherName) {
		// The context argument is not stored; the field is taken from the activity in
		// onCreateView.
		this.fatherGuid = fatherGuid;
		this.areaId = areaId;
		this.flatList = flatList;
		this.sectionImage = sectionImage;
		this.fatherName = fatherName;
	}

	/**
	 * The webcams with the given ids.
	 */
	public TrentinoListFragment(Context context, String[] camGuids, String areaId, boolean flatList,
			String sectionImage, String fatherName) {
		// A non-null guids makes getMode return MODE_WEBCAMS, whatever areaId or flatList say.
		this.guids = camGuids;
		this.areaId = areaId;
		this.flatList = flatList;
		this.sectionImage = sectionImage;
		this.fatherName = fatherName;
	}

	/**
	 * The hotels found by search and book. hotelGuids is {"-1"} when nothing was found. The stay
	 * (people, dates, ages as "8,12", meal) is passed on to the detail of a hotel.
	 */
	public TrentinoListFragment(Context context, String[] hotelGuids, SearchResultGroup[] groups,
			String areaId, boolean flatList, String sectionImage, String bottomLabel, int adults,
			int children, Date checkIn, Date checkOut, String childrenAges, String meal) {
		// guids and groups are matched by id: groups supplies the price of each guid in the list
		// and the rooms in the detail.
		this.guids = hotelGuids;
		this.groups = groups;
		this.areaId = areaId;
		this.flatList = flatList;
		this.sectionImage = sectionImage;
		this.bottomLabel = bottomLabel;
		this.adults = adults;
		this.children = children;
		this.checkIn = checkIn;
		this.checkOut = checkOut;
		this.childrenAges = childrenAges;
		this.meal = meal;
		this.searchAndBook = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// This must come first, because getMode and getPref read the preferences through it.
		context = getActivity();

		// A bundle overrides every constructor value. Keys that were never put read back as null,
		// 0 or false.
		if (savedInstanceState != null) {
			fatherGuid = savedInstanceState.getString("fatherGuid");
			areaId = savedInstanceState.getString("areaId");
			flatList = savedInstanceState.getBoolean("flatList");
			sectionImage = savedInstanceState.getString("sectionImage");
			fatherName = savedInstanceState.getString("fatherName");
			guids = savedInstanceState.getStringArray("guids");
			searchAndBook = savedInstanceState.getBoolean("searchAndBook");
			String g = savedInstanceState.getString("groups");
			// groups is saved as a Gson JSON string and parsed back into an array here.
			groups = g == null ? null : new Gson().fromJson(g, SearchResultGroup[].class);
			bottomLabel = savedInstanceState.getString("bottomLabel");
			adults = savedInstanceState.getInt("adults");
			children = savedInstanceState.getInt("children");
			// -1 marks a null date, as onSaveInstanceState writes it.
			long in = savedInstanceState.getLong("checkIn", -1);
			long out = savedInstanceState.getLong("checkOut", -1);
			checkIn = in == -1 ? null : new Date(in);
			checkOut = out == -1 ? null : new Date(out);
			childrenAges = savedInstanceState.getString("childrenAges");
			meal = savedInstanceState.getString("meal");
			words = savedInstanceState.getString("words");
			sortType = savedInstanceState.getInt("sortType");
		}
		// Normalized to "" so that the later equals calls and the banner path never meet null.
		if (fatherGuid == null) fatherGuid = "";
		if (areaId == null) areaId = "";
		if (sectionImage == null) sectionImage = "";
		if (fatherName == null) fatherName = "";
		if (words == null) words = "";

		// The mode is computed before any view setup, because the banner, the order button and the
		// adapter all branch on it.
		mode = getMode();

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.trentino_list_fragment, container, false);
		ViewGroup animation = (ViewGroup) root.findViewById(R.id.list_animation);
		// The order panel slides animation away and puts itself into root.
		((TrentinoFragmentActivity) getActivity()).setlayout(animation, root);

		// The color bar is hidden unless the show_color_bar string resource is exactly "YES".
		if (!getText(R.string.show_color_bar).equals("YES")) {
			root.findViewById(R.id.list_color_bar).setVisibility(View.GONE);
		}

		list = (ListView) root.findViewById(R.id.list_listview);
		empty = (TextView) root.findViewById(R.id.list_empty);
		buttons = root.findViewById(R.id.list_buttons);

		// Section banner, on the category levels only.
		ImageView banner = (ImageView) root.findViewById(R.id.list_section_image);
		// The image goes to a placeholder first, then the download. Example: an image named
		// "x.png" with image_base_url "b/" loads "b/app/iphone/x.png".
		if (mode == MODE_CATEGORIES && !sectionImage.equals("")) {
			banner.setVisibility(View.VISIBLE);
			SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
			ThumbnailDownloader downloader = new ThumbnailDownloader(context);
			downloader.setPlaceHolder(R.drawable.loading_image);
			downloader.download(settings.getString("image_base_url", "") + "app/iphone/" + sectionImage, banner);
		} else {
			banner.setVisibility(View.GONE);
		}

		// Order button: its tag is what OrderByAdapter lists the orders for. The search and book
		// prices are not in the database, so those results are not sorted by price.
		View order = root.findViewById(R.id.list_order_button);
		order.setTag(mode == MODE_SEARCH_AND_BOOK ? "hotelNoPrice" : areaId);
		// Only sortable lists show the button. Categories, webcams and the combined lists hide it.
		if (mode != MODE_ITEMS && mode != MODE_HOTELS && mode != MODE_SEARCH_AND_BOOK) {
			order.setVisibility(View.GONE);
		}

		TextView bottom = (TextView) root.findViewById(R.id.list_bottom_label);
		// bottomLabel is HTML and shows only on search and book results, and only when it is not
		// empty.
		if (mode == MODE_SEARCH_AND_BOOK && bottomLabel != null && !bottomLabel.equals("")) {
			bottom.setVisibility(View.VISIBLE);
			bottom.setText(Html.fromHtml(bottomLabel));
		} else {
			bottom.setVisibility(View.GONE);
		}

		// The search box appears only in the search section, and initSearchBox fills it with the
		// restored words.
		if (SECTION_SEARCH.equals(areaId)) {
			initSearchBox(root);
		} else {
			root.findViewById(R.id.list_search_box).setVisibility(View.GONE);
		}

		// A database failure here only leaves itinerari false; the list still loads.
		try {
			if (mode == MODE_ITEMS) {
				itinerari = DBManager.getInstance(context).hasStages(fatherGuid, areaId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// onRowClick reads the adapter current at click time, so a re-sort needs no new listener.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(position, id);
			}
		});

		// The first query logs no order event; only the public setAdapter(int) called by the order
		// panel does.
		setAdapter(sortType, false);

		return root;
	}

	/**
	 * Saves every constructor field plus words and sortType under the keys onCreateView reads.
	 * mode and itinerari are not saved; they are derived again.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putString("fatherGuid", fatherGuid);
		icicle.putString("areaId", areaId);
		icicle.putBoolean("flatList", flatList);
		icicle.putString("sectionImage", sectionImage);
		icicle.putString("fatherName", fatherName);
		icicle.putStringArray("guids", guids);
		icicle.putBoolean("searchAndBook", searchAndBook);
		// groups is put only when present, so a missing key reads back as null.
		if (groups != null)
			icicle.putString("groups", new Gson().toJson(groups));
		icicle.putString("bottomLabel", bottomLabel);
		icicle.putInt("adults", adults);
		icicle.putInt("children", children);
		icicle.putLong("checkIn", checkIn == null ? -1 : checkIn.getTime());
		icicle.putLong("checkOut", checkOut == null ? -1 : checkOut.getTime());
		icicle.putString("childrenAges", childrenAges);
		icicle.putString("meal", meal);
		icicle.putString("words", words);
		icicle.putInt("sortType", sortType);
	}

	/**
	 * The order of the checks matters. Search and book also sets guids, so it is tested first, and
	 * guids means webcams before any area test. Example: areaId "search" with flatList false gives
	 * MODE_DOUBLE, not MODE_CATEGORIES. For a leaf, an area equal (ignoring case) to the doveStare
	 * preference lists hotels, the galleryMedia area lists the webcams of the father, and anything
	 * else lists items.
	 */
	private int getMode() {
		if (searchAndBook)
			return MODE_SEARCH_AND_BOOK;
		if (guids != null)
			return MODE_WEBCAMS;
		if (SECTION_MY_TRENTINO.equals(areaId) || SECTION_AROUND_ME.equals(areaId) || SECTION_SEARCH.equals(areaId))
			return MODE_DOUBLE;
		if (!flatList)
			return MODE_CATEGORIES;
		if (areaId.equalsIgnoreCase(getPref("doveStare")))
			return MODE_HOTELS;
		if (areaId.equalsIgnoreCase(getPref("galleryMedia")))
			return MODE_WEBCAMS;
		return MODE_ITEMS;
	}

	/**
	 * Returns a string from the app preferences, or "" when the key is absent. The section area
	 * ids that the code compares against areaId are read from here.
	 */
	private String getPref(String key) {
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		return settings.getString(key, "");
	}

	/**
	 * Re-queries the list in the given order (a code of OrderByAdapter) and logs the choice. Called
	 * by TrentinoFragmentActivity when the order panel closes.
	 */
	public void setAdapter(int order) {
		setAdapter(order, true);
	}

	/**
	 * The order is stored before the null check, so an order set before the view exists is used by
	 * the first query. The method then builds the cursors and adapter for the mode and sets the
	 * empty label and the buttons from the row count.
	 */
	private void setAdapter(int order, boolean log) {
		sortType = order;
		if (list == null || context == null)
			return;
		if (log)
			logOrder(order);

		DBManager manager;
		try {
			manager = DBManager.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Reset before the switch, so a query that is skipped, as in a search with no words,
		// leaves null cursors rather than those of the previous query.
		cursor = null;
		cursor2 = null;
		adapter = null;
		// The default empty text; search and book, My Trentino and the search section replace it.
		int emptyText = R.string.info_non_disponibile;

		switch (mode) {
		case MODE_CATEGORIES:
			// Categories and webcams ignore the order argument; only items, hotels and search and
			// book pass it to the query.
			cursor = manager.getMenuList(fatherGuid, areaId);
			adapter = new ListCategoryAdapter(context, cursor, areaId, fatherName);
			break;
		case MODE_ITEMS:
			cursor = manager.getItemsList(fatherGuid, areaId, order);
			adapter = new ListItemAdapter(context, cursor, areaId, list, fatherName);
			break;
		case MODE_HOTELS:
			cursor = manager.getHotelsList(fatherGuid, areaId, order);
			adapter = new ListHotelAdapter(context, cursor, areaId, list, fatherName, true);
			break;
		case MODE_WEBCAMS:
			// Webcams come from the explicit ids when given, otherwise from the children of
			// fatherGuid.
			if (guids != null)
				cursor = manager.getWebcamsByIds(guids);
			else
				cursor = manager.getWebcamsList(fatherGuid, areaId);
			adapter = new ListWebcamsAdapter(context, cursor, areaId, list, fatherName);
			break;
		case MODE_SEARCH_AND_BOOK:
			cursor = manager.getHotelsByGuids(guids, order);
			// Price per hotel guid, built from groups and handed to the adapter. With groups null
			// the map stays empty.
			HashMap<String, Float> prices = new HashMap<String, Float>();
			if (groups != null) {
				for (SearchResultGroup g : groups)
					prices.put(g.id, g.pr);
			}
			adapter = new ListHotelAdapter(context, cursor, areaId, list, fatherName, true, prices);
			emptyText = R.string.list_no_results;
			break;
		case MODE_DOUBLE:
			if (SECTION_MY_TRENTINO.equals(areaId)) {
				cursor = manager.getMyTrentinoItems();
				cursor2 = manager.getMyTrentinoHotels();
				emptyText = R.string.no_item_my_trentino;
			} else if (SECTION_AROUND_ME.equals(areaId)) {
				cursor = manager.getItemsByDistance();
				cursor2 = manager.getHotelsByDistance();
			} else {
				// With no words yet, neither query runs and the adapter gets two null cursors.
				if (!words.equals("")) {
					cursor = manager.searchItems(words);
					cursor2 = manager.searchHotels(words);
				}
				emptyText = R.string.list_no_results;
			}
			adapter = new ListDoubleCursorAdapter(context, cursor, cursor2, list);
			break;
		}

		list.setAdapter(adapter);

		// A null adapter counts as 0 rows.
		int count = adapter == null ? 0 : adapter.getCount();
		// A search that has not run yet shows no empty label. Example: section "search" with words
		// "" and 0 rows hides the label; after a search with 0 rows it shows list_no_results.
		boolean nothingYet = mode == MODE_DOUBLE && SECTION_SEARCH.equals(areaId) && words.equals("");
		if (count == 0 && !nothingYet) {
			empty.setText(emptyText);
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}

		// The map needs rows of items or hotels.
		boolean hasMap = (mode == MODE_ITEMS || mode == MODE_HOTELS || mode == MODE_SEARCH_AND_BOOK || mode == MODE_DOUBLE)
				&& count > 0;
		// Example: an item list with 3 rows shows the map button; a category or webcam list never
		// does, and neither does any list with 0 rows.
		buttons.findViewById(R.id.list_map_button).setVisibility(hasMap ? View.VISIBLE : View.GONE);
		// Reads the order button's visibility as onCreateView set it. The button bar is hidden
		// only when both the map and order buttons are hidden.
		boolean hasOrder = buttons.findViewById(R.id.list_order_button).getVisibility() == View.VISIBLE;
		buttons.setVisibility(hasMap || hasOrder ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hands the cursors to the map, which reads them through the application.
	 */
	public void saveCursors() {
		// Clearing first keeps the map from seeing the cursors of an earlier list. Categories and
		// webcams then share nothing.
		TrentinoMobileApplication application = TrentinoMobileApplication.getInstance();
		application.removeAllSharedCursors();
		if (mode == MODE_CATEGORIES || mode == MODE_WEBCAMS)
			return;
		// cursor2 is null outside MODE_DOUBLE and is passed as it is.
		application.addSharedCursor(cursor);
		application.addSharedCursor(cursor2);
	}

	/**
	 * The area id, or "mytrentino", "aroundme", "search".
	 */
	public String getSection() {
		return areaId;
	}

	public String getFatherName() {
		return fatherName;
	}

	public boolean isSearchAndBook() {
		return searchAndBook;
	}

	@Override
	public boolean isItinerari() {
		return itinerari;
	}

	@Override
	public int getSortType() {
		return sortType;
	}

	@Override
	public void setSortType(int sortType) {
		// Only stores the order; no query runs until setAdapter is called.
		this.sortType = sortType;
	}

	/**
	 * The cast requires the host to be a TrentinoFragmentActivity, otherwise it throws.
	 */
	private void pushStack(Fragment f) {
		((TrentinoFragmentActivity) getActivity()).pushStack(f);
	}

	/**
	 * Categories go to onCategoryClick, webcams open the image at the row's url, and every other
	 * mode opens the detail of the row's guid. Any exception is printed and the tap is ignored.
	 */
	private void onRowClick(int position, long id) {
		if (adapter == null)
			return;
		try {
			if (mode == MODE_CATEGORIES) {
				onCategoryClick(position, id);
			} else if (mode == MODE_WEBCAMS) {
				// The cast expects the adapter's getItem to return a Cursor positioned at the
				// tapped row.
				Cursor c = (Cursor) adapter.getItem(position);
				String url = c.getString(c.getColumnIndex("url"));
				Map<String, String> params = new HashMap<String, String>();
				params.put(TrentinoAndroidFlurry.PARAM_WEBCAM_ID, c.getString(c.getColumnIndex("id")));
				TrentinoAndroidFlurry.logEventWithParameter(context, TrentinoAndroidFlurry.EVENT_WEBCAM_ITEM, params);
				pushStack(new TrentinoWebcamImageFragment(url));
			} else {
				Cursor c = (Cursor) adapter.getItem(position);
				String guid = c.getString(c.getColumnIndex("guid"));
				String rowArea = areaId;
				// The combined lists mix areas, so the row's own area_id column is used. A row
				// without that column, or with null in it, counts as a hotel of the doveStare
				// area.
				if (mode == MODE_DOUBLE) {
					int index = c.getColumnIndex("area_id");
					rowArea = (index >= 0 && c.getString(index) != null) ? c.getString(index) : getPref("doveStare");
				}
				openDetail(guid, rowArea);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Search and book hotels get the stay and the prices from their matching group; other rows
	 * open a plain detail. The detail is pushed first, then the event is logged.
	 */
	private void openDetail(String guid, String rowArea) {
		TrentinoDetailFragment detail;
		if (mode == MODE_SEARCH_AND_BOOK) {
			// A linear search for the group whose id equals the guid. With no match, the room maps
			// are empty and the hotel price is passed as null.
			SearchResultGroup group = null;
			if (groups != null) {
				for (SearchResultGroup g : groups) {
					if (guid.equals(g.id)) {
						group = g;
						break;
					}
				}
			}
			HashMap<String, Float> roomPrices = new HashMap<String, Float>();
			HashMap<String, String> meals = new HashMap<String, String>();
			if (group != null && group.r != null) {
				for (SearchResultMeal room : group.r) {
					roomPrices.put(room.id, room.pr);
					meals.put(room.id, room.meal);
				}
			}
			// Example: "8,12" gives {"8","12"}. null or "" gives an empty array instead of the
			// {""} that split would return.
			String[] ages = (childrenAges == null || childrenAges.equals("")) ? new String[0] : childrenAges.split(",");
			detail = new TrentinoDetailFragment(guid, rowArea, true, roomPrices, meals, adults, children,
					checkIn, checkOut, ages, group == null ? null : Float.valueOf(group.pr), true);
		} else {
			detail = new TrentinoDetailFragment(guid, rowArea, true);
		}
		pushStack(detail);
		logItem(guid, rowArea);
	}

	/**
	 * Handles a tap on a menu level: the search and book row, an extra row, a media category, an
	 * itinerary leaf waiting for its download, or a child level or leaf list.
	 */
	private void onCategoryClick(int position, long id) throws Exception {
		// The search and book row on top of the sleep section.
		if (id == -1) {
			TrentinoAndroidFlurry.logEvent(context, TrentinoAndroidFlurry.EVENT_OPEN_SNB);
			pushStack(new TrentinoSearchAndBookFragment());
			return;
		}

		// In the doveStare area the adapter shows the search and book row above the menu rows, so
		// position 1 is cursor row 0. No shift happens when that area is also the trovaUnEvento
		// one.
		int pos = position;
		if (areaId.equalsIgnoreCase(getPref("doveStare")) && !areaId.equalsIgnoreCase(getPref("trovaUnEvento")))
			pos--;

		// Rows after the menu rows: the extra entries of the root of the do section.
		if (pos >= cursor.getCount()) {
			// Example: with 4 menu rows, pos 5 opens extra index 1.
			openExtraRow(pos - cursor.getCount());
			return;
		}

		// cursor is the one setAdapter built for this level, so after the shift the positions
		// match the menu rows.
		cursor.moveToPosition(pos);
		String guid = cursor.getString(cursor.getColumnIndex("guid"));
		String name = cursor.getString(cursor.getColumnIndex("nome"));
		// An isALeaf value of 1 makes the child list its items instead of another menu level.
		boolean leaf = cursor.getInt(cursor.getColumnIndex("isALeaf")) == 1;

		DBManager manager = DBManager.getInstance(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put(TrentinoAndroidFlurry.PARAM_CATEGORY_NAME, name);

		// Gallery levels return inside this block, so the leaf and itinerary checks below never
		// apply to them.
		if (areaId.equalsIgnoreCase(getPref("galleryMedia"))) {
			TrentinoAndroidFlurry.logEventWithParameter(context, TrentinoAndroidFlurry.EVENT_MEDIA_CATEGORY, params);
			String type = manager.getMenuType(guid, areaId);
			if (MEDIA_TYPE_IMAGES.equals(type))
				pushStack(new TrentinoGalleryImageFragment());
			else if (MEDIA_TYPE_VIDEOS.equals(type))
				pushStack(new TrentinoGalleryVideoFragment());
			else
				pushStack(new TrentinoListFragment(context, guid, areaId, true, sectionImage, name));
			return;
		}

		// Until they are downloaded, the itineraries of their do-section category are not among
		// the items.
		Cursor leaves = leaf ? manager.getItemsList(guid, areaId, DEFAULT_ORDER) : null;
		// Example: a do-section leaf with 0 items is treated like a leaf with stages. The cursor
		// is opened only for leaves and closed right after the count.
		boolean notDownloaded = leaves != null && leaves.getCount() == 0 && areaId.equalsIgnoreCase(getPref("cosaFare"));
		if (leaves != null)
			leaves.close();
		if (leaf && (manager.hasStages(guid, areaId) || notDownloaded)) {
			// Itineraries are downloaded on demand.
			if (!manager.isItinerariOn()) {
				TrentinoAndroidFlurry.logEvent(context, TrentinoAndroidFlurry.EVENT_OPEN_ITINERARIES);
				// The download screen is pushed instead of the list; a later tap, once
				// isItinerariOn returns true, opens the leaf list.
				pushStack(new TrentinoDownloadItinerariFragment(Looper.getMainLooper()));
				return;
			}
			TrentinoAndroidFlurry.logEventWithParameter(context, TrentinoAndroidFlurry.EVENT_ITINERARIES_CATEGORY, params);
		} else if (areaId.equalsIgnoreCase(getPref("trovaUnEvento"))) {
			TrentinoAndroidFlurry.logEventWithParameter(context, TrentinoAndroidFlurry.EVENT_EVENT_CATEGORY, params);
		}

		// leaf becomes the child's flatList: true lists items, hotels or webcams, false lists the
		// next menu level.
		pushStack(new TrentinoListFragment(context, guid, areaId, leaf, sectionImage, name));
	}

	/**
	 * The extra rows, in the order ListCategoryAdapter lists them after the menu rows.
	 */
	private void openExtraRow(int index) {
		// The extras list is rebuilt from the same preferences to map index to an entry. An index
		// out of range does nothing.
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		boolean grandeGuerra = context.getApplicationContext().getPackageName().contains("grandeguerra");
		ArrayList<String> extras = new ArrayList<String>();
		// A speciale_* value of "0", or a missing one, drops that entry and shifts the later
		// indexes. Example: with ski off and outdoor on, index 0 is outdoor.
		if (!settings.getString("speciale_sci", "0").equals("0"))
			extras.add("sci");
		if (!settings.getString("speciale_outdoor", "0").equals("0"))
			extras.add("outdoor");
		// These three entries exist only when the package name contains "grandeguerra".
		if (grandeGuerra) {
			extras.add("escursioni");
			extras.add("escursioni_famiglie");
			extras.add("sentiero_pace");
		}
		if (index < 0 || index >= extras.size())
			return;

		String extra = extras.get(index);
		if (extra.equals("sci")) {
			TrentinoAndroidFlurry.logEvent(context, TrentinoAndroidFlurry.EVENT_OPEN_SKI);
			openApp(settings.getString("speciale_sci", ""), TrentinoAndroidFlurry.EVENT_OPEN_APP_SKI,
					TrentinoAndroidFlurry.EVENT_DOWNLOAD_APP_SKI);
		} else if (extra.equals("outdoor")) {
			TrentinoAndroidFlurry.logEvent(context, TrentinoAndroidFlurry.EVENT_OPEN_OUTDOOR);
			openApp(settings.getString("speciale_outdoor", ""), TrentinoAndroidFlurry.EVENT_OPEN_APP_OUTDOOR,
					TrentinoAndroidFlurry.EVENT_DOWNLOAD_APP_OUTDOOR);
		} else if (extra.equals("escursioni")) {
			TrentinoAndroidFlurry.logEvent(context, TrentinoAndroidFlurry.EVENT_OPEN_ESCURSIONI);
		} else if (extra.equals("escursioni_famiglie")) {
			TrentinoAndroidFlurry.logEvent(context, TrentinoAndroidFlurry.EVENT_OPEN_ESCURSIONI_FAMIGLIE);
		} else {
			TrentinoAndroidFlurry.logEvent(context, TrentinoAndroidFlurry.EVENT_OPEN_SENTIERO_PACE);
		}
	}

	/**
	 * target is the value of the speciale_* preference: a web address, or the package of a sister
	 * app, which is opened when installed and otherwise offered in the store.
	 */
	private void openApp(String target, String openEvent, String downloadEvent) {
		if (target == null || target.equals(""))
			return;
		try {
			// Any value starting with "http" opens in a viewer for that address, and no event is
			// logged here.
			if (target.startsWith("http")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
				return;
			}
			PackageManager pm = context.getPackageManager();
			// A null launch intent is taken to mean the app is not installed, so the store is
			// offered instead.
			Intent launch = pm.getLaunchIntentForPackage(target);
			if (launch != null) {
				TrentinoAndroidFlurry.logEvent(context, openEvent);
				startActivity(launch);
			} else {
				TrentinoAndroidFlurry.logEvent(context, downloadEvent);
				try {
					// The market: scheme needs a store app; without one, ActivityNotFoundException
					// leads to the store's web page.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + target)));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + target)));
				}
			}
		} catch (Exception e) {
			// Any other failure, such as no activity for a web address, is printed and ignored.
			e.printStackTrace();
		}
	}

	private void initSearchBox(View root) {
		root.findViewById(R.id.list_search_box).setVisibility(View.VISIBLE);
		final EditText text = (EditText) root.findViewById(R.id.list_search_text);
		text.setText(words);
		// The listener returns true only for the search action, the done action or Enter pressed
		// down; other actions keep their default handling.
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter is caught on key down only, so one press runs one search rather than one
				// on down and one on up.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					search(text);
					return true;
				}
				return false;
			}
		});
		root.findViewById(R.id.list_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(text);
			}
		});
	}

	/**
	 * Finds the items and hotels whose name holds the typed words.
	 */
	private void search(EditText text) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the words are checked, so it closes even on blank input.
		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		words = text.getText().toString().trim();
		// Blank input returns before both the query and the search event.
		if (words.equals(""))
			return;
		Map<String, String> params = new HashMap<String, String>();
		params.put(TrentinoAndroidFlurry.PARAM_SEARCH_KEY, words);
		TrentinoAndroidFlurry.logEventWithParameter(context, TrentinoAndroidFlurry.EVENT_SEARCH, params);
		// Re-queries in the current order without logging an order event.
		setAdapter(sortType, false);
	}

	/**
	 * Same events as the info windows of the map.
	 */
	private void logItem(String guid, String rowArea) {
		// Around me takes priority over the row's own area. Otherwise the first section preference
		// that matches rowArea picks the event, and a row of any other area logs nothing.
		Map<String, String> params = new HashMap<String, String>();
		params.put(TrentinoAndroidFlurry.PARAM_ITEM_ID, guid);
		String event = null;
		if (SECTION_AROUND_ME.equals(areaId)) {
			event = TrentinoAndroidFlurry.EVENT_AROUNDME_ITEM;
		} else if (rowArea.equalsIgnoreCase(getPref("trovaUnEvento"))) {
			event = TrentinoAndroidFlurry.EVENT_EVENT_ITEM;
		} else if (rowArea.equalsIgnoreCase(getPref("doveStare"))) {
			event = TrentinoAndroidFlurry.EVENT_TO_SLEEP_ITEM;
			// Hotel events also record whether the tap came from search and book results.
			params.put(TrentinoAndroidFlurry.PARAM_FROM_SNB, String.valueOf(searchAndBook));
		} else if (rowArea.equalsIgnoreCase(getPref("doveMangiare"))) {
			event = TrentinoAndroidFlurry.EVENT_TO_EAT_ITEM;
		} else if (rowArea.equalsIgnoreCase(getPref("cosaVedere"))) {
			event = TrentinoAndroidFlurry.EVENT_TO_SEE_ITEM;
		} else if (rowArea.equalsIgnoreCase(getPref("cosaFare"))) {
			// itinerari is the flag of this list, not of the row.
			event = itinerari ? TrentinoAndroidFlurry.EVENT_ITINERARIES_ITEM : TrentinoAndroidFlurry.EVENT_TO_DO_ITEM;
		}
		if (event != null)
			TrentinoAndroidFlurry.logEventWithParameter(context, event, params);
	}

	private void logOrder(int order) {
		// The event is chosen by section, search and book first, and the order code is then mapped
		// to its label. An area that matches no preference logs nothing.
		String event = null;
		if (searchAndBook) {
			event = TrentinoAndroidFlurry.EVENT_SNB_ORDER;
		} else if (areaId.equalsIgnoreCase(getPref("doveStare"))) {
			event = TrentinoAndroidFlurry.EVENT_TO_SLEEP_ORDER;
		} else if (areaId.equalsIgnoreCase(getPref("doveMangiare"))) {
			event = TrentinoAndroidFlurry.EVENT_TO_EAT_ORDER;
		} else if (areaId.equalsIgnoreCase(getPref("cosaVedere"))) {
			event = TrentinoAndroidFlurry.EVENT_TO_SEE_ORDER;
		} else if (areaId.equalsIgnoreCase(getPref("trovaUnEvento"))) {
			event = TrentinoAndroidFlurry.EVENT_EVENT_ORDER;
		} else if (areaId.equalsIgnoreCase(getPref("cosaFare"))) {
			event = itinerari ? TrentinoAndroidFlurry.EVENT_ITINERARIES_ORDER : TrentinoAndroidFlurry.EVENT_TO_DO_ORDER;
		}
		if (event == null)
			return;

		String value;
		// Code 3 means end date in the events area and rating elsewhere. Codes above 9, or
		// negative ones, log all seasons. Example: order 5 logs ORDER_PRICE_ASC.
		switch (order) {
		case 0: value = TrentinoAndroidFlurry.ORDER_NEAREST; break;
		case 1: value = TrentinoAndroidFlurry.ORDER_NAME_ASC; break;
		case 2: value = TrentinoAndroidFlurry.ORDER_NAME_DESC; break;
		case 3:
			value = areaId.equalsIgnoreCase(getPref("trovaUnEvento")) ? TrentinoAndroidFlurry.ORDER_END_DATE
					: TrentinoAndroidFlurry.ORDER_RATING;
			break;
		case 4: value = TrentinoAndroidFlurry.ORDER_PRICE_DESC; break;
		case 5: value = TrentinoAndroidFlurry.ORDER_PRICE_ASC; break;
		case 6: value = TrentinoAndroidFlurry.ORDER_CATEGORY_DESC; break;
		case 7: value = TrentinoAndroidFlurry.ORDER_CATEGORY_ASC; break;
		case 8: value = TrentinoAndroidFlurry.ORDER_SUMMER; break;
		case 9: value = TrentinoAndroidFlurry.ORDER_WINTER; break;
		default: value = TrentinoAndroidFlurry.ORDER_ALL_SEASONS; break;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(TrentinoAndroidFlurry.PARAM_ORDER, value);
		TrentinoAndroidFlurry.logEventWithParameter(context, event, params);
	}
}
