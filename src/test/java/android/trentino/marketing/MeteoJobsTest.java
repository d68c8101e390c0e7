/*
 * Robolectric tests that start the app with its data, wait until the forecast sits in the shared
 * preferences under "meteo", and then drive the home slideshow and the weather screen. Each test
 * polls that cached JSON and the pager's adapter through AppHost's waits, because downloads and
 * the loading dialog finish asynchronously. The tests also cover the city chooser popup,
 * refreshing the forecast, cancelling and leaving the screen during a download, and an unreachable
 * content server. Shrinking the cached forecast to one city before a refresh lets a five-city
 * result prove that a new download replaced it.
 */
package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoMeteoActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.objects.Meteo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

@RunWith(RobolectricTestRunner.class)
public class MeteoJobsTest {

	/**
	 * Fetched again on every call so the polling lambdas read the values the app has just
	 * committed to the same preferences file.
	 */
	private static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
	}

	/**
	 * Asks the pager's adapter for the page at the current position and reads its city label; the
	 * page's view must already exist, since getView() is dereferenced without a check.
	 */
	private static String pageCity(TrentinoMeteoActivity m, ViewPager pager) {
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return ((TextView) page.getView().findViewById(R.id.meteo_page_city)).getText().toString();
	}

	/**
	 * The click handler is called with a null view, and followStartedActivity turns the intent the
	 * home started into a running weather activity.
	 */
	private static TrentinoMeteoActivity openMeteo(TrentinoHomeActivity home) throws Exception {
		home.onClickMeteo(null);
		TrentinoMeteoActivity m = (TrentinoMeteoActivity) AppHost.followStartedActivity(home);
		// the loading dialog stays 2 s before the screen jumps to the nearest city
		AppHost.waitFor(() -> AppHost.shownDialog() == null, 5000);
		// The extra idle after the dialog closes lets the pager settle on its page before callers
		// read getCurrentItem().
		AppHost.idle(200);
		return m;
	}

	@Test
	public void meteoShowsCityPagesJumpsToNearestChoosesAndRefreshes() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		// the home slideshow: the forecast downloaded from the content server, cached under "meteo"
		assertTrue(AppHost.waitFor(() -> prefs().getString("meteo", null) != null, 10000));
		ViewGroup flipperArea = (ViewGroup) home.findViewById(R.id.flipper_container);
		assertTrue(AppHost.waitFor(() -> flipperArea.getChildCount() > 0, 5000));
		ViewGroup flipper = (ViewGroup) flipperArea.getChildAt(0);
		// One slide per city of the cached forecast, five in this data.
		assertEquals(5, flipper.getChildCount());
		assertEquals("CAMPITELLO DI FASSA", ((TextView) flipper.getChildAt(0).findViewById(R.id.meteo_slider_view_city)).getText().toString());
		assertNotNull(((android.widget.ImageView) flipper.getChildAt(0).findViewById(R.id.meteo_slider_view_image)).getDrawable());

		// stored position by Moena: the screen opens on its page, from the cached forecast
		prefs().edit().putString("lat", "46.38").putString("lon", "11.66").commit();
		// The position is stored before opening because the screen chooses the nearest city from
		// "lat" and "lon" when it opens.
		TrentinoMeteoActivity m = openMeteo(home);
		ViewPager pager = (ViewPager) m.findViewById(R.id.meteo_pager);
		assertEquals(5, pager.getAdapter().getCount());
		// Moena is the fifth city, so the nearest-city jump lands on index 4, the last page.
		assertEquals(4, pager.getCurrentItem());
		assertEquals("MOENA", pageCity(m, pager));
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 4);
		assertTrue(((TextView) page.getView().findViewById(R.id.meteo_page_max0)).getText().toString().endsWith("°C"));
		assertNotNull(((android.widget.ImageView) page.getView().findViewById(R.id.meteo_page_icon0)).getDrawable());
		// On the last page there is nothing to the right, so the right arrow is hidden.
		assertEquals(View.GONE, m.findViewById(R.id.meteo_go_right).getVisibility());

		// the city chooser: its rows are the cities, a row opens that city's page
		m.findViewById(R.id.meteo_chooser).performClick();
		AppHost.idle(200);
		ListView list = (ListView) m.findViewById(R.id.popup_list);
		assertNotNull(list);
		// Chooser rows carry the cities' mixed-case names, while the page labels are upper case.
		assertEquals("Canazei", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.popup_list_row_text)).getText().toString());
		// Row 1 is clicked with position 1 and id 1; the pager then shows page 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AppHost.idle(200);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("CAMPITELLO DI FASSA", pageCity(m, pager));
		// The popup closes after a choice, so its list is no longer in the activity's views.
		assertEquals(null, m.findViewById(R.id.popup_list));

		// refresh downloads the forecast again, replacing a cached one of a single city
		Meteo one = new Gson().fromJson(prefs().getString("meteo", null), Meteo.class);
		// A one-city cache makes a finished refresh visible as a length of 5.
		one.City = new Meteo.City[] { one.City[0] };
		prefs().edit().putString("meteo", new Gson().toJson(one)).commit();
		m.findViewById(R.id.meteo_updater).performClick();
		// The cache is awaited first, then the dialog closing and the adapter being rebuilt from
		// the new forecast.
		assertTrue(AppHost.waitFor(() -> new Gson().fromJson(prefs().getString("meteo", null), Meteo.class).City.length == 5, 10000));
		assertTrue(AppHost.waitFor(() -> AppHost.shownDialog() == null && pager.getAdapter().getCount() == 5, 5000));
	}

	/**
	 * Leaves only the first city in the cached forecast so a later refresh shows up as five cities
	 * again.
	 */
	private static void cacheOneCity() {
		Meteo one = new Gson().fromJson(prefs().getString("meteo", null), Meteo.class);
		one.City = new Meteo.City[] { one.City[0] };
		prefs().edit().putString("meteo", new Gson().toJson(one)).commit();
	}

	@Test
	public void refreshAfterACancelledLoadingAndRefreshWhileAwayShowTheNewForecast() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		assertTrue(AppHost.waitFor(() -> prefs().getString("meteo", null) != null, 10000));
		TrentinoMeteoActivity m = openMeteo(home);
		ViewPager pager = (ViewPager) m.findViewById(R.id.meteo_pager);
		// the loading dialog cancelled, then refresh tapped again
		cacheOneCity();
		m.findViewById(R.id.meteo_updater).performClick();
		// shownDialog() must return the loading dialog straight after the click, or this call
		// fails with a null pointer.
		AppHost.shownDialog().cancel();
		// Three seconds pass so the cancelled load can run out before refresh is tapped a second
		// time.
		AppHost.idle(3000);
		m.findViewById(R.id.meteo_updater).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.shownDialog() == null && pager.getAdapter().getCount() == 5, 10000));
		// the screen left during the download and shown again after it
		cacheOneCity();
		m.findViewById(R.id.meteo_updater).performClick();
		// Pausing and stopping while the download is running, then restarting, checks that the
		// result still reaches the screen once it is shown again.
		HomeJobsTest.controller(m).pause().stop();
		AppHost.idle(3000);
		HomeJobsTest.controller(m).restart().resume();
		assertTrue(AppHost.waitFor(() -> AppHost.shownDialog() == null && pager.getAdapter().getCount() == 5, 5000));
	}

	@Test
	public void cachedForecastOfTodayIsShownWithoutServerAndRefreshFailureShowsTheError() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		assertTrue(AppHost.waitFor(() -> prefs().getString("meteo", null) != null, 10000));
		// the content server is no longer reachable
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		// "uriServices" holds host and port only, with no scheme.
		prefs().edit().putString("uriServices", "127.0.0.1:" + port).commit();

		TrentinoMeteoActivity m = openMeteo(home);
		ViewPager pager = (ViewPager) m.findViewById(R.id.meteo_pager);
		// Today's cached forecast is shown from the preferences without contacting the server, and
		// no error dialog appears.
		assertEquals(5, pager.getAdapter().getCount());
		assertFalse(AppHost.dialogShows(R.string.trentino_meteo_error));

		m.findViewById(R.id.meteo_updater).performClick();
		// Only an explicit refresh reaches the server, and its failure brings up the weather error
		// dialog.
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.trentino_meteo_error), 10000));
		// the cached forecast stays shown
		assertEquals(5, pager.getAdapter().getCount());
	}
}
