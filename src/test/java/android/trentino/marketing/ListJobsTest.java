/*
 * Robolectric tests drive the home activity's section handlers, the list order panel, the
 * around-me map and list, the My Trentino screen and the search, then read the rows that the list
 * adapters build. The helpers find the top fragment's ListView and build rows straight from its
 * adapter with getView. They collect one text view per row and click rows through
 * performItemClick, waiting on AppHost.idle after each step so a fragment change or reload can
 * land before the next lookup. The position stored in the app's shared preferences decides whether
 * distances show and whether nearest-first ordering is accepted.
 */
package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.trentino.marketing.activity.TrentinoAroundMeActivity;
import android.trentino.marketing.activity.TrentinoCercaActivity;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoMyTrentinoActivity;
import android.trentino.marketing.adapter.ListDoubleCursorAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.home.fragment.TrentinoDetailFragment;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import it.sybevia.android.it.R;

/** The list jobs: the six sections, sorting, around me, My Trentino and the search. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

	/**
	 * Expected hotel titles in A–Z order, used for the default hotel list and again as the
	 * expectation for the order panel's second row.
	 */
	private static final List<String> HOTELS_AZ = Arrays.asList("Garni Ciampedie", "Hotel Marmolada Vista",
			"Hotel Sella Sport", "Residence Pian");

	/** The user stands in Canazei, by the Hotel Marmolada Vista. */
	private static void standInCanazei() {
		// commit rather than apply, so the position is written before the next handler reads it;
		// both coordinates are stored as strings.
		AppHost.app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).edit()
				.putString("lat", "46.4769").putString("lon", "11.77").commit();
	}

	/** The list shown by the top fragment. */
	private static ListView list(TrentinoFragmentActivity a) {
		// Idles before looking so a pending fragment change has a chance to land; the assertion
		// message prints whatever fragment is actually on top when it is not a list.
		AppHost.idle(300);
		assertTrue(String.valueOf(a.getStackTopFragment()), a.getStackTopFragment() instanceof TrentinoListFragment);
		return (ListView) a.getStackTopFragment().getView().findViewById(R.id.list_listview);
	}

	private static View row(ListView l, int position) {
		// Builds a fresh row with no convert view, so the adapter's data can be read even when the
		// ListView has laid out no children.
		return l.getAdapter().getView(position, null, l);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts of the given view in the rows from first to the end, or to before the given end. */
	private static List<String> texts(ListView l, int id, int first, int... end) {
		List<String> r = new ArrayList<String>();
		// The optional varargs end is an exclusive bound, and without it the loop runs to the
		// adapter count: texts(l, id, 0, 6) reads rows 0 to 5, and texts(l, id, n - 4) reads the
		// last four rows.
		for (int i = first; i < (end.length > 0 ? end[0] : l.getAdapter().getCount()); i++)
			r.add(text(row(l, i), id));
		return r;
	}

	private static void clickRow(ListView l, int position) {
		// The clicked view is a newly built row, not one on screen, and the id comes from the
		// adapter so listeners keyed on ids get the real value.
		l.performItemClick(row(l, position), position, l.getAdapter().getItemId(position));
		AppHost.idle(300);
	}

	private static String emptyText(TrentinoFragmentActivity a) {
		TextView empty = (TextView) a.getStackTopFragment().getView().findViewById(R.id.list_empty);
		// Gives null rather than the text when the empty view is hidden, so comparing the result
		// with a string also proves the view is visible.
		return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
	}

	/** Plays the order panel's slide to its end, as the device's frames would. */
	private static void playSlide(TrentinoFragmentActivity a) {
		Animation slide = a.getStackTopFragment().getView().findViewById(R.id.list_animation).getAnimation();
		// With no animation attached to list_animation there is nothing to play, so the step is
		// skipped.
		if (slide == null)
			return;
		Transformation t = new Transformation();
		// The first call starts the animation at the current time; the second jumps past start
		// plus duration, so the animation reports its end and its end callbacks run without real
		// frames.
		slide.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		slide.getTransformation(slide.getStartTime() + slide.getDuration() + 1, t);
		AppHost.idle(100);
	}

	/**
	 * Opens each of the six sections and checks their category names. It follows the first
	 * category and the hotel category into their rows, then checks that a section whose area key
	 * is gone shows the generic error toast.
	 */
	@Test
	public void sectionButtonsOpenTheirCategoriesItemsAndHotels() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		standInCanazei();

		home.onClickCosaVedere(null);
		ListView l = list(home);
		assertEquals(Arrays.asList("Culture", "Nature and views"), texts(l, R.id.listitem_name, 0));
		clickRow(l, 0);
		l = list(home);
		assertEquals(Arrays.asList("Church of San Giovanni", "Ladin Museum of Fassa", "Pezol Mill"),
				texts(l, R.id.listitem_title, 0));
		View museum = row(l, 1);
		// One decimal and the unit, which needs the position stored by standInCanazei just above.
		assertTrue(text(museum, R.id.listitem_distance).matches("\\d+\\.\\d Km"));

		home.onClickDoveDormire(null);
		l = list(home);
		// the search and book row comes first
		assertEquals("Hotels and apartments", text(row(l, 1), R.id.listitem_name));
		// Row 1 is the hotels category because the search and book row takes row 0.
		clickRow(l, 1);
		l = list(home);
		assertEquals(HOTELS_AZ, texts(l, R.id.listhotel_title, 0));
		View marmolada = row(l, 1);
		// Stars are counted as child views of the stars container, so a four-star hotel has four
		// children.
		assertEquals(4, ((ViewGroup) marmolada.findViewById(R.id.listhotel_stars)).getChildCount());
		assertEquals("95€", text(marmolada, R.id.listhotel_price_prezzo));
		// 0.0 Km because the stored position is this hotel's own location.
		assertEquals("0.0 Km", text(marmolada, R.id.listhotel_distance));
		assertTrue(text(row(l, 0), R.id.listhotel_distance).matches("\\d+\\.\\d+ Km"));
		ImageView hotelThumb = (ImageView) marmolada.findViewById(R.id.listhotel_image);
		// Thumbnails arrive later; the check waits up to twenty seconds for the drawable's class
		// to be exactly BitmapDrawable, which rules out subclasses.
		assertTrue("thumbnail", AppHost.waitFor(() -> hotelThumb.getDrawable().getClass() == BitmapDrawable.class, 20000));

		home.onClickDoveMangiare(null);
		assertEquals(Arrays.asList("Restaurants and huts"), texts(list(home), R.id.listitem_name, 0));
		home.onClickCosaFare(null);
		assertEquals(Arrays.asList("Sport and wellness", "Itineraries"), texts(list(home), R.id.listitem_name, 0));
		home.onClickTrovaEvento(null);
		assertEquals(Arrays.asList("Events"), texts(list(home), R.id.listitem_name, 0));
		home.onClickGalleriaMedia(null);
		assertEquals(Arrays.asList("Photos", "Videos", "Webcams"), texts(list(home), R.id.listitem_name, 0));

		// a section with no area configured
		TrentinoListFragment shown = (TrentinoListFragment) home.getStackTopFragment();
		// Removing the cosaVedere key leaves that section with no area configured, which the
		// handler reports with the generic error toast.
		home.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).edit().remove("cosaVedere").commit();
		home.onClickCosaVedere(null);
		AppHost.idle(300);
		assertEquals(home.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
		// Identity, not equality: the very same fragment instance must still be on top.
		assertTrue(home.getStackTopFragment() == shown);
	}

	/** Opens the order panel of the top list, picks the order of the given row and lets the panel close. */
	private static void orderBy(TrentinoFragmentActivity a, int row) {
		// Opens the panel with the list's own order button as the clicked view. The first
		// playSlide finishes the opening slide before the row is clicked, and the second finishes
		// the closing slide before the caller reads the list.
		a.showOrderBy(a.getStackTopFragment().getView().findViewById(R.id.list_order_button));
		playSlide(a);
		ListView panel = (ListView) a.getStackTopFragment().getView().findViewById(R.id.orderby_list);
		// The row index also serves as the item id.
		panel.performItemClick(panel.getAdapter().getView(row, null, panel), row, row);
		playSlide(a);
	}

	/**
	 * Checks the refusal of nearest-first without a position, then every row of the hotel order
	 * panel in turn, then the end-date order of the events.
	 */
	@Test
	public void eachOrderOfTheSectionResortsTheList() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		home.onClickDoveDormire(null);
		clickRow(list(home), 1);
		ListView l = list(home);

		// nearest needs a position: without one a warning shows and the list stays
		orderBy(home, 2);
		// Row 2 gives Z–A first; row 0, nearest, is then refused, so the list must keep the Z–A
		// order asserted below.
		orderBy(home, 0);
		assertTrue(AppHost.dialogShows(R.string.servizi_di_locazione));
		AppHost.clickDialogOk();
		// the panel is closed through the strip of list left in sight
		ViewGroup root = (ViewGroup) home.getStackTopFragment().getView().findViewById(R.id.list_root);
		// The strip is taken to be the last child of list_root; clicking it closes the panel.
		root.getChildAt(root.getChildCount() - 1).performClick();
		playSlide(home);
		assertEquals(Arrays.asList("Residence Pian", "Hotel Sella Sport", "Hotel Marmolada Vista", "Garni Ciampedie"),
				texts(l, R.id.listhotel_title, 0));

		// From here a position exists, so row 0 can sort nearest first.
		standInCanazei();
		// One expected order per panel row: 0 nearest, 1 A–Z, 2 Z–A, then the five orders named in
		// the comment inside the list.
		List<List<String>> byRow = Arrays.asList(
				Arrays.asList("Hotel Marmolada Vista", "Hotel Sella Sport", "Residence Pian", "Garni Ciampedie"),
				HOTELS_AZ,
				Arrays.asList("Residence Pian", "Hotel Sella Sport", "Hotel Marmolada Vista", "Garni Ciampedie"),
				// most voted, price down, price up, category down, category up
				Arrays.asList("Hotel Marmolada Vista", "Garni Ciampedie", "Hotel Sella Sport", "Residence Pian"),
				Arrays.asList("Hotel Marmolada Vista", "Hotel Sella Sport", "Garni Ciampedie", "Residence Pian"),
				Arrays.asList("Residence Pian", "Garni Ciampedie", "Hotel Sella Sport", "Hotel Marmolada Vista"),
				Arrays.asList("Hotel Marmolada Vista", "Garni Ciampedie", "Hotel Sella Sport", "Residence Pian"),
				Arrays.asList("Residence Pian", "Garni Ciampedie", "Hotel Sella Sport", "Hotel Marmolada Vista"));
		// Every row is picked on the same list in turn, so each expectation must hold whatever
		// order the previous row left.
		for (int row = 0; row < byRow.size(); row++) {
			orderBy(home, row);
			assertEquals("order " + row, byRow.get(row), texts(l, R.id.listhotel_title, 0));
		}

		// the events offer their end date
		home.onClickTrovaEvento(null);
		clickRow(list(home), 0);
		// Row 3 on the event list orders by end date, giving the expected order below.
		orderBy(home, 3);
		assertEquals(Arrays.asList("Mercatino di Natale", "Marcialonga", "Carnevale ladino", "Gran Festa da d'Istà"),
				texts(list(home), R.id.listitem_title, 0));
	}

	/**
	 * The around-me button starts the map with isAroundMe set, and the map's list button starts
	 * the around-me list. Its rows put the places to see first and the hotels last, each group
	 * nearest first.
	 */
	@Test
	public void aroundMeListsThePlacesNearestFirst() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		standInCanazei();
		home.onClickAroundMe(null);
		assertTrue(shadowOf(home).peekNextStartedActivity().getBooleanExtra("isAroundMe", false));
		// the map first; its list button opens the list
		Activity map = AppHost.followStartedActivity(home);
		map.findViewById(R.id.map_list_button).performClick();
		ListView l = list((TrentinoAroundMeActivity) AppHost.followStartedActivity(map));
		// the places to see come first
		assertEquals(Arrays.asList("San Nicolò Valley", "Pezol Mill", "Church of San Giovanni", "Ladin Museum of Fassa",
				"Ciampedie viewpoint", "Soraga lake"), texts(l, R.id.listitem_title, 0, 6));
		// n - 4 addresses the last four rows, which hold the four hotels.
		int n = l.getAdapter().getCount();
		assertEquals(Arrays.asList("Hotel Marmolada Vista", "Hotel Sella Sport", "Residence Pian", "Garni Ciampedie"),
				texts(l, R.id.listhotel_title, n - 4));
		// the same list without places shows the hotels alone
		ListView alone = new ListView(home);
		// An adapter given a null first cursor and only the hotels cursor must still map position
		// 0 to the nearest hotel, through both getItem and getView.
		ListDoubleCursorAdapter hotels = new ListDoubleCursorAdapter(home, null, DBManager.getInstance(home).getHotelsByDistance(), alone);
		Cursor first = (Cursor) hotels.getItem(0);
		assertEquals("Hotel Marmolada Vista", first.getString(first.getColumnIndex("name")));
		assertEquals("Hotel Marmolada Vista", text(hotels.getView(0, null, alone), R.id.listhotel_title));
	}

	/**
	 * Marks one item as added and gives one hotel a note, so My Trentino lists exactly those two:
	 * the item first and starred, the hotel second with its note shown.
	 */
	@Test
	public void myTrentinoListsTheAddedPlacesWithTheirNotesUntilRemoved() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		DBManager db = DBManager.getInstance(home);
		db.updateMyTrentinoItem("1001", "1", 1);
		db.updateNoteHotel("2002", "2", "Breakfast from 7");
		home.onClickMyTrentino(null);
		TrentinoMyTrentinoActivity my = (TrentinoMyTrentinoActivity) AppHost.followStartedActivity(home);
		ListView l = list(my);
		assertEquals(2, l.getAdapter().getCount());
		View museum = row(l, 0), garni = row(l, 1);
		assertEquals("Ladin Museum of Fassa", text(museum, R.id.listitem_title));
		assertEquals(View.VISIBLE, museum.findViewById(R.id.listitem_starred).getVisibility());
		assertEquals("Garni Ciampedie", text(garni, R.id.listhotel_title));
		assertEquals(View.VISIBLE, garni.findViewById(R.id.my_note).getVisibility());

		// from the hotel's detail, both are removed; back in the list they are gone
		clickRow(l, 1);
		assertTrue(my.getStackTopFragment() instanceof TrentinoDetailFragment);
		// Both are cleared in the database while the detail is open: flag 0 takes the item out and
		// an empty note takes the hotel out.
		db.updateMyTrentinoItem("1001", "1", 0);
		db.updateNoteHotel("2002", "2", "");
		// The long idle lets the writes and any pending work settle before going back.
		AppHost.idle(1500);
		// Back pops the detail; the list shown again must have reloaded, since it now has no rows
		// and shows the My Trentino empty text.
		my.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, list(my).getAdapter().getCount());
		assertEquals(my.getString(R.string.no_item_my_trentino), emptyText(my));
	}

	/** True when a text view under the view shows the text. */
	private static boolean shows(View v, String text) {
		// Depth-first: the view itself is checked before its children, and the first match stops
		// the walk.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private static ListView search(TrentinoCercaActivity a, String words) {
		// Types the words into the top fragment's search box and presses its button, then returns
		// the list on top once it has settled.
		View root = a.getStackTopFragment().getView();
		((EditText) root.findViewById(R.id.list_search_text)).setText(words);
		root.findViewById(R.id.list_search_button).performClick();
		return list(a);
	}

	/**
	 * Lower-case words find mixed-case names, items come before hotels, and every word must match.
	 * No match shows the no-results text, and a hotel row opens a detail that shows its name.
	 */
	@Test
	public void searchFindsItemsAndHotelsByNameAndOpensTheirDetail() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		home.onClickCerca(null);
		TrentinoCercaActivity cerca = (TrentinoCercaActivity) AppHost.followStartedActivity(home);

		ListView l = search(cerca, "ciampedie");
		assertEquals(2, l.getAdapter().getCount());
		assertEquals("Ciampedie viewpoint", text(row(l, 0), R.id.listitem_title));
		assertEquals("Garni Ciampedie", text(row(l, 1), R.id.listhotel_title));
		// every word must be in the name
		assertEquals(Arrays.asList("Hotel Sella Sport"), texts(search(cerca, "hotel sport"), R.id.listhotel_title, 0));
		assertEquals(0, search(cerca, "zzz").getAdapter().getCount());
		assertEquals(cerca.getString(R.string.list_no_results), emptyText(cerca));

		l = search(cerca, "ciampedie");
		clickRow(l, 1);
		assertTrue(cerca.getStackTopFragment() instanceof TrentinoDetailFragment);
		assertTrue(shows(cerca.getStackTopFragment().getView(), "Garni Ciampedie"));
	}
}
