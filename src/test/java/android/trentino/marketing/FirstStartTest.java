/*
 * Robolectric tests of the first start and of later updates, checked through the SHARED_APP
 * preferences and the home screen. They cover the data download that leads to the home menu, and
 * the first start's language, which stays forced after the device's locale changes. They also show
 * that moving max_update back and bringing the activity to the front brings up the update dialog,
 * which installs newer data.
 */
package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.SharedPreferences;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.widget.TextView;
import it.sybevia.android.it.R;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	/**
	 * These preferences hold the area, language and update-date keys that the tests read.
	 */
	private static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
	}

	@Test
	public void firstStartDownloadsInstallsAndShowsTheHomeMenu() throws Exception {
		TrentinoHomeActivity home = AppHost.firstStart();
		assertTrue(AppHost.homeMenuShown(home));
		// the sections' area ids and the data's dates come from the installed update
		assertEquals("2", home.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString("doveStare", null));
		assertTrue(DBManager.getInstance(home).DBExist());
	}

	@Test
	public void theLanguageOfTheFirstStartStaysForced() throws Exception {
		RuntimeEnvironment.setQualifiers("it"); // a device in Italian
		TrentinoHomeActivity home = AppHost.startWithData();
		// After a first start on an Italian device, both the original and the forced language are
		// stored as "it".
		assertEquals("it", prefs().getString("originalLanguage", null));
		assertEquals("it", prefs().getString("setLanguage", null));
		assertEquals("it", prefs().getString("language", null)); // the weather's language
		// the device is switched to English: the app starts again in Italian
		RuntimeEnvironment.setQualifiers("en");
		home = HomeJobsTest.restart(home);
		TextView update = (TextView) home.getStackTopFragment().getView().findViewById(R.id.home_update_text);
		// The date line is still in Italian after the device switched to English, which shows that
		// the forced language held.
		assertEquals("Ultimo aggiornamento: 10/12/2026", update.getText().toString());
		assertEquals("it", prefs().getString("language", null));
	}

	@Test
	public void aLaterUpdateIsFoundAndInstalledThroughTheSameDialog() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		AppHost.idle(3000);
		// records changed on the server after the installed data's date
		prefs().edit().putString("max_update", "2026-12-01 10:30:00").commit();
		// Pause, stop, restart and resume act as the user coming back to the app. The test then
		// waits up to 15 s for the update dialog.
		HomeJobsTest.controller(home).pause().stop().restart().resume();
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.update_available), 15000));
		AppHost.clickDialogOk();
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.update_completed), 60000));
		// max_update now holds the newer date of the installed data.
		assertEquals("2026-12-10 16:45:00", prefs().getString("max_update", null));
		AppHost.clickDialogOk();
		home = HomeJobsTest.restart(home);
		// After the restart, a toast confirms that the update finished.
		assertEquals(home.getString(R.string.finish_update), ShadowToast.getTextOfLatestToast());
	}
}
