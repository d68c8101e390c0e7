/*
 * Collects hotel search criteria into one SearchHotels object (places, types, clubs, facilities,
 * price range, meal plan, star categories, guests and dates), shows them in labelled rows, and
 * runs the search over HTTP. Each row opens a popup fragment that is added to the host activity's
 * layout and put on the back stack; the place row opens a separate activity instead. Every popup
 * listener writes into values and then calls refresh(), which redraws all rows and the summary
 * label from values. The search button starts AsyncSearchHotelTask, which builds a slash-separated
 * URL, parses the JSON reply and hands it to searchListener. That listener either pushes a result
 * list or shows an error dialog.
 */
package android.trentino.marketing.home.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoPopupPlacesActivity;
import android.trentino.marketing.adapter.MultipleChoicePopupListAdapter;
import android.trentino.marketing.adapter.NumbersPopupWheelAdapter;
import android.trentino.marketing.adapter.PopupListAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.listener.OnWheelItemSelectedListener;
import android.trentino.marketing.objects.PopupListItem;
import android.trentino.marketing.objects.SearchHotels;
import android.trentino.marketing.objects.SearchPair;
import android.trentino.marketing.objects.SearchResultGroup;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.Utils;
import android.trentino.marketing.view.AlphaBlackDialog;
import android.trentino.marketing.view.SimpleOKDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.WheelViewAdapter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TrentinoSearchAndBookFragment extends Fragment implements TrentinoBackableFragment {

	/**
	 * Appended as the final path segment of every search URL.
	 */
	private static final String SERVICE_VERSION = "R2";

	/**
	 * Lets onActivityResult tell the place-picker result apart from other activity results.
	 */
	public static final int REQUEST_CODE_POPUP_CITIES = 234;
	/**
	 * These defaults are copied into values by the constructor; searchType and getPrice are later
	 * sent as URL segments exactly as written.
	 */
	public static final int DEFAULT_ADULTS_NUMBER = 2;
	public static final int DEFAULT_CHILDREN_NUMBER = 0;
	public static final int DEFAULT_CHILDREN_AGE = 9;
	public static final String DEFAULT_SEARCH_TYPE = "Standard";
	public static final String DEFAULT_GET_PRICE = "TotalPrice";

	/**
	 * Each TextView shows the current choice for its row and is rewritten on every refresh().
	 */
	private TextView choosePlace, chooseTypes, chooseClubs, chooseFacilities, choosePrices, chooseMealCodes;
	private TextView selectedValues, advancedSearch;
	/**
	 * Star buttons in order, so index i stands for i+1 stars; the same index is used in
	 * values.categories and in the stars URL segment.
	 */
	private View[] categoryButtons;
	/**
	 * The visibility of this container is the only live record of whether advanced search is on;
	 * isAdvancedSearch() reads it, including from the background task.
	 */
	private View advancedParams;

	private Context context;

	private DBManager man;

	/**
	 * These popup references are kept so the popup listeners can read the wheel and list state
	 * back after a selection.
	 */
	private PopupListFragment popupListFragment;
	private PopupPersonsFragment popupPersons;
	private PopupDateWheelFragment popupDateWheelFragment;
	private PopupDoubleWheelFragment popupDoubleWheelFragment;

	/**
	 * Holds the advanced-search flag while the view is stopped or recreated, because
	 * advancedParams loses its visibility when the view is inflated again.
	 */
	private boolean backupAdvancedSearch = false;

	/**
	 * Creates values before any view exists, because onCreateView and refresh() read from it; the
	 * dates are left null here and filled in onCreateView.
	 */
	public TrentinoSearchAndBookFragment() {
		values = new SearchHotels();
		values.adultsNumber = DEFAULT_ADULTS_NUMBER;
		values.childrenNumber = DEFAULT_CHILDREN_NUMBER;
		values.searchType = DEFAULT_SEARCH_TYPE;
		values.getPrice = DEFAULT_GET_PRICE;
	}

	@Override
	public boolean isRequestingBackManagement() {
		// Always claims back handling, so back presses reach onBackPressed below.
		return true;
	}

	/**
	 * The persons popup gets the first chance to handle back; if it declines, its reference is
	 * dropped. After that, a pending popup transaction (isWaitingForBack) is popped on its own.
	 * Otherwise the activity's popStack removes this screen. The method returns false in both of
	 * those cases.
	 */
	@Override
	public boolean onBackPressed() {
		if (popupPersons != null) {
			if (popupPersons.isRequestingBackManagement())
				return popupPersons.onBackPressed();
			else
				popupPersons = null;
		}

		if (isWaitingForBack) {
			getActivity().getSupportFragmentManager().popBackStack();
		} else
			((TrentinoFragmentActivity) getActivity()).popStack();

		isWaitingForBack = false;
		return false;
	}

	/**
	 * Same as the two-argument form, without reading the type column.
	 */
	private PopupListItem[] getPopupListItem(Cursor cur) {
		return getPopupListItem(cur, false);
	}

	/**
	 * Builds one item per cursor row from the guid and name columns, closes the cursor, and sorts
	 * the result by PopupListItem's natural order. The array is sized with getCount, so the
	 * moveToNext loop fills it exactly.
	 */
	private PopupListItem[] getPopupListItem(Cursor cur, boolean addTags) {
		PopupListItem[] items = null;
		if (cur != null) {
			items = new PopupListItem[cur.getCount()];
			int i = 0;
			while (cur.moveToNext()) {
				items[i] = new PopupListItem(cur.getString(cur.getColumnIndex("guid")),
						cur.getString(cur.getColumnIndex("name")));
				if (addTags)
					items[i].tag = cur.getString(cur.getColumnIndex("type"));
				i++;
			}
			cur.close();
		}
		Arrays.sort(items);
		return items;
	}

	private PopupListItem[] getTypes() {
		return getPopupListItem(man.getLookUpForCategorie());
	}

	private PopupListItem[] getClubs() {
		return getPopupListItem(man.getLookUpForClub());
	}

	private PopupListItem[] getFacilities() {
		return getPopupListItem(man.getLookUpForServizi());
	}

	/**
	 * The sentinel item with guid "-1" means no meal plan. It is inserted at index 0 after sorting
	 * so it always appears first, and the meal-code popup turns it back into a null mealCode.
	 */
	private PopupListItem[] getMealCodes() {
		PopupListItem item = new PopupListItem("-1", getString(R.string.nessun_trattamento));
		List<PopupListItem> popups = new ArrayList<PopupListItem>();
		popups.addAll(Arrays.asList(getPopupListItem(man.getLookUpForTrattamenti(), true)));

		popups.add(0, item);

		PopupListItem[] popupsArray = new PopupListItem[popups.size()];
		popups.toArray(popupsArray);

		return popupsArray;
	}

	/**
	 * Maps a row id to the matching selection list in values, or returns null for any other id.
	 * The list returned is the live one, so adding to or removing from it changes values directly.
	 */
	private List<SearchPair> getGuidList(int resID) {
		List<SearchPair> guids = null;
		if (resID == R.id.snb_row_type)
			guids = values.types;
		else if (resID == R.id.snb_row_club)
			guids = values.clubs;
		else if (resID == R.id.snb_row_facilities)
			guids = values.facilities;

		return guids;
	}

	/**
	 * Linear search by view id; returns -1 when the view is not one of the five star buttons.
	 */
	private int getCategoryButtonIndex(View button) {
		for (int i = 0; i < categoryButtons.length; i++)
			if (categoryButtons[i].getId() == button.getId())
				return i;
		return -1;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restores the advanced-search state saved in onStop or read from the arguments, and lets
		// search replies be handled again.
		setAdvancedSearch(backupAdvancedSearch);

		if (searchListener != null)
			searchListener.setIgnoreResponse(false);
	}

	@Override
	public void onStop() {
		super.onStop();

		// While the fragment is stopped, search results are discarded instead of opening the list
		// or showing dialogs.
		if (searchListener != null)
			searchListener.setIgnoreResponse(true);

		// The flag is read after super.onStop(), while the view still exists, so onStart can
		// restore the same state.
		backupAdvancedSearch = isAdvancedSearch();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		// Stores the flag under the same key that onCreateView reads from the fragment arguments.
		icicle.putBoolean("advancedSearch", backupAdvancedSearch);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Cached for dialogs, adapters, shared preferences and the background task.
		context = getActivity();
		View v = inflater.inflate(R.layout.search_and_book, container, false);

		// fix per il repeat delle background image
		BuggyAndroidFixes.fixBackgroundRepeat(v.findViewById(R.id.snb_background));
		BuggyAndroidFixes.fixBackgroundRepeat(v.findViewById(R.id.snb_lowest_box_top));

		if (getArguments() != null)
			backupAdvancedSearch = getArguments().getBoolean("advancedSearch", false);

		if (!getText(R.string.show_color_bar).equals("YES"))
			v.findViewById(R.id.snb_colorbar).setVisibility(View.GONE);

		// Without the DBManager, no lookup table can be loaded, so no view is created.
		try {
			man = DBManager.getInstance(context);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}

		// Check-in defaults to today at midnight and check-out to five days later, for example day
		// D at 00:00 and day D+5. The dates are set only when null, so choices survive a view
		// recreation.
		Calendar cal = Calendar.getInstance();
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		if (values.checkin == null)
			values.checkin = cal.getTime();
		cal.add(Calendar.DAY_OF_YEAR, 5);
		if (values.checkout == null)
			values.checkout = cal.getTime();

		// Shared by the type, club and facilities rows. Each clickable view carries its row id as
		// a tag, and that tag picks which lookup table fills the multiple-choice popup.
		View.OnClickListener multipleSelectionListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int tag = (Integer) v.getTag();
				PopupListItem[] items = null;

				if (tag == R.id.snb_row_type)
					items = getTypes();
				else if (tag == R.id.snb_row_club)
					items = getClubs();
				else if (tag == R.id.snb_row_facilities)
					items = getFacilities();

				if (items != null)
					showMultipleChoicePopupListFragment(items, tag);
			}
		};

		// Every row repeats the same setup: set the icon and title, keep the select TextView for
		// refresh(), and attach a click handler to the clickable area.
		View place = v.findViewById(R.id.snb_row_place);
		((ImageView) place.findViewById(R.id.snb_icon)).setImageResource(R.drawable.sab_localita);
		((TextView) place.findViewById(R.id.snb_title)).setText(R.string.localita);
		choosePlace = (TextView) place.findViewById(R.id.snb_select);
		place.findViewById(R.id.snb_clickable).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPlacePopupListFragment();
			}
		});

		View type = v.findViewById(R.id.snb_row_type);
		((ImageView) type.findViewById(R.id.snb_icon)).setImageResource(R.drawable.sab_tipologia);
		((TextView) type.findViewById(R.id.snb_title)).setText(R.string.tipologia);
		chooseTypes = (TextView) type.findViewById(R.id.snb_select);
		type.findViewById(R.id.snb_clickable).setTag(R.id.snb_row_type);
		type.findViewById(R.id.snb_clickable).setOnClickListener(multipleSelectionListener);

		View club = v.findViewById(R.id.snb_row_club);
		((ImageView) club.findViewById(R.id.snb_icon)).setImageResource(R.drawable.sab_club);
		((TextView) club.findViewById(R.id.snb_title)).setText(R.string.club);
		chooseClubs = (TextView) club.findViewById(R.id.snb_select);
		club.findViewById(R.id.snb_clickable).setTag(R.id.snb_row_club);
		club.findViewById(R.id.snb_clickable).setOnClickListener(multipleSelectionListener);

		View facilities = v.findViewById(R.id.snb_row_facilities);
		((ImageView) facilities.findViewById(R.id.snb_icon)).setImageResource(R.drawable.sab_servizi);
		((TextView) facilities.findViewById(R.id.snb_title)).setText(R.string.servizi);
		chooseFacilities = (TextView) facilities.findViewById(R.id.snb_select);
		facilities.findViewById(R.id.snb_clickable).setTag(R.id.snb_row_facilities);
		facilities.findViewById(R.id.snb_clickable).setOnClickListener(multipleSelectionListener);

		View price = v.findViewById(R.id.snb_row_price);
		((ImageView) price.findViewById(R.id.snb_icon)).setImageResource(R.drawable.sab_prezzo);
		((TextView) price.findViewById(R.id.snb_title)).setText(R.string.prezzo);
		choosePrices = (TextView) price.findViewById(R.id.snb_select);
		price.findViewById(R.id.snb_clickable).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both wheels are built with 0, 2000 and 50 as their adapter arguments and are
				// pre-positioned from the stored prices.
				showPopupDoubleWheelFragment(new OnWheelItemSelectedListener() {

					@Override
					public void onItemSelected(WheelView wheel, WheelViewAdapter adapter, int position) {
						// min is read from the second wheel and max from the first; setMax is true
						// when the first wheel is the one that just moved.
						int min = ((NumbersPopupWheelAdapter) popupDoubleWheelFragment.getSecondAdapter())
								.getNumber(popupDoubleWheelFragment.getSecondCurrentItem());
						int max = ((NumbersPopupWheelAdapter) popupDoubleWheelFragment.getAdapter())
								.getNumber(popupDoubleWheelFragment.getCurrentItem());
						boolean setMax = (adapter == popupDoubleWheelFragment.getAdapter());

						// A zero on either wheel clears the whole price filter, so refresh() shows
						// the placeholder.
						if (min == 0 || max == 0) {
							values.minPrice = null;
							values.maxPrice = null;

						} else if (max < min) {
							if (setMax) {
								int newpos = Math.max(position - 1, 0);
								popupDoubleWheelFragment.getSecondWheel().setCurrentItem(newpos, true);
							} else {
								int newpos = Math.min(position + 1, adapter.getItemsCount() - 1);
								popupDoubleWheelFragment.getWheel().setCurrentItem(newpos, true);
							}
						} else {
							values.minPrice = String.valueOf(min);
							values.maxPrice = String.valueOf(max);
						}

						refresh();
					}
				}, getString(R.string.prezzo), getString(R.string.min_price), 0, 2000, 50, values.minPrice,
						getString(R.string.max_price), 0, 2000, 50, values.maxPrice);
			}
		});

		View mealCode = v.findViewById(R.id.snb_row_mealCode);
		((ImageView) mealCode.findViewById(R.id.snb_icon)).setImageResource(R.drawable.sab_trattamento);
		((TextView) mealCode.findViewById(R.id.snb_title)).setText(R.string.trattamento);
		chooseMealCodes = (TextView) mealCode.findViewById(R.id.snb_select);
		mealCode.findViewById(R.id.snb_clickable).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMealCodesPopupListFragment(getMealCodes());
			}
		});

		// The text of this toggle swaps between simple and advanced labels in setAdvancedSearch.
		advancedParams = v.findViewById(R.id.snb_rows_advanced_search);
		advancedSearch = (TextView) v.findViewById(R.id.snb_advanced_search);
		advancedSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				switchAdvancedSearch();
			}
		});

		// On ACTION_DOWN, flips the button's selected state and copies it into values.categories
		// at the button's index; the event is consumed. Other actions return false so they are not
		// consumed.
		View.OnTouchListener starTouch = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					int index = getCategoryButtonIndex(v);
					v.setSelected(!v.isSelected() ? true : false);
					values.categories[index] = v.isSelected();

					refresh();
				} else
					consumed = false;

				return consumed;
			}
		};

		categoryButtons = new View[5];

		categoryButtons[0] = v.findViewById(R.id.snb_btn_one_star);
		categoryButtons[0].setOnTouchListener(starTouch);
		categoryButtons[1] = v.findViewById(R.id.snb_btn_two_star);
		categoryButtons[1].setOnTouchListener(starTouch);
		categoryButtons[2] = v.findViewById(R.id.snb_btn_three_star);
		categoryButtons[2].setOnTouchListener(starTouch);
		categoryButtons[3] = v.findViewById(R.id.snb_btn_four_star);
		categoryButtons[3].setOnTouchListener(starTouch);
		categoryButtons[4] = v.findViewById(R.id.snb_btn_five_star);
		categoryButtons[4].setOnTouchListener(starTouch);

		// Opens the guests popup with the current adult count, child count and children's ages
		// string; its listener writes all three back into values.
		v.findViewById(R.id.snb_btn_howmany).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrentinoAndroidFlurry.logEvent(getActivity(), "Open Person");
				int layoutID = ((TrentinoFragmentActivity) getActivity()).getLayoutID();
				popupPersons = new PopupPersonsFragment(layoutID, getString(R.string.controllo_disponibilita),
						values.adultsNumber, values.childrenNumber, values.children);
				popupPersons.setOnPersonsSelectedListener(new PopupPersonsFragment.OnPersonsSelectedListener() {

					@Override
					public void onPersonsSelectedListener(int adults, int children, String ages) {
						values.adultsNumber = adults;
						values.childrenNumber = children;
						values.children = ages;

						refresh();
					}

					@Override
					public void onClosePopup() {
						// Closing the popup clears both the reference and the flag, so the next
						// back press pops this screen instead of a popup.
						popupPersons = null;
						isWaitingForBack = false;
					}
				});

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.animator.slide_in_down, R.animator.hold, R.animator.hold,
						R.animator.slide_out_down);
				ft.add(layoutID, popupPersons);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.addToBackStack(null);
				// The flag is set before commit so onBackPressed knows a popup transaction is on
				// the back stack.
				isWaitingForBack = true;
				ft.commit();
			}
		});

		v.findViewById(R.id.snb_btn_check_in).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TrentinoAndroidFlurry.logEvent(getActivity(), "Open CheckIn");
				showPopupDateWheelFragment(new OnWheelItemSelectedListener() {

					@Override
					public void onItemSelected(WheelView wheel, WheelViewAdapter adapter, int position) {
						// If daysBetween reports zero or less, check-out is pushed to check-in
						// plus 4 days. For example, picking a check-in equal to the current
						// check-out moves check-out four days later.
						values.checkin = popupDateWheelFragment.getCurrentDateItem();
						if (values.checkout != null && values.checkin != null
								&& Utils.daysBetween(values.checkin, values.checkout) <= 0)
							values.checkout = Utils.addDays(values.checkin, 4);

						refresh();
					}
				}, getString(R.string.checkin), values.checkin);
			}
		});

		v.findViewById(R.id.snb_btn_check_out).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TrentinoAndroidFlurry.logEvent(getActivity(), "Open CheckOut");
				showPopupDateWheelFragment(new OnWheelItemSelectedListener() {

					@Override
					public void onItemSelected(WheelView wheel, WheelViewAdapter adapter, int position) {
						// Mirror of the check-in rule: when the range becomes empty or inverted,
						// check-in is moved to check-out minus 4 days.
						values.checkout = popupDateWheelFragment.getCurrentDateItem();
						if (values.checkout != null && values.checkin != null
								&& Utils.daysBetween(values.checkin, values.checkout) <= 0)
							values.checkin = Utils.subtractDays(values.checkout, 4);

						refresh();
					}
				}, getString(R.string.checkout), values.checkout);
			}

		});

		selectedValues = (TextView) v.findViewById(R.id.snb_selected_values);
		v.findViewById(R.id.snb_btn_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commitSearch();
			}
		});

		// Fills every row and the summary from values before the view is returned.
		refresh();
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The place picker returns its whole selection as a serializable list under "out_items",
		// which replaces values.place outright.
		if (requestCode == REQUEST_CODE_POPUP_CITIES && resultCode == Activity.RESULT_OK) {
			values.place = (List<SearchPair>) data.getSerializableExtra("out_items");
			refresh();
		}
	}

	private void switchAdvancedSearch() {
		setAdvancedSearch(!isAdvancedSearch());
	}

	/**
	 * Showing the advanced rows switches the toggle text to the simple-search label, and the
	 * reverse.
	 */
	private void setAdvancedSearch(boolean isAdvancedSearch) {
		advancedParams.setVisibility(isAdvancedSearch ? View.VISIBLE : View.GONE);
		advancedSearch.setText(isAdvancedSearch ? getString(R.string.ricerca_semplice)
				: getString(R.string.ricerca_avanzata));
	}

	private boolean isAdvancedSearch() {
		return (advancedParams.getVisibility() == View.VISIBLE);
	}

	/**
	 * Joins the descriptions with ", " and adds no trailing separator; an empty list yields an
	 * empty string.
	 */
	private String getDescription(List<SearchPair> pairs) {
		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < pairs.size(); i++) {
			SearchPair pair = pairs.get(i);

			buffer.append(pair.description);
			if (i < (pairs.size() - 1))
				buffer.append(", ");
		}

		return buffer.toString();
	}

	/**
	 * Builds two HTML lines. The first is a white bold line with the dates in dd/MM/yyyy, added
	 * only when at least one date is set. The second is a grey bold line with the guests. For
	 * example, 2 adults and 1 child gives "2 " plus the adults string, then ", 1 " plus the
	 * children string. Children are omitted when there are none.
	 */
	private void updateBottomLabel() {
		String format = "<font color=\"%1$s\"><b>%2$s</b></font>";

		StringBuilder text = new StringBuilder();

		StringBuilder dates = new StringBuilder(getString(R.string.sab_strutture_disponibili));
		dates.append(' ');

		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

		boolean dataparsed = false;

		if (values.checkin != null) {
			dates.append(context.getString(R.string.dal));
			dates.append(' ');
			dates.append(formatter.format(values.checkin));
			dates.append(' ');
			dataparsed = true;
		}

		if (values.checkout != null) {
			dates.append(context.getString(R.string.al));
			dates.append(' ');
			dates.append(formatter.format(values.checkout));

			dataparsed = true;
		}

		if (dataparsed)
			text.append(String.format(format, "#ffffff", dates.toString()));

		StringBuilder persons = new StringBuilder();
		persons.append(String.format("%d ", values.adultsNumber));
		persons.append(context.getString(R.string.adulti));

		if (values.childrenNumber > 0) {
			persons.append(", ");
			persons.append(String.format("%d ", values.childrenNumber));
			persons.append(context.getString(R.string.bambini));
		}

		// The line break is added only when the dates line exists, so the guests line never starts
		// with a blank line.
		if (text.length() > 0)
			text.append("<br>");

		text.append(String.format(format, "#848484", persons.toString()));

		selectedValues.setText(Html.fromHtml(text.toString()));
	}

	/**
	 * Reads back the rendered label, which has lost its font styling after Html.fromHtml, and
	 * turns newlines into <br>. The result is passed to the result list.
	 */
	private String getBottomLabel() {
		return selectedValues.getText().toString().replace("\n", "<br>");
	}

	/**
	 * Redraws the whole form from values after every change. Each multi-value row shows a
	 * placeholder when empty and a comma list otherwise. The price row shows a value only when
	 * both bounds are set, and the star buttons are resynced with categories. It ends by
	 * rebuilding the summary label.
	 */
	private void refresh() {

		if (values.place.isEmpty())
			choosePlace.setText(R.string.scegli_localita);
		else
			choosePlace.setText(getDescription(values.place));

		if (values.types.isEmpty())
			chooseTypes.setText(R.string.scegli_tipologia);
		else
			chooseTypes.setText(getDescription(values.types));

		if (values.clubs.isEmpty())
			chooseClubs.setText(R.string.scegli_club);
		else
			chooseClubs.setText(getDescription(values.clubs));

		if (values.facilities.isEmpty())
			chooseFacilities.setText(R.string.scegli_servizi);
		else
			chooseFacilities.setText(getDescription(values.facilities));

		if (values.minPrice != null && values.maxPrice != null)
			choosePrices.setText(getString(R.string.min_price_short) + values.minPrice + " - "
					+ getString(R.string.max_price_short) + values.maxPrice);
		else
			choosePrices.setText(R.string.scegli_prezzo);

		for (int i = 0; i < values.categories.length; i++) {
			categoryButtons[i].setSelected(values.categories[i]);
			categoryButtons[i].invalidate();
		}

		if (values.mealCode == null)
			chooseMealCodes.setText(R.string.scegli_trattamento);
		else
			chooseMealCodes.setText(values.mealCode.description);

		updateBottomLabel();
	}

	/**
	 * Common popup pattern: the fragment is added into the activity's layout container with slide
	 * animations and put on the back stack, so one back press removes it; isWaitingForBack marks
	 * that.
	 */
	private void showPopupDateWheelFragment(OnWheelItemSelectedListener listener, String label, Date defDate) {
		popupDateWheelFragment = new PopupDateWheelFragment(label, defDate);
		popupDateWheelFragment.setOnItemSelectedListener(listener);
		int layoutID = ((TrentinoFragmentActivity) getActivity()).getLayoutID();

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_in_down, R.animator.hold, R.animator.hold, R.animator.slide_out_down);
		ft.add(layoutID, popupDateWheelFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		isWaitingForBack = true;
		ft.commit();
	}

	/**
	 * Parameters prefixed f configure the first wheel and those prefixed s the second; each wheel
	 * starts at the index its adapter reports for the stored default string.
	 */
	private void showPopupDoubleWheelFragment(OnWheelItemSelectedListener listener, String title, String fLabel,
			int fMin, int fMax, int fOff, String fDef, String sLabel, int sMin, int sMax, int sOff, String sDef) {
		popupDoubleWheelFragment = new PopupDoubleWheelFragment(title, fLabel, sLabel);

		NumbersPopupWheelAdapter p1Adapter = new NumbersPopupWheelAdapter(context, fMin, fMax, fOff);
		NumbersPopupWheelAdapter p2Adapter = new NumbersPopupWheelAdapter(context, sMin, sMax, sOff);
		popupDoubleWheelFragment.setAdapter(p1Adapter);
		popupDoubleWheelFragment.setSecondAdapter(p2Adapter);

		popupDoubleWheelFragment.setCurrentItem(p1Adapter.getItemIndex(fDef), p2Adapter.getItemIndex(sDef));
		popupDoubleWheelFragment.setOnItemSelectedListener(listener);

		int layoutID = ((TrentinoFragmentActivity) getActivity()).getLayoutID();

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.slide_in_down, R.animator.hold, R.animator.hold, R.animator.slide_out_down);
		ft.add(layoutID, popupDoubleWheelFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		isWaitingForBack = true;
		ft.commit();
	}

	private void showMultipleChoicePopupListFragment(PopupListItem[] items, int resID) {
		popupListFragment = new PopupListFragment();
		popupListFragment.setDivider(R.drawable.row_horizontal_separator, 1);

		MultipleChoicePopupListAdapter mAdapter = new MultipleChoicePopupListAdapter(context, resID, items);

		// Pre-selects the entries whose guid is already in the matching values list, so reopening
		// a popup shows earlier choices.
		List<SearchPair> pairs = getGuidList(resID);
		if (pairs != null) {
			for (SearchPair pair : pairs)
				mAdapter.setSelectedItemWithGuid(pair.guid);
		}

		popupListFragment.setOnItemSelectedListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				MultipleChoicePopupListAdapter mAdapter = (MultipleChoicePopupListAdapter) popupListFragment
						.getAdapter();
				// Each click toggles the item. Deselecting removes the first pair with the same
				// guid, and selecting appends a new pair built from guid and name. The popup stays
				// open for further clicks.
				boolean isSelected = (!mAdapter.isSelected(position));
				mAdapter.setSelected(position, isSelected);
				mAdapter.notifyDataSetChanged();

				List<SearchPair> guids = getGuidList(mAdapter.getItemsId());

				synchronized (guids) {
					if (guids != null) {
						if (!isSelected) {

							for (SearchPair pair : guids) {
								if (pair.guid.equals(((PopupListItem) mAdapter.getItem(position)).guid)) {
									guids.remove(pair);
									// Stops iterating right after the removal; continuing a
									// for-each loop over a list that was just modified would throw
									// ConcurrentModificationException.
									break;
								}
							}

						} else
							guids.add(new SearchPair(((PopupListItem) mAdapter.getItem(position)).guid,
									((PopupListItem) mAdapter.getItem(position)).name));
					}
				}
				refresh();
			}
		});

		popupListFragment.setAdapter(mAdapter);

		int layoutID = ((TrentinoFragmentActivity) getActivity()).getLayoutID();

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(layoutID, popupListFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		isWaitingForBack = true;
		ft.commit();
	}

	/**
	 * Places are picked in a separate activity; the current selection is passed in as "in_items",
	 * and the result comes back in onActivityResult.
	 */
	private void showPlacePopupListFragment() {
		Intent i = new Intent(getActivity(), TrentinoPopupPlacesActivity.class);

		if(values.place != null)
			i.putExtra("in_items", (Serializable)values.place);
		
		startActivityForResult(i, REQUEST_CODE_POPUP_CITIES);
	}

	/**
	 * Single-choice popup: a click stores the choice and closes the popup by popping the back
	 * stack. The "-1" sentinel clears mealCode. Any other choice stores guid, name and the type
	 * tag, and the tag is what goes into the search URL.
	 */
	private void showMealCodesPopupListFragment(PopupListItem[] items) {
		popupListFragment = new PopupListFragment();
		popupListFragment.setDivider(R.drawable.row_horizontal_separator, 1);

		PopupListAdapter mAdapter = new PopupListAdapter(context, items);

		popupListFragment.setOnItemSelectedListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PopupListAdapter popupAdapter = (PopupListAdapter) popupListFragment.getAdapter();

				if (((PopupListItem) popupAdapter.getItem(position)).guid.equals("-1")) {
					values.mealCode = null;
				} else {
					values.mealCode = new SearchPair(((PopupListItem) popupAdapter.getItem(position)).guid,
							((PopupListItem) popupAdapter.getItem(position)).name,
							(String) ((PopupListItem) popupAdapter.getItem(position)).tag);
				}
				getActivity().getSupportFragmentManager().popBackStack();
				isWaitingForBack = false;

				refresh();
			}
		});

		popupListFragment.setAdapter(mAdapter);

		// Highlights the stored meal code when the popup opens.
		if (values.mealCode != null)
			popupListFragment.setCurrentItem(mAdapter.getPosition(values.mealCode.guid));

		int layoutID = ((TrentinoFragmentActivity) getActivity()).getLayoutID();

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(layoutID, popupListFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		isWaitingForBack = true;
		ft.commit();
	}

	/**
	 * Each show method dismisses the previous dialog first, so at most one of each kind is on
	 * screen.
	 */
	private AlphaBlackDialog lDialog = null;
	private SimpleOKDialog mDialog = null;

	private void showLoadingDialog(String content) {
		dismissLoadingDialog();

		lDialog = new AlphaBlackDialog(getActivity());
		lDialog.setMessage(content);
		lDialog.show();
	}

	private void dismissLoadingDialog() {
		if (lDialog != null) {
			lDialog.dismiss();
			lDialog = null;
		}
	}

	private void showOkDialog(String title, String content) {
		dismissOkDialog();

		mDialog = new SimpleOKDialog(getActivity());
		mDialog.setTitle(title);
		mDialog.setText(content);
		mDialog.setOnButtonOkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissOkDialog();
			}
		});

		mDialog.show();
	}

	private void dismissOkDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * The loading dialog is dismissed by searchListener when the task reports back. The task
	 * receives the live values object.
	 */
	private void commitSearch() {
		showLoadingDialog(getResources().getString(R.string.loading));

		AsyncSearchHotelTask task = new AsyncSearchHotelTask(values, searchListener);
		task.execute();
	}

	/**
	 * True while a popup fragment added by this screen sits on the back stack.
	 */
	private boolean isWaitingForBack = false;

	private void startListFragment(String[] guids, SearchResultGroup[] groups) {
		// The area and image ids come from the "doveStare" and "imgdoveStare" preferences, and
		// default to empty strings.
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);

		String area_id = settings.getString("doveStare", "");
		String img_id = settings.getString("imgdoveStare", "");

		// Guest counts, dates, children's ages and the meal description are forwarded so the
		// result list can show and reuse them.
		TrentinoListFragment listFragment = new TrentinoListFragment(context, guids, groups, area_id, true, img_id,
				getBottomLabel(), values.adultsNumber, values.childrenNumber, values.checkin, values.checkout,
				values.children, (values.mealCode != null) ? values.mealCode.description : null);

		TrentinoHomeActivity tha = (TrentinoHomeActivity) getActivity();
		tha.pushStack(listFragment);
	}

	private SearchHotels values;

	/**
	 * Runs on the UI thread after each search. A failed status, null places or results, or an
	 * exception while opening the list all end in the warning dialog. The loading dialog is always
	 * dismissed and the ignore flag reset, so a reply discarded while stopped does not block later
	 * ones.
	 */
	private DBManager.SearchHotelListener searchListener = new DBManager.SearchHotelListener() {
		private boolean ignoreResponse = false;

		@Override
		public void onSearchHotelFinished(boolean success, String[] places, SearchResultGroup[] result) {
			if (!ignoreResponse()) {

				boolean done = false;
				if (success && places != null && result != null) {
					try {
						startListFragment(places, result);
						done = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (!done)
					showOkDialog(getResources().getString(R.string.simple_ok_dialog_title_warning), getResources()
							.getString(R.string.search_and_book_connection_error));
			}

			dismissLoadingDialog();
			setIgnoreResponse(false);
		}

		@Override
		public void setIgnoreResponse(boolean value) {
			this.ignoreResponse = value;
		}

		@Override
		public boolean ignoreResponse() {
			return ignoreResponse;
		}
	};

	/*
	 * runs the hotel search request in the background and reports to the listener
	 */
	class AsyncSearchHotelTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The fragment's own SearchHotels instance, read while building the URL.
		 */
		private SearchHotels params;

		private DBManager.SearchHotelListener listener = null;
		/**
		 * Outputs written by doInBackground and read by onPostExecute; status 0 means the request
		 * and parsing finished, and -1 means an exception occurred.
		 */
		private String[] places;
		private SearchResultGroup[] result;
		private int status;

		@Override
		public void onPostExecute(Void params) {
			// Success is reported only when status is 0; places and result may still be null in
			// that case.
			if (listener != null)
				listener.onSearchHotelFinished(status == 0, places, result);
		}

		public AsyncSearchHotelTask(SearchHotels searchParams, DBManager.SearchHotelListener resultListener) {
			params = searchParams;
			listener = resultListener;
		}

		@Override
		public Void doInBackground(Void... args) {
			// Builds the request URL as fixed-position segments, so an empty value still adds its
			// "/" and later segments stay in place. The order is places, adults, children,
			// check-in, check-out, min price, max price, facilities, types, stars, clubs,
			// getPrice, children's ages, accommodation type, search type, meal type and service
			// version.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

			try {

				SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
				// The base URL can be overridden through the "hotel_base_url" preference.
				String serverURL = settings.getString("hotel_base_url",
						"http://hotels.example/search_hotel");

				// Collects only the non-empty criteria, plus guests and days, for one analytics
				// event.
				Map<String, String> flurry = new HashMap<String, String>();

				String sep = "/";
				String sep2 = "-";
				String empty = "";
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				StringBuffer url = new StringBuffer(serverURL);

				String places = empty;
				// Places, prices, facilities and clubs are sent only while the advanced rows are
				// visible; types and stars are always sent. Multiple guids are joined with "-".
				if (isAdvancedSearch() && params.place != null && !params.place.isEmpty()) {

					for (int i = 0; i < params.place.size(); i++)
						places += params.place.get(i).guid + (i != (params.place.size() - 1) ? sep2 : "");

				}
				// The places segment is appended directly to the base URL without a leading slash.
				url.append(places);
				if (places.length() > 0)
					flurry.put("location", places);

				String adults = String.valueOf(params.adultsNumber);
				url.append(sep + adults);
				flurry.put("adults", adults);

				String children_number = String.valueOf(params.childrenNumber);
				url.append(sep + children_number);
				flurry.put("children", children_number);

				String from = empty;
				if (params.checkin != null) {
					from = formatter.format(params.checkin);
				}
				url.append(sep + from);

				String to = empty;
				if (params.checkout != null) {
					to = formatter.format(params.checkout);
				}
				url.append(sep + to);
				flurry.put("days", from + " - " + to);

				String minPrice = empty;
				if (isAdvancedSearch() && params.minPrice != null)
					minPrice = params.minPrice;
				url.append(sep + minPrice);

				String maxPrice = empty;
				if (isAdvancedSearch() && params.maxPrice != null)
					maxPrice = params.maxPrice;
				url.append(sep + maxPrice);
				if (!minPrice.equals(empty) && !maxPrice.equals(empty))
					flurry.put("priceRange", minPrice + " - " + maxPrice);

				String facilities = empty;
				if (isAdvancedSearch() && params.facilities != null && !params.facilities.isEmpty())
					for (int i = 0; i < params.facilities.size(); i++)
						facilities += params.facilities.get(i).guid + (i != (params.facilities.size() - 1) ? sep2 : "");
				url.append(sep + facilities);
				if (facilities.length() > 0)
					flurry.put("facilities", facilities);

				String types = empty;
				if (params.types != null && !params.types.isEmpty())
					for (int i = 0; i < params.types.size(); i++)
						types += params.types.get(i).guid + (i != (params.types.size() - 1) ? sep2 : "");
				url.append(sep + types);
				if (types.length() > 0)
					flurry.put("categories", types);

				// Each selected index i adds "(i+1)-", and the trailing dash is then removed. For
				// example, categories {false,false,true,true,false} gives "3-4-", which becomes
				// "3-4". With 2 adults, 0 children and only those stars, the URL ends
				// "/2/0/<from>/<to>////3-4//TotalPrice///Standard//R2".
				String stars = empty;
				for (int i = 0; i < params.categories.length; i++)
					stars += (params.categories[i]) ? ((i + 1) + sep2) : empty;
				if (stars.length() > 0)
					stars = stars.substring(0, stars.length() - 1);
				else
					stars = empty;
				url.append(sep + stars);
				if (stars.length() > 0)
					flurry.put("stars", stars);

				String groups = empty;
				if (isAdvancedSearch() && params.clubs != null && !params.clubs.isEmpty())
					for (int i = 0; i < params.clubs.size(); i++)
						groups += params.clubs.get(i).guid + (i != (params.clubs.size() - 1) ? sep2 : "");
				url.append(sep + groups);

				String get_price = params.getPrice;
				url.append(sep + get_price);

				String children = empty;
				if (params.children != null) {
					children = params.children;
				}
				url.append(sep + children);

				String accomodation_type = empty;
				if (params.accomodationType != null) {
					accomodation_type = params.accomodationType;
				}
				url.append(sep + accomodation_type);

				String search_type = params.searchType;
				url.append(sep + search_type);

				String meal_code = empty;
				// The meal segment uses the mealCode's type tag, not its guid.
				if (params.mealCode != null && params.mealCode.type != null)
					meal_code = params.mealCode.type;
				url.append(sep + meal_code);
				if (meal_code.length() > 0)
					flurry.put("mealCode", meal_code);

				url.append(sep + SERVICE_VERSION);

				TrentinoAndroidFlurry.logEventWithParameter(getActivity(), "Search And Book Parameters", flurry);

				HttpGet get = new HttpGet(url.toString());
				HttpResponse response = client.execute(get);
				InputStream content = response.getEntity().getContent();

				// Reads the whole body into memory in 512-byte chunks, then decodes it with the
				// platform default charset.
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();

				byte[] sBuffer = new byte[512];
				int readBytes = 0;
				while ((readBytes = content.read(sBuffer)) != -1)
					bOut.write(sBuffer, 0, readBytes);

				content.close();
				client.close();

				String responseString = new String(bOut.toByteArray());
				Gson gson = new Gson();
				result = gson.fromJson(responseString, SearchResultGroup[].class);

				// Result ids become places. An empty array is replaced by the single marker "-1",
				// so the listener's null check passes and the list receives a non-empty array. If
				// parsing yields null, places stays null and the listener reports a failure.
				if (result != null) {
					this.places = new String[result.length];
					for (int i = 0; i < result.length; i++) {
						this.places[i] = result[i].id;
					}
					if (this.places.length == 0) {
						this.places = new String[1];
						this.places[0] = "-1";
					}
				}
				status = 0;

			} catch (Exception e) {
				// Any exception clears both outputs and sets status -1, which the listener treats
				// as failure.
				client.close();

				result = null;
				places = null;
				status = -1;

				e.printStackTrace();
			}

			return null;
		}
	};
}
