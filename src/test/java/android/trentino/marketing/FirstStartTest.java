package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.fileutils.DBManager;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void firstStartDownloadsInstallsAndShowsTheHomeMenu() throws Exception {
		TrentinoHomeActivity home = AppHost.firstStart();
		assertTrue(AppHost.homeMenuShown(home));
		// the sections' area ids and the data's dates come from the installed update
		assertEquals("2", home.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString("doveStare", null));
		assertTrue(DBManager.getInstance(home).DBExist());
	}
}
