/*
 * Checks the app's database after an update from the content server is installed: reading records
 * back, keeping the user's marks and notes across a later update, ordering hotels by distance,
 * importing hotel files and discarding an unreadable download. The @Before step installs the
 * update and reopens the shared DBManager, so every test starts on installed data. openDB returns
 * 2 after each successful install and 1 once an unreadable download was thrown away. Side effects
 * of install and of queries land in the app's preferences file, which prefs() reads.
 */
package android.trentino.marketing.fileutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.trentino.marketing.AppHost;
import android.trentino.marketing.objects.Stage;
import android.trentino.marketing.utils.FileStorageManager;

/** The app's database: the update the content server builds, installed and swapped in, and its queries. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	/**
	 * Taken from DBManager.getInstance, so each test reuses one instance and reopens it with
	 * openDB.
	 */
	private DBManager db;

	@Before
	public void installTheUpdate() throws Exception {
		AppHost.pointAtServer();
		AppHost.installUpdate(true);
		db = DBManager.getInstance(AppHost.app());
		assertEquals(2, db.openDB());
	}

	private static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
	}

	@Test
	public void installedUpdateGivesTheDataBack() {
		assertEquals("Hotel Marmolada Vista", db.getHotel("2001").name);
		// the texts in the app's language (English on this device)
		assertEquals("Ladin Museum of Fassa", db.getItem("1001", "1").name);
		Stage[] stages = db.getStages("4101");
		assertEquals(3, stages.length);
		assertEquals("Start in Vigo", stages[0].nome);
		assertEquals("Gardeccia hut", db.getStageByOrder("4101", "2").nome);

		Cursor menu = db.getMenuList("0", "1");
		assertTrue(menu.getCount() > 0);
		menu.close();
		String[] sections = { "cosaVedere", "doveStare", "doveMangiare", "cosaFare", "trovaUnEvento", "galleryMedia" };
		// The section keys are stored as "1" to "6" in array order: "cosaVedere" is "1" and
		// "galleryMedia" is "6"; the section name is the failure message.
		for (int i = 0; i < sections.length; i++)
			assertEquals(sections[i], String.valueOf(i + 1), prefs().getString(sections[i], null));
		assertEquals("4", prefs().getString("itinerari", null));
		assertNotNull(prefs().getString("max_update", null));
		assertTrue(prefs().getString("image_base_url", "").startsWith("http://" + prefs().getString("uriServices", "")));
		// the download is gone once installed and swapped in
		assertNull(FileStorageManager.readFileFromExternalStorage(AppHost.app(), "tmp", DBManager.COMPRESS_NAME));
		assertNull(FileStorageManager.readFileFromExternalStorage(AppHost.app(), "tmp", DBManager.DB_NAME));
	}

	@Test
	public void myTrentinoAndNotesSurviveTheNextUpdate() throws Exception {
		db.updateMyTrentinoItem("1001", "1", 1);
		db.updateNoteHotel("2002", "2", "colazione ottima");

		// With "max_update" moved back, installUpdate runs again over the database that holds the
		// mark and the note.
		prefs().edit().putString("max_update", "2010-05-10 10:50:00").commit();
		AppHost.installUpdate(true);
		assertEquals(2, db.openDB());

		assertEquals(1, db.getItem("1001", "1").mytrentino);
		assertEquals("colazione ottima", db.getHotel("2002").nota);
		// Item 1002 was never marked and stays 0; exactly one hotel counts as MyTrentino
		// afterwards.
		assertEquals(0, db.getItem("1002", "1").mytrentino);
		Cursor mine = db.getMyTrentinoHotels();
		assertEquals(1, mine.getCount());
		mine.close();
	}

	@Test
	public void byDistanceOrdersFromTheStoredPosition() {
		// at Vigo di Fassa, then at Canazei
		assertEquals("2002", nearestHotels("46.42", "11.675").get(0));
		assertEquals("2001", nearestHotels("46.477", "11.77").get(0));
		// the map's area is set too
		assertTrue(Double.parseDouble(prefs().getString("ray", "0")) > 0);
		assertEquals(46.44, Double.parseDouble(prefs().getString("centerLat", "0")), 0.1);
		assertEquals(11.72, Double.parseDouble(prefs().getString("centerLon", "0")), 0.1);
	}

	/** The hotels' guids as getHotelsByDistance gives them, checked to grow in distance. */
	private ArrayList<String> nearestHotels(String lat, String lon) {
		// getHotelsByDistance takes the position from "lat" and "lon" in the preferences, so the
		// helper writes them first.
		prefs().edit().putString("lat", lat).putString("lon", lon).commit();
		Cursor c = db.getHotelsByDistance();
		ArrayList<String> guids = new ArrayList<String>();
		// Starting at -1 lets the first distance pass; each later row must be at least as far as
		// the one before, measured with Location.distanceBetween.
		float last = -1;
		float[] d = new float[1];
		while (c.moveToNext()) {
			guids.add(c.getString(c.getColumnIndex("guid")));
			Location.distanceBetween(Double.parseDouble(lat), Double.parseDouble(lon),
					Double.parseDouble(c.getString(c.getColumnIndex("latitude"))),
					Double.parseDouble(c.getString(c.getColumnIndex("longitude"))), d);
			assertTrue(d[0] >= last);
			last = d[0];
		}
		c.close();
		// The installed data holds exactly four hotels, and all of them come back.
		assertEquals(4, guids.size());
		return guids;
	}

	@Test
	public void laterImportsKeepTheAggregatesOfEarlierHotelsAndRooms() throws Exception {
		// an update with only the newest records keeps the facilities of the rooms before them
		prefs().edit().putString("max_update", "2026-12-05 00:00:00").commit();
		AppHost.installUpdate(true);
		assertEquals(2, db.openDB());
		// Rooms of hotel 2001 still have facilities after an update that brings only records newer
		// than the planted "max_update".
		assertNotNull(db.getRoom("2001")[0].facilities);
		// hotels from two files in one import; a missing file stops one, and the next one runs
		java.lang.reflect.Method m = DBManager.class.getDeclaredMethod("getDB");
		m.setAccessible(true);
		// getDB is private, so reflection fetches the open database that TrentinoDBManager writes
		// into.
		SQLiteDatabase live = (SQLiteDatabase) m.invoke(db);
		File a = hotelsFile("2001"), b = hotelsFile("2002");
		assertTrue(new TrentinoDBManager(live, AppHost.app()).newInsertAllHotels(new File[] { a, b }));
		// Each file holds one hotel with credit card "1", so after importing both, hotel 2001's cc
		// reads "1".
		assertEquals("1", db.getHotel("2001").cc);
		// A file that does not exist makes the import return false; a later import of an existing
		// file still returns true.
		assertFalse(new TrentinoDBManager(live, AppHost.app()).newInsertAllHotels(new File[] { new File(a.getParent(), "none") }));
		assertTrue(new TrentinoDBManager(live, AppHost.app()).newInsertAllHotels(new File[] { a }));
	}

	private static File hotelsFile(String guid) throws Exception {
		File f = new File(AppHost.app().getCacheDir(), guid + ".json");
		java.nio.file.Files.write(f.toPath(), ("{\"content\":[{\"guid\":\"" + guid + "\",\"creditcards\":[\"1\"]}]}").getBytes("UTF-8"));
		return f;
	}

	@Test
	public void unreadableUpdateLeavesTheDatabaseInUse() throws Exception {
		FileStorageManager.writeFileInExternalStorage(AppHost.app(), "tmp", DBManager.COMPRESS_NAME,
				new ByteArrayInputStream("not a zip".getBytes("UTF-8")), false);
		assertFalse(db.isToUpDate());
		assertNull(FileStorageManager.readFileFromExternalStorage(AppHost.app(), "tmp", DBManager.COMPRESS_NAME));
		assertNull(FileStorageManager.readFileFromExternalStorage(AppHost.app(), "tmp", DBManager.DB_NAME));
		// The failed check deletes both temporary files, and openDB returns 1 while the installed
		// data stays readable.
		assertEquals(1, db.openDB());
		assertEquals("Hotel Marmolada Vista", db.getHotel("2001").name);
	}
}
