package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.trentino.marketing.activity.TrentinoCercaActivity;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoInfoActivity;
import android.trentino.marketing.activity.TrentinoMappaFragmentGroupActivity;
import android.trentino.marketing.activity.TrentinoMeteoActivity;
import android.trentino.marketing.activity.TrentinoMyTrentinoActivity;
import android.trentino.marketing.activity.TrentinoSettingsActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.trentino.marketing.utils.FileStorageManager;
import android.trentino.marketing.view.SimpleIstanzeDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import it.sybevia.android.it.R;

/** The home jobs: position, nearby-guide offer, home menu, navigation. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	private static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
	}

	private static Location fix(String provider, double lat, double lon, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static void simulate(Activity a, Location l) {
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppHost.idle(100);
	}

	/** The home activity started again, as its restartHomeActivity asks, up to its home menu. */
	static TrentinoHomeActivity restart(TrentinoHomeActivity home) throws Exception {
		return shown(relaunch(home));
	}

	private static TrentinoHomeActivity relaunch(TrentinoHomeActivity home) throws Exception {
		home.restartHomeActivity();
		Activity a = home;
		while (shadowOf(a).peekNextStartedActivity() != null) {
			// the language the app forced is shared by the activities that follow, as in AppHost
			RuntimeEnvironment.setQualifiers("+" + java.util.Locale.getDefault().getLanguage());
			a = AppHost.followStartedActivity(a);
		}
		return (TrentinoHomeActivity) a;
	}

	private static TrentinoHomeActivity shown(TrentinoHomeActivity again) {
		assertTrue(AppHost.waitFor(() -> AppHost.homeMenuShown(again), 20000));
		// the old activity, resumed for its new intent, has its update check end
		AppHost.idle(3000);
		return again;
	}

	/** The fragment's own view, inside the frame the support library puts around it. */
	private static ViewGroup content(Fragment f) {
		ViewGroup v = (ViewGroup) f.getView();
		return v.getClass().getSimpleName().equals("NoSaveStateFrameLayout") ? (ViewGroup) v.getChildAt(0) : v;
	}

	/** True when the view shows a picture read from the storage, not one of the app's own. */
	private static boolean fromFile(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable && resId(v.getDrawable()) <= 0;
	}

	private static int resId(Drawable d) {
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void positionKeepsTheMostAccurateFixAndStopsAfterBothProviders() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		simulate(home, fix(LocationManager.NETWORK_PROVIDER, 46.43, 11.70, 50));
		assertEquals("46.43", prefs().getString("lat", null));
		assertEquals("11.7", prefs().getString("lon", null));
		// a less accurate fix is not kept; with it both providers have given one and both stop
		simulate(home, fix(LocationManager.GPS_PROVIDER, 46.10, 11.10, 200));
		assertEquals("46.43", prefs().getString("lat", null));
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		simulate(home, fix(LocationManager.GPS_PROVIDER, 46.20, 11.20, 5));
		assertEquals("46.43", prefs().getString("lat", null));
	}

	@Test
	public void nearbyGuideOfferedInRangeAndItsNeverIsKept() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		AppHost.idle(3000); // the update check ends (nothing new)
		// far from every guide: no offer
		simulate(home, fix(LocationManager.NETWORK_PROVIDER, 41.90, 12.50, 500));
		assertFalse(AppHost.shownDialog() instanceof SimpleIstanzeDialog);
		// in Vigo di Fassa: the Val di Fassa guide is offered
		simulate(home, fix(LocationManager.GPS_PROVIDER, 46.42, 11.67, 10));
		assertTrue(AppHost.shownDialog() instanceof SimpleIstanzeDialog);
		assertEquals(home.getString(R.string.language).equals("it") ? "Scopri la guida della Val di Fassa" : "Discover the guide to Val di Fassa",
				((TextView) AppHost.shownDialog().findViewById(R.id.simple_dialog_text)).getText().toString());
		AppHost.shownDialog().findViewById(R.id.simple_dialog_cancel).performClick();
		assertFalse(prefs().getBoolean("instance" + home.getString(R.string.language), true));
		// on the next start the offer is not made again
		home = restart(home);
		simulate(home, fix(LocationManager.GPS_PROVIDER, 46.42, 11.67, 5));
		assertNull(AppHost.shownDialog());
	}

	@Test
	public void homeMenuShowsTheDataImagesWeatherUpdateAndButtons() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		ViewGroup v = content(home.getStackTopFragment());
		assertEquals(home.getString(R.string.update_date, "10/12/2026"),
				((TextView) v.findViewById(R.id.home_update_text)).getText().toString());
		// the weather of the area's towns, one page each, flipping
		ViewGroup meteo = (ViewGroup) v.findViewById(R.id.flipper_container);
		assertTrue(AppHost.waitFor(() -> meteo.getChildCount() > 0, 10000));
		ViewFlipper flipper = (ViewFlipper) meteo.getChildAt(0);
		assertTrue(flipper.getChildCount() > 1 && flipper.isFlipping());
		String town = ((TextView) flipper.getChildAt(0).findViewById(R.id.meteo_slider_view_city)).getText().toString();
		assertTrue(town, town.length() > 0 && town.equals(town.toUpperCase()));
		assertNotNull(prefs().getString("meteo", null));
		// the data's home and splash images are downloaded, and shown from the next start on
		assertEquals(R.drawable.home, resId(((ImageView) v.getChildAt(0)).getDrawable()));
		String base = prefs().getString("image_base_url", "") + "app/iphone/";
		for (String img : new String[] { "home_fassa.png", "splash_fassa.png" })
			assertTrue(img, AppHost.waitFor(() -> FileStorageManager.readFileFromStorage(home, "Pictures",
					FileStorageManager.getFileNameFromURL(base + img)) != null, 10000));
		// info and settings
		v.findViewById(R.id.drawer_info_button).performClick();
		assertEquals(TrentinoInfoActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		v.findViewById(R.id.home_settings).performClick();
		assertEquals(TrentinoSettingsActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		TrentinoHomeActivity again;
		synchronized (DBManager.getInstance(home)) { // the database is busy opening: the splash stays
			again = relaunch(home);
			Fragment splash = again.getSupportFragmentManager().findFragmentById(again.getLayoutID());
			assertTrue(fromFile((ImageView) content(splash).getChildAt(0)));
		}
		shown(again);
		v = content(again.getStackTopFragment());
		assertTrue(fromFile((ImageView) v.getChildAt(0)));

		// an update on the server, found when the user comes back: the badge and the popup,
		// which opens the settings
		prefs().edit().putString("max_update", "2026-12-01 10:30:00").commit();
		controller(again).pause().stop().restart().resume();
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.update_available), 15000));
		assertEquals(R.drawable.pref_alert, resId(((ImageView) v.findViewById(R.id.home_settings)).getDrawable()));
		TextView popup = (TextView) v.findViewById(R.id.home_popup);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertTrue(popup.getText().toString().contains(again.getString(R.string.update_popup_found_line1)));
		popup.performClick();
		assertEquals(TrentinoSettingsActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDatabaseThatCannotOpenKeepsItsErrorWhenTheUserComesBack() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		AppHost.idle(3000);
		// the database's place is taken by a folder
		DBManager.getInstance(home).closeDB();
		android.database.sqlite.SQLiteDatabase.deleteDatabase(home.getDatabasePath(DBManager.DB_NAME));
		home.getDatabasePath(DBManager.DB_NAME).mkdirs();
		TrentinoHomeActivity again = relaunch(home);
		String error = again.getString(R.string.error_data);
		assertTrue(AppHost.waitFor(() -> DetailJobsTest.text(again.getWindow().getDecorView(), error) != null, 10000));
		controller(again).pause().stop().restart().resume();
		AppHost.idle(300);
		assertNotNull(DetailJobsTest.text(again.getWindow().getDecorView(), error));
	}

	@Test
	public void aRotationWhileTheDataLoadsShowsTheHomeMenuOnce() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		TrentinoHomeActivity again;
		synchronized (DBManager.getInstance(home)) { // the database is busy opening: the splash stays
			again = (TrentinoHomeActivity) controller(relaunch(home)).recreate().get();
		}
		shown(again);
		AppHost.idle(1000);
		assertTrue(AppHost.homeMenuShown(again));
	}

	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> controller(Activity a) throws Exception {
		java.lang.reflect.Field f = AppHost.class.getDeclaredField("controllers");
		f.setAccessible(true);
		return ((Map<Activity, ActivityController<? extends Activity>>) f.get(null)).get(a);
	}

	/** The back key pressed and released, as the device hands it to the activity. */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void clickRow(TrentinoListFragment f, int position) {
		ListView list = (ListView) content(f).findViewById(R.id.list_listview);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		AppHost.idle(300);
	}

	@Test
	public void navigationBackThroughTheStackAndHomeFromAnywhere() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		Fragment menu = home.getStackTopFragment();
		home.onClickCosaVedere(null);
		// a second section tapped during the slide is dropped, and leaves the slide's lock as it was
		home.onClickDoveMangiare(null);
		AppHost.idle(300);
		TrentinoListFragment sections = (TrentinoListFragment) home.getStackTopFragment();
		AppHost.idle(1000);
		clickRow(sections, 0);
		Fragment category = home.getStackTopFragment();
		assertNotSame(sections, category);
		AppHost.idle(1000);
		// back slides to the previous list; a second back during the slide is ignored
		back(home);
		back(home);
		assertSame(sections, home.getStackTopFragment());
		AppHost.idle(1000);
		assertTrue(sections.isAdded());
		// the action bar's home button goes back to the home menu
		clickRow(sections, 0);
		AppHost.idle(1000);
		home.findViewById(R.id.actionbar_home_button).performClick();
		AppHost.idle(1000);
		assertSame(menu, home.getStackTopFragment());
		assertTrue(menu.isAdded());
		// the action bar's screens
		int[] buttons = { R.id.actionbar_cerca_button, R.id.actionbar_mytrentino_button, R.id.actionbar_aroundme_button };
		Class<?>[] screens = { TrentinoCercaActivity.class, TrentinoMyTrentinoActivity.class,
				TrentinoMappaFragmentGroupActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// from another screen of the action bar, home finishes it and the home menu shows again
		home.onClickCosaVedere(null);
		AppHost.idle(1000);
		home.findViewById(R.id.actionbar_meteo_button).performClick();
		Intent request = shadowOf(home).peekNextStartedActivity();
		Activity meteo = AppHost.followStartedActivity(home);
		assertTrue(meteo instanceof TrentinoMeteoActivity);
		assertFalse(meteo.findViewById(R.id.actionbar_meteo_button).isEnabled());
		meteo.findViewById(R.id.actionbar_home_button).performClick();
		assertTrue(meteo.isFinishing());
		shadowOf(home).receiveResult(request, shadowOf(meteo).getResultCode(), shadowOf(meteo).getResultIntent());
		controller(home).restart().resume();
		AppHost.idle(500);
		assertSame(menu, home.getStackTopFragment());
		// home, here and from another screen, with the home menu on top leaves it alone
		home.findViewById(R.id.actionbar_home_button).performClick();
		assertEquals(1, home.stack.size());
		home.findViewById(R.id.actionbar_meteo_button).performClick();
		request = shadowOf(home).peekNextStartedActivity();
		meteo = AppHost.followStartedActivity(home);
		meteo.findViewById(R.id.actionbar_home_button).performClick();
		shadowOf(home).receiveResult(request, shadowOf(meteo).getResultCode(), shadowOf(meteo).getResultIntent());
		controller(home).restart().resume();
		assertEquals(1, home.stack.size());
		assertNull(home.stack.pop());
		// back on the home menu leaves the app
		back(home);
		assertTrue(home.isFinishing());
	}
}
