/*
 * Robolectric tests of the search and book form, opened from the first row of the sleep section on
 * the home screen. Small helpers find views by exact text, click list rows built fresh from their
 * adapters, send the back key, and turn wheels, each followed by an idle so handlers run. The
 * places picker is a separate activity: returnFrom pauses it, hands its result to the home and
 * destroys it through the controllers AppHost keeps in a private map. The tests fill every field,
 * run the search, check the stay prices, open a hotel and one of its rooms, and cover the picker
 * being recreated, empty lookups, date correction and an unreachable hotel server.
 */
package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoPopupPlacesActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.home.fragment.TrentinoDetailFragment;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.trentino.marketing.home.fragment.TrentinoRoomDetailFragment;
import android.trentino.marketing.home.fragment.TrentinoSearchAndBookFragment;
import android.trentino.marketing.objects.SearchPair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import it.sybevia.android.it.R;
import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class SearchAndBookJobsTest {

	/** The view under root showing exactly this text, or null. */
	private static View withText(View root, String text) {
		// Depth-first over the view tree, returning the first view in child order whose whole text
		// equals the given string.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/**
	 * Rows are built from the adapter with no recycled view, not taken from the list's children,
	 * so rows that are not laid out can still be found; the test fails if no row matches.
	 */
	private static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (withText(row, text) != null) {
				// Position and the adapter's item id are passed as a real tap on the list would
				// pass them.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				AppHost.idle(300);
				return;
			}
		}
		fail("no row " + text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void click(View v) {
		v.performClick();
		AppHost.idle(300);
	}

	private static void back(Activity a) {
		// The key event goes straight to the activity's onKeyDown; the tests use it to close the
		// form's in-window popups.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.idle(300);
	}

	/** A wheel turned by the user to the given row. */
	private static void turn(Activity a, int wheelId, int index) {
		((WheelView) a.findViewById(wheelId)).setCurrentItem(index, true);
		// The animated setCurrentItem is the wheel call a user's scroll ends in, and the short
		// idle lets its change listeners fire.
		AppHost.idle(100);
	}

	/** The search and book form, opened from the sleep section's search-and-book row. */
	private static TrentinoSearchAndBookFragment openForm(TrentinoHomeActivity home) {
		home.onClickDoveDormire(null);
		AppHost.idle(500);
		// the first row of the sleep section is the search and book one
		ListView list = (ListView) home.findViewById(R.id.list_listview);
		// The row is clicked with position 0 and its adapter id, and the fragment that click
		// pushes is read from the top of the home's stack.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		AppHost.idle(300);
		Fragment f = home.getStackTopFragment();
		assertTrue(f instanceof TrentinoSearchAndBookFragment);
		return (TrentinoSearchAndBookFragment) f;
	}

	/** The popup activity finished: its result goes back to the home, which comes to the front. */
	@SuppressWarnings("unchecked")
	private static void returnFrom(Activity popup, Activity home) throws Exception {
		// Mirrors what the system does when an activity finishes: the popup pauses, its result
		// code and intent reach the home as a reply to the popup's own intent, the home restarts
		// and resumes, and only then is the popup stopped and destroyed.
		assertTrue(popup.isFinishing());
		java.lang.reflect.Field f = AppHost.class.getDeclaredField("controllers");
		f.setAccessible(true);
		Map<Activity, ActivityController<?>> controllers = (Map<Activity, ActivityController<?>>) f.get(null);
		controllers.get(popup).pause();
		shadowOf(home).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		controllers.get(home).restart().resume();
		// The popup is taken out of AppHost's map so later lookups cannot reach the destroyed
		// activity.
		controllers.remove(popup).stop().destroy();
		AppHost.idle(300);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void placesPickedStayWhenThePickerIsRecreated() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		click(openForm(home).getView().findViewById(R.id.snb_row_place).findViewById(R.id.snb_clickable));
		// the intent as the system keeps it, apart from the list the picker edits
		Intent sent = new Intent(shadowOf(home).peekNextStartedActivity());
		sent.putExtra(TrentinoPopupPlacesActivity.EXTRA_ITEMS,
				new ArrayList<SearchPair>((List<SearchPair>) sent.getSerializableExtra(TrentinoPopupPlacesActivity.EXTRA_ITEMS)));
		TrentinoPopupPlacesActivity places = (TrentinoPopupPlacesActivity) AppHost.followStartedActivity(home);
		clickRow((ListView) places.findViewById(R.id.regions_listview), "Upper Val di Fassa");
		clickRow((ListView) places.findViewById(R.id.cities_listview), "Canazei");
		// recreated from that intent and its saved state, as after the system ended the app in the background
		Bundle saved = new Bundle();
		HomeJobsTest.controller(places).saveInstanceState(saved);
		// setup(saved) creates the activity from `sent` and restores it from the bundle the old
		// instance saved.
		places = Robolectric.buildActivity(TrentinoPopupPlacesActivity.class, sent).setup(saved).get();
		assertEquals("Canazei", places.getItems().get(0).description);
	}

	@Test
	public void searchFromTheFormListsHotelsWithStayPricesAndOpensRoom() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		View form = openForm(home).getView();
		// The advanced search shows the extra rows used below, such as type, clubs, services,
		// price and meal.
		click(form.findViewById(R.id.snb_advanced_search));

		// place: a region, then two of its towns
		click(form.findViewById(R.id.snb_row_place).findViewById(R.id.snb_clickable));
		Activity places = AppHost.followStartedActivity(home);
		assertTrue(places instanceof TrentinoPopupPlacesActivity);
		clickRow((ListView) places.findViewById(R.id.regions_listview), "Upper Val di Fassa");
		clickRow((ListView) places.findViewById(R.id.cities_listview), "Canazei");
		clickRow((ListView) places.findViewById(R.id.cities_listview), "Campitello di Fassa");
		click(places.findViewById(R.id.popup_done_button));
		returnFrom(places, home);
		// The chosen towns are joined with ", " in the order they were clicked.
		assertEquals("Canazei, Campitello di Fassa", text(form.findViewById(R.id.snb_row_place), R.id.snb_select));

		// type, clubs and services: multiple choice lists
		Object[][] choices = { { R.id.snb_row_type, new String[] { "Hotel" } },
				{ R.id.snb_row_club, new String[] { "Wellness Hotel", "Bike Hotel" } },
				{ R.id.snb_row_facilities, new String[] { "Free Wi-Fi" } } };
		// Each entry pairs a form row with the names to tick; multiple-choice popups stay open, so
		// back closes them, and the row then shows the names joined in order.
		for (Object[] c : choices) {
			click(form.findViewById((Integer) c[0]).findViewById(R.id.snb_clickable));
			for (String name : (String[]) c[1])
				clickRow((ListView) home.findViewById(R.id.popup_list), name);
			back(home);
			assertEquals(String.join(", ", (String[]) c[1]), text(form.findViewById((Integer) c[0]), R.id.snb_select));
		}

		// price wheels: minimum 500, maximum 1400
		click(form.findViewById(R.id.snb_row_price).findViewById(R.id.snb_clickable));
		turn(home, R.id.min_price_wheel, 10);
		turn(home, R.id.max_price_wheel, 28);
		back(home);
		// The pattern allows a currency sign or other text before each amount.
		assertTrue(text(form.findViewById(R.id.snb_row_price), R.id.snb_select).matches(".*500 - .*1400"));

		// meal: one choice, the popup closes
		click(form.findViewById(R.id.snb_row_mealCode).findViewById(R.id.snb_clickable));
		// A single-choice list closes its popup on the click, so no back is sent here.
		clickRow((ListView) home.findViewById(R.id.popup_list), "Half board");
		assertEquals("Half board", text(form.findViewById(R.id.snb_row_mealCode), R.id.snb_select));

		// stars 3 and 4
		for (int id : new int[] { R.id.snb_btn_three_star, R.id.snb_btn_four_star })
			form.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(form.findViewById(R.id.snb_btn_four_star).isSelected());

		// people: two adults and a child of 2, its age from the wheel
		click(form.findViewById(R.id.snb_btn_howmany));
		// Adding a child creates its entry in the children layout; clicking that entry opens the
		// age wheel, and index 2 gives the age 2.
		click(home.findViewById(R.id.children_row).findViewById(R.id.snb_people_add));
		click(((ViewGroup) home.findViewById(R.id.snb_people_children_layout)).getChildAt(0));
		turn(home, R.id.popup_wheel, 2);
		back(home);
		assertEquals("2 " + home.getString(R.string.anni),
				text(((ViewGroup) home.findViewById(R.id.snb_people_children_layout)).getChildAt(0), R.id.snb_people_count));
		click(home.findViewById(R.id.popup_done_button));
		assertTrue(text(form, R.id.snb_selected_values).contains("2 " + home.getString(R.string.adulti) + ", 1 " + home.getString(R.string.bambini)));

		// the search: a stay of the default five nights
		click(form.findViewById(R.id.snb_btn_search));
		assertTrue(AppHost.waitFor(() -> home.getStackTopFragment() instanceof TrentinoListFragment, 10000));
		ListView results = (ListView) home.getStackTopFragment().getView().findViewById(R.id.list_listview);
		// One hotel per chosen town passes all the filters.
		assertEquals(2, results.getAdapter().getCount());
		// half board, the child free: 5 x 2 x (95 + 25) at Canazei, 5 x 2 x (65 + 18) at Campitello
		View first = results.getAdapter().getView(0, null, results);
		assertEquals("Hotel Marmolada Vista", text(first, R.id.listhotel_title));
		assertEquals("1200€", text(first, R.id.listhotel_price_prezzo));
		assertEquals("830€", text(results.getAdapter().getView(1, null, results), R.id.listhotel_price_prezzo));

		// the hotel: only its room within the price, and the room's detail
		clickRow(results, "Hotel Marmolada Vista");
		assertTrue(AppHost.waitFor(() -> home.getStackTopFragment() instanceof TrentinoDetailFragment, 5000));
		AppHost.idle(500);
		View detail = home.getStackTopFragment().getView();
		assertNotNull(withText(detail, "Comfort double"));
		// The suite is missing because the hotel's detail lists only rooms within the chosen price
		// range.
		assertEquals(null, withText(detail, "Junior suite"));
		View cell = withText(detail, "Comfort double");
		// The room's name sits inside a clickable cell, so the climb stops at the first ancestor
		// with a click listener.
		while (!cell.hasOnClickListeners())
			cell = (View) cell.getParent();
		click(cell);
		assertTrue(AppHost.waitFor(() -> home.getStackTopFragment() instanceof TrentinoRoomDetailFragment, 5000));
		View room = home.getStackTopFragment().getView();
		assertEquals("Comfort double", text(room, R.id.room_name));
		assertTrue(text(room, R.id.room_price).contains("1200"));
	}

	@Test
	public void aLookupWithoutRowsOpensAnEmptyPopup() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		// The club lookup rows are deleted after start-up but before the form reads them, so the
		// club popup is built from no rows.
		DetailJobsTest.sql("DELETE FROM lookupNames WHERE type = ?", "club");
		View form = openForm(home).getView();
		click(form.findViewById(R.id.snb_row_club).findViewById(R.id.snb_clickable));
		assertEquals(0, ((ListView) home.findViewById(R.id.popup_list)).getAdapter().getCount());
	}

	@Test
	public void checkOutOnTheCheckInMovesTheCheckInFourDaysBackAndUnreachableServerShowsItsMessage() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		View form = openForm(home).getView();
		// Expected dates are built from the current year, so the test does not depend on when it
		// runs.
		int year = Calendar.getInstance().get(Calendar.YEAR);

		// check-out on the 10th, two years on; check-in on 10 January of next year
		click(form.findViewById(R.id.snb_btn_check_out));
		turn(home, R.id.wheel_year, 2);
		turn(home, R.id.wheel_day, 9);
		back(home);
		click(form.findViewById(R.id.snb_btn_check_in));
		turn(home, R.id.wheel_year, 1);
		turn(home, R.id.wheel_month, 0);
		turn(home, R.id.wheel_day, 9);
		back(home);
		assertTrue(text(form, R.id.snb_selected_values).contains("10/01/" + (year + 1) + " "));

		// the check-out chosen on the check-in day
		click(form.findViewById(R.id.snb_btn_check_out));
		// Only month and year are turned, so the check-out keeps day 10 and lands on the check-in
		// day, 10 January next year.
		turn(home, R.id.wheel_month, 0);
		turn(home, R.id.wheel_year, 1);
		back(home);
		String dates = text(form, R.id.snb_selected_values);
		// With check-out equal to check-in, the form moves the check-in four days back, from 10/01
		// to 06/01 of the same year, and keeps the check-out.
		assertTrue(dates, dates.contains("06/01/" + (year + 1) + " ") && dates.contains("10/01/" + (year + 1)));

		// the hotel search server cannot be reached
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		// "hotel_base_url" is replaced by the closed local port, so the hotel search request fails
		// to connect.
		home.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).edit()
				.putString("hotel_base_url", "http://127.0.0.1:" + port + "/hotels/").commit();
		click(form.findViewById(R.id.snb_btn_search));
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.search_and_book_connection_error), 10000));
		// After the error the form stays on top of the stack and no results list is pushed.
		assertTrue(home.getStackTopFragment() instanceof TrentinoSearchAndBookFragment);
	}
}
