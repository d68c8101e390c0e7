/*
 * Keeps the app's SQLite data in one per-process instance and answers every screen's queries, as
 * Cursors or filled objects. isToUpDate turns the downloaded zip of JSON files into a separate
 * database in the tmp folder: it copies the live rows into it, applies each file, prunes, writes
 * SharedPreferences, and deletes the zip last. On the next start, openDB sees a finished tmp
 * database with no zip beside it. It swaps that database in and carries over the user's saved
 * flags and notes. The shared state is the lazily opened db field and the "TrentinoSettings"
 * preferences (language, max_update, lat/lon, map area, section area ids), which many queries read
 * to order by distance.
 */
package android.trentino.marketing.fileutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Message;
import android.trentino.marketing.objects.GalleryImages;
import android.trentino.marketing.objects.GalleryVideo;
import android.trentino.marketing.objects.GalleryWebcams;
import android.trentino.marketing.objects.Hotel;
import android.trentino.marketing.objects.Image;
import android.trentino.marketing.objects.Item;
import android.trentino.marketing.objects.Items;
import android.trentino.marketing.objects.Itinerari;
import android.trentino.marketing.objects.Lookup;
import android.trentino.marketing.objects.Menu;
import android.trentino.marketing.objects.Meteo;
import android.trentino.marketing.objects.MiscData;
import android.trentino.marketing.objects.Room;
import android.trentino.marketing.objects.SearchResultGroup;
import android.trentino.marketing.objects.Stage;
import android.trentino.marketing.objects.Stages;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.utils.FileStorageManager;
import android.trentino.marketing.utils.IgnorableHandler;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import it.sybevia.android.it.R;

/**
 * The app's database: its schema, the install of a downloaded update and every query the screens
 * use. One instance per process (getInstance). The live database is DB_NAME in the app's database
 * folder; an update is built in getExternalCacheDir()/tmp/DB_NAME from the zip that LocalService
 * saved as tmp/COMPRESS_NAME, and openDB swaps it in at the next start.
 */
public class DBManager extends Manager {

	public static final String TAG = "DBManager";

	/** Nome del file delle SharedPreferences dell'app. */
	public static final String SHARED_APP = "TrentinoSettings";
	/** Nome del file del database (vivo e, in tmp, aggiornamento installato). */
	public static final String DB_NAME = "trentino.db";
	/** Nome del file, in tmp, dell'aggiornamento scaricato (uno zip di file JSON). */
	public static final String COMPRESS_NAME = "update.zip";
	/** Path, sul server dei servizi, delle previsioni meteo: seguito da lingua e "/". */
	public static final String METEO_PATH = "/tnmt/get_meteo/";

	/** Cartella in tmp dove vengono estratti i file dello zip. */
	private static final String UPDATE_FOLDER = "update";

	/** keyvalue e type delle lookup lette dalla ricerca hotel. */
	public static final String LOOKUP_KEY_HOTEL = "hotel";
	public static final String LOOKUP_TYPE_CATEGORIE = "categoria";
	public static final String LOOKUP_TYPE_CLUB = "club";
	public static final String LOOKUP_TYPE_SERVIZI = "servizio";
	/** Trattamenti: type e' il codice del trattamento mandato al server di ricerca. */
	public static final String LOOKUP_KEY_TRATTAMENTI = "trattamento";
	/** Regioni: guid uguale all'id di una voce di misc.search_hotels. */
	public static final String LOOKUP_KEY_REGIONI = "regione";
	/**
	 * Bound as the first two arguments of the town query in getLookUpForTowns, type first and then
	 * key, ahead of the town guids.
	 */
	public static final String LOOKUP_KEY_LOCALITA = "localita";
	public static final String LOOKUP_TYPE_COMUNE = "comune";

	/** Schema del database. hotelid e roomsid sono i rowid (TrentinoDBManager li confronta con executeInsert). */
	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS menu (menuid INTEGER PRIMARY KEY AUTOINCREMENT, imageName TEXT, guid TEXT, guidPadre TEXT, nome TEXT, childrenNumber TEXT, isALeaf INTEGER, area_id TEXT, type INTEGER)",
		"CREATE TABLE IF NOT EXISTS lookupNames (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE, name TEXT, lookupGroup TEXT, type TEXT, keyvalue TEXT)",
		"CREATE TABLE IF NOT EXISTS galleryImages (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE, image TEXT, title TEXT)",
		"CREATE TABLE IF NOT EXISTS galleryVideos (pk INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE, area_id TEXT, title TEXT, code TEXT)",
		"CREATE TABLE IF NOT EXISTS galleryWebcams (pk INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, name TEXT, sub TEXT, url TEXT, th TEXT)",
		"CREATE TABLE IF NOT EXISTS items (itemsid INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, area_id TEXT, link TEXT, name TEXT, timetable TEXT, prices TEXT, descrshort TEXT, descrbig TEXT, "
			+ "location_street TEXT, location_number TEXT, location_zipcode TEXT, location_village TEXT, location_place TEXT, location_country TEXT, "
			+ "info_companyname TEXT, info_firstname TEXT, info_lastname TEXT, info_street TEXT, info_number TEXT, info_zipcode TEXT, info_village TEXT, info_place TEXT, info_country TEXT, "
			+ "contact_phonenumber1 TEXT, contact_phonenumber2 TEXT, contact_fax TEXT, contact_mailinfo TEXT, contact_mailbooking TEXT, contact_msn TEXT, contact_skype TEXT, "
			+ "event_location TEXT, event_enddate TEXT, event_startdate TEXT, urls TEXT, event_startd_txt TEXT, event_endd_txt TEXT, cam TEXT, stages TEXT, season TEXT, "
			+ "segnalatoda TEXT, mytrentino INTEGER DEFAULT 0, nota TEXT, UNIQUE(guid, area_id))",
		"CREATE TABLE IF NOT EXISTS itemsImages (itemsImagesid INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, area_id TEXT, imageName TEXT)",
		"CREATE TABLE IF NOT EXISTS itemsLocation (pk INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, area_id TEXT, lat TEXT, lon TEXT, geohash TEXT, UNIQUE(guid, area_id, lat, lon))",
		"CREATE TABLE IF NOT EXISTS hotels (hotelid INTEGER PRIMARY KEY, guid TEXT UNIQUE, area_id TEXT, name TEXT, description_text TEXT, address_title TEXT, address_firstname TEXT, "
			+ "address_lastname TEXT, address_addressline1 TEXT, address_addressline2 TEXT, address_zipcode TEXT, address_town TEXT, address_phone TEXT, address_mobile TEXT, "
			+ "address_fax TEXT, address_email TEXT, address_url TEXT, rating_average TEXT, rating_count TEXT, stars_value TEXT, rating_sum_raccomandated TEXT, "
			+ "a_partire_da_prezzo TEXT, a_partire_da_persona TEXT, a_partire_da_tempo TEXT, latitude TEXT, longitude TEXT, geohash TEXT, cam TEXT, alfid TEXT, "
			+ "facilities TEXT, cc TEXT, marketinggroups TEXT, rating TEXT, categories TEXT, mytrentino INTEGER DEFAULT 0, nota TEXT, modified INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS hotelsImages (hotelsImagesid INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, imageName TEXT, deleted INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS rooms (roomsid INTEGER PRIMARY KEY, guid TEXT UNIQUE, service_provider TEXT, name TEXT, accommodationtype TEXT, rooms TEXT, bedrooms TEXT, size TEXT, "
			+ "description_text TEXT, producttype TEXT, occupancy_min TEXT, occupancy_max TEXT, adults_standard TEXT, adults_min TEXT, adults_max TEXT, children_min TEXT, "
			+ "children_max TEXT, a_partire_da_prezzo TEXT, a_partire_da_persona TEXT, a_partire_da_tempo TEXT, alfid TEXT, facilities TEXT, "
			+ "modified INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS roomsImages (roomsImagesid INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, imageName TEXT, deleted INTEGER DEFAULT 0)",
		"CREATE TABLE IF NOT EXISTS comments (pk INTEGER PRIMARY KEY AUTOINCREMENT, guidhotel TEXT, comment TEXT, date TEXT, nick TEXT, recommended TEXT, score TEXT, type TEXT, UNIQUE(guidhotel, date, nick))",
		"CREATE TABLE IF NOT EXISTS stages (stagesId INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE, itiner TEXT, name TEXT, ordine INTEGER, descr TEXT, url TEXT, pois TEXT, place TEXT, lat TEXT, lon TEXT, geohash TEXT)",
		"CREATE TABLE IF NOT EXISTS stagesImages (stagesImagesid INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, area_id TEXT, imageName TEXT)",
		"CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)",
		"CREATE TABLE IF NOT EXISTS ccImages (id TEXT, value TEXT)",
		"CREATE TABLE IF NOT EXISTS raccImages (id TEXT, img TEXT, imgList TEXT)",
		"CREATE TABLE IF NOT EXISTS searchHotels (id TEXT, color TEXT, label TEXT, value TEXT)",
		"CREATE TABLE IF NOT EXISTS filterFacilities (value TEXT)",
		"CREATE TABLE IF NOT EXISTS searchFilters (value TEXT)"
	};

	/** Tabelle copiate dal database in uso in quello dell'aggiornamento, prima di applicarlo. */
	private static final String[] TABLES = {
		"menu", "lookupNames", "galleryImages", "galleryVideos", "galleryWebcams", "items", "itemsImages", "itemsLocation",
		"hotels", "hotelsImages", "rooms", "roomsImages", "comments", "stages", "stagesImages", "settings",
		"ccImages", "raccImages", "searchHotels", "filterFacilities", "searchFilters"
	};

	/** Chiavi di Menu (campo) e preferenza della sezione. */
	private static final String[] SECTIONS = {
		"cosaVedere", "doveStare", "doveMangiare", "cosaFare", "trovaUnEvento", "galleryMedia"
	};

	/**
	 * ITEM_FIELDS has no season, so each itinerary row gets its season from this separate update
	 * right after its insert.
	 */
	private static final String UPDATE_ITEM_SEASON = "UPDATE items SET season = ? WHERE guid = ? AND area_id = ?";
	private static final String DELETE_ITEM_LOCATION = "DELETE FROM itemsLocation WHERE guid = ? AND area_id = ?";
	/**
	 * The LEFT JOIN keeps only location rows with no matching item (i.guid IS NULL), so locations
	 * left behind by pruned items are removed.
	 */
	private static final String DELETE_ITEM_LOCATION_NOT_IN_ITEMS =
		"DELETE FROM itemsLocation WHERE pk IN (SELECT l.pk FROM itemsLocation l LEFT JOIN items i ON l.guid = i.guid AND l.area_id = i.area_id WHERE i.guid IS NULL)";
	/**
	 * insertStages runs this once for each stage's itinerary before any insert, so an itinerary's
	 * stage list is replaced as a whole, including stages the update no longer sends.
	 */
	private static final String DELETE_STAGES_OF_ITINERARIO = "DELETE FROM stages WHERE itiner = ?";
	/**
	 * Arguments are the lookup keyvalue first, then the meal code compared with type.
	 */
	private static final String SELECT_TRATTAMENTO_NAME = "SELECT name FROM lookupNames WHERE keyvalue = ? AND type = ?";
	/**
	 * Ends at IN on purpose: getWebcamsByIds appends a "(?,?,...)" list sized to its ids.
	 */
	private static final String SELECT_WEBCAMS_BY_ID = "SELECT pk AS _id, * FROM galleryWebcams WHERE id IN ";
	/**
	 * writeUserData runs both clears before it restores the user's own values, so flags and notes
	 * shipped inside a new database never survive the swap.
	 */
	private static final String CLEAR_MYTRENTINO_HOTELS = "UPDATE hotels SET mytrentino = 0, nota = ''";
	private static final String CLEAR_MYTRENTINO_ITEMS = "UPDATE items SET mytrentino = 0, nota = ''";

	/**
	 * Read and replaced only inside the synchronized getInstance, under the class lock.
	 */
	private static DBManager instance;

	/**
	 * Usually the Application context; getInstance compares it by identity to decide whether to
	 * keep this instance.
	 */
	private Context context;
	/**
	 * Opened lazily by getDB and reset to null by closeDB; openDB closes it before deleting or
	 * replacing the live file.
	 */
	private SQLiteDatabase db;

	/** Risposta di una ricerca di disponibilita' hotel. */
	public interface SearchHotelListener {
		void onSearchHotelFinished(boolean success, String[] places, SearchResultGroup[] result);
		void setIgnoreResponse(boolean ignore);
		boolean ignoreResponse();
	}

	/**
	 * Opens nothing: the database is opened on the first getDB call.
	 */
	private DBManager(Context context) {
		this.context = context;
	}

	/**
	 * L'unica istanza, legata all'Application. Un'Application diversa (solo nei test, dove ogni
	 * test ne ha una nuova nello stesso processo) chiude la vecchia istanza e ne crea una nuova.
	 */
	public static synchronized DBManager getInstance(Context context) {
		// Falls back to the given context when it has no application context, so the identity
		// check below still has a value to compare.
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		// After the old instance is replaced it still holds an open connection, so it is closed
		// first.
		if (instance == null || instance.context != app) {
			if (instance != null) {
				instance.closeDB();
			}
			instance = new DBManager(app);
		}
		return instance;
	}

	// ------------------------------------------------------------------ lifecycle

	private File getLiveFile() {
		// Context.getDatabasePath gives the platform database folder; the file there may not exist
		// yet.
		return context.getDatabasePath(DB_NAME);
	}

	private File getTmpFile(String name) {
		// Every update file (zip, installed database, extracted folder) lives in the folder that
		// FileStorageManager gives for TMP_FOLDER.
		File dir = FileStorageManager.getExternalStorageDirectory(context, FileStorageManager.TMP_FOLDER);
		return new File(dir, name);
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(SHARED_APP, Context.MODE_PRIVATE);
	}

	/**
	 * Each statement uses IF NOT EXISTS, so this runs on every open and on the update copy without
	 * harm. A table added to SCHEMA appears in an existing database, but a column added to an
	 * existing table does not.
	 */
	private static void createSchema(SQLiteDatabase d) {
		for (String sql : SCHEMA) {
			d.execSQL(sql);
		}
	}

	/** Il database in uso, aperto (e creato) alla prima richiesta. */
	private synchronized SQLiteDatabase getDB() {
		// Reopens when closeDB or anything else closed the handle, so callers never see a closed
		// database.
		if (db == null || !db.isOpen()) {
			File live = getLiveFile();
			// openOrCreateDatabase needs the parent folder, which may be missing on first run.
			live.getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(live, null);
			createSchema(db);
		}
		return db;
	}

	/**
	 * Tests only that the file exists; it opens nothing.
	 */
	public boolean DBExist() {
		return getLiveFile().exists();
	}

	/**
	 * Apre il database. Se in tmp c'e' un aggiornamento installato (e non piu' lo zip), lo mette al
	 * posto di quello in uso portandovi i My Trentino e le note, e risponde 2; altrimenti 1.
	 */
	public synchronized int openDB() {
		int ret = 1;
		File update = getTmpFile(DB_NAME);
		// isToUpDate deletes the zip only after the tmp database is complete, so a zip still
		// present means the install is unfinished and the tmp file must not be used.
		if (update.exists() && !getTmpFile(COMPRESS_NAME).exists()) {
			ArrayList<String[]> hotels = new ArrayList<String[]>();
			ArrayList<String[]> items = new ArrayList<String[]>();
			// User data must be read from the old file before it is closed and deleted; on a first
			// install there is nothing to carry over.
			if (DBExist()) {
				readUserData(getDB(), hotels, items);
			}
			// The handle is closed so deleteDatabase can remove the file and its journal files.
			closeDB();
			File live = getLiveFile();
			SQLiteDatabase.deleteDatabase(live);
			live.getParentFile().mkdirs();
			// The tmp database is deleted only after a full copy, and writeUserData runs on the
			// new file through getDB, which reopens it and applies createSchema.
			if (copyFile(update, live)) {
				SQLiteDatabase.deleteDatabase(update);
				writeUserData(getDB(), hotels, items);
				ret = 2;
			} else {
				// A partial copy is removed, so the getDB below creates an empty schema. The tmp
				// file stays, and no zip exists, so the next openDB tries the swap again.
				SQLiteDatabase.deleteDatabase(live);
			}
		}
		getDB();
		// Recomputes the map centre and radius from the data now open, which may have just been
		// replaced.
		setMapArea();

		// The first supported id matching the system language wins, else the first entry. With a
		// list of "it", "en" and a system language of "en", the result is "en"; with "fr" it falls
		// back to "it".
		String[] supported = context.getResources().getStringArray(R.array.languages_id);
		String language = supported[0];
		String system = Locale.getDefault().getLanguage();
		for (String l : supported) {
			if (system.equalsIgnoreCase(l)) {
				language = l;
				break;
			}
		}
		// A new language (the splash says it is being set) asks the server for all of its data again.
		String saved = getPrefs().getString("language", null);
		SharedPreferences.Editor editor = getPrefs().edit().putString("language", language);
		// max_update is dropped only when a language was saved before and differs; on first run
		// nothing is removed.
		if (saved != null && !saved.equals(language)) {
			editor.remove("max_update");
		}
		editor.commit();
		return ret;
	}

	/**
	 * Resetting to null makes the next getDB reopen the file.
	 */
	public synchronized void closeDB() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/** Cancella lo zip scaricato, l'aggiornamento installato e i file estratti. */
	public void deleteAllFiles() {
		// Removes all three update leftovers; deleteDatabase also takes the journal files of the
		// installed copy.
		getTmpFile(COMPRESS_NAME).delete();
		SQLiteDatabase.deleteDatabase(getTmpFile(DB_NAME));
		deleteRecursive(getTmpFile(UPDATE_FOLDER));
	}

	/**
	 * Converts the stored "yyyy-MM-dd HH:mm:ss" value to day/month/year in the device locale. An
	 * unparseable value is returned as stored, and a missing one gives "".
	 */
	public String getUpdateDate() {
		String max = getPrefs().getString("max_update", null);
		if (max == null) {
			return "";
		}
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			return out.format(in.parse(max));
		} catch (Exception e) {
			return max;
		}
	}

	public boolean isItinerariOn() {
		return getPrefs().getBoolean("itinerariOn", false);
	}

	/**
	 * Only ever sets the flag to true; nothing here clears it.
	 */
	public void setItinerariOn() {
		getPrefs().edit().putBoolean("itinerariOn", true).commit();
	}

	// ------------------------------------------------------------------ user data

	private static void readUserData(SQLiteDatabase d, ArrayList<String[]> hotels, ArrayList<String[]> items) {
		// Row layout is what writeUserData binds. Hotel rows are guid, flag, note; item rows are
		// guid, area, flag, note.
		Cursor c = d.rawQuery(SELECT_MYTRENTINO_HOTEL, null);
		while (c.moveToNext()) {
			hotels.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		}
		c.close();
		c = d.rawQuery(SELECT_MYTRENTINO_ITEMS, null);
		while (c.moveToNext()) {
			items.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
		}
		c.close();
	}

	/** Rimette i My Trentino e le note dell'utente, azzerando quelli arrivati col database nuovo. */
	private static void writeUserData(SQLiteDatabase d, ArrayList<String[]> hotels, ArrayList<String[]> items) {
		// One transaction makes the clear and every restore land together or not at all.
		d.beginTransaction();
		try {
			d.execSQL(CLEAR_MYTRENTINO_HOTELS);
			d.execSQL(CLEAR_MYTRENTINO_ITEMS);
			SQLiteStatement h = d.compileStatement(UPDATE_MYTRENTINO_HOTEL);
			for (String[] r : hotels) {
				// parseLong turns a null or non-numeric flag into 0, so a bad value unsets the
				// entry instead of failing the swap.
				bindLong(h, 1, parseLong(r[1]));
				bindString(h, 2, r[2]);
				bindString(h, 3, r[0]);
				h.execute();
			}
			h.close();
			SQLiteStatement i = d.compileStatement(UPDATE_MYTRENTINO_ITEM);
			for (String[] r : items) {
				bindLong(i, 1, parseLong(r[2]));
				bindString(i, 2, r[3]);
				bindString(i, 3, r[0]);
				bindString(i, 4, r[1]);
				i.execute();
			}
			i.close();
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	// ------------------------------------------------------------------ update install

	/**
	 * Installa l'aggiornamento scaricato (tmp/COMPRESS_NAME) in tmp/DB_NAME: una copia del database
	 * in uso con applicati i file JSON dello zip. Se riesce scrive le preferenze, cancella lo zip e
	 * risponde true; se no cancella tutto e il database in uso resta com'e'.
	 */
	public boolean isToUpDate() {
		// Any exception in the body ends in the catch, which removes the target, the zip and the
		// folder, so a failed update is never retried from the same download.
		File zip = getTmpFile(COMPRESS_NAME);
		File target = getTmpFile(DB_NAME);
		File folder = getTmpFile(UPDATE_FOLDER);
		SQLiteDatabase up = null;
		try {
			if (!zip.exists()) {
				return false;
			}
			// Leftovers of an earlier, interrupted attempt are cleared before extracting.
			SQLiteDatabase.deleteDatabase(target);
			deleteRecursive(folder);
			HashMap<String, File> files = unzip(zip, folder);
			// A zip with no file entries is treated as a failure, not as an empty update.
			if (files.isEmpty()) {
				throw new Exception("empty update");
			}

			Gson gson = new Gson();
			// Keys are lowercase file names from unzip. A missing file gives null, and its step is
			// skipped; a file that parses to null throws and aborts the whole install.
			MiscData misc = read(gson, files.get("misc.json"), MiscData.class);
			Menu menu = read(gson, files.get("menu.json"), Menu.class);
			Lookup[] lookups = read(gson, files.get("lookup.json"), Lookup[].class);
			Items items = read(gson, files.get("items.json"), Items.class);
			Itinerari itinerari = read(gson, files.get("itinerari.json"), Itinerari.class);
			Stages stages = read(gson, files.get("stages.json"), Stages.class);
			Image[] itemsImages = read(gson, files.get("image_items.json"), Image[].class);
			Image[] hotelsImages = read(gson, files.get("image_hotels.json"), Image[].class);
			Image[] roomsImages = read(gson, files.get("image_rooms.json"), Image[].class);
			Image[] stagesImages = read(gson, files.get("image_stages.json"), Image[].class);
			GalleryImages[] galleryImages = read(gson, files.get("galleryimages.json"), GalleryImages[].class);
			GalleryVideo[] galleryVideos = read(gson, files.get("galleryvideo.json"), GalleryVideo[].class);
			GalleryWebcams[] galleryWebcams = read(gson, files.get("gallerywebcams.json"), GalleryWebcams[].class);
			File hotels = files.get("hotels.json");
			File rooms = files.get("rooms.json");

			// The progress maximum is the count of extracted files, whatever their names.
			NotifyManager.sharedInstance(context).setNotyfyProgressMax(files.size());

			// The update starts as a full copy of the live rows, so the JSON files only add,
			// replace or prune rows and need not carry unchanged data.
			up = SQLiteDatabase.openOrCreateDatabase(target, null);
			createSchema(up);
			if (DBExist()) {
				copyLiveInto(up);
			}

			// The first transaction loads the data that the hotels, rooms and image steps build
			// on, with the menu among it.
			up.beginTransaction();
			try {
				if (misc != null) insertMisc(up, misc);
				if (lookups != null) insertLookups(up, lookups);
				if (menu != null) insertMenu(up, menu);
				if (items != null) insertItems(up, items);
				if (itinerari != null) insertItinerari(up, itinerari);
				if (stages != null) insertStages(up, stages);
				up.setTransactionSuccessful();
			} finally {
				up.endTransaction();
			}

			// Hotels and rooms go through TrentinoDBManager on this same database, between the two
			// transactions; a false result aborts the install.
			TrentinoDBManager tdb = new TrentinoDBManager(up, context);
			if (hotels != null && !tdb.newInsertAllHotels(new File[] { hotels })) {
				throw new Exception("hotels not installed");
			}
			if (rooms != null && !tdb.newInsertAllRooms(new File[] { rooms })) {
				throw new Exception("rooms not installed");
			}

			// The cleanup statements run last, after the new menu and every row are in place. The
			// location cleanup follows the item cleanup so it sees the items that step removed.
			up.beginTransaction();
			try {
				if (itemsImages != null) insertImages(up, itemsImages, DELETE_ITEM_IMAGE, INSERT_ITEMS_IMAGES, true);
				if (hotelsImages != null) insertImages(up, hotelsImages, DELETE_HOTEL_IMAGE, INSERT_HOTELS_IMAGES, false);
				if (roomsImages != null) insertImages(up, roomsImages, DELETE_ROOM_IMAGE, INSERT_ROOM_IMAGES, false);
				if (stagesImages != null) insertImages(up, stagesImages, DELETE_STAGES_IMAGE, INSERT_STAGES_IMAGES, true);
				if (galleryImages != null) insertGalleryImages(up, galleryImages);
				if (galleryVideos != null) insertGalleryVideos(up, galleryVideos);
				if (galleryWebcams != null) insertGalleryWebcams(up, galleryWebcams);
				if (misc != null && misc.rist_racc != null) insertSegnalatoDa(up, misc.rist_racc, menu);

				up.execSQL(DELETE_ITEM_NOT_IN_MENU);
				up.execSQL(DELETE_ITEM_IMAGE_NOT_IN_MENU);
				up.execSQL(DELETE_ITEM_LOCATION_NOT_IN_ITEMS);
				up.execSQL(DELETE_HOTEL_NOT_IN_MENU);
				up.execSQL(DELETE_HOTEL_IMAGE_NOT_IN_MENU);
				up.execSQL(DELETE_ROOM_NOT_IN_MENU);
				up.execSQL(DELETE_ROOM_IMAGE_NOT_IN_MENU);
				up.execSQL(DELETE_STAGES_NOT_IN_MENU);
				up.execSQL(DELETE_STAGES_IMAGE_NOT_IN_MENU);
				up.setTransactionSuccessful();
			} finally {
				up.endTransaction();
			}
			// The database is closed and the handle cleared before anything else, so the catch
			// does not close it twice.
			up.close();
			up = null;

			// Preferences are written only once the database is complete, so they never name an
			// area that was not installed.
			writePreferences(misc, menu, items, itinerari);
			// Deleting the zip is the signal that openDB waits for before swapping the tmp
			// database in.
			zip.delete();
			deleteRecursive(folder);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "update not installed", e);
			if (up != null) {
				try {
					up.close();
				} catch (Exception ex) {
				}
			}
			SQLiteDatabase.deleteDatabase(target);
			zip.delete();
			deleteRecursive(folder);
			return false;
		}
	}

	/** Copia nel database dell'aggiornamento tutte le righe del database in uso. */
	private void copyLiveInto(SQLiteDatabase up) {
		// The live path is bound as a parameter and attached under the name "old" for the
		// cross-database inserts.
		up.execSQL("ATTACH DATABASE ? AS old", new Object[] { getLiveFile().getAbsolutePath() });
		try {
			up.beginTransaction();
			try {
				for (String t : TABLES) {
					// SELECT * requires each live table to have the same columns, in the same
					// order, as the table SCHEMA created here. A mismatch throws and isToUpDate
					// abandons the update.
					up.execSQL("INSERT INTO main." + t + " SELECT * FROM old." + t);
				}
				up.setTransactionSuccessful();
			} finally {
				up.endTransaction();
			}
		} finally {
			// Detaching in finally leaves the update database free of the live file even when a
			// copy fails.
			up.execSQL("DETACH DATABASE old");
		}
	}

	/**
	 * Flattens the zip: directories are skipped and each entry is written under its own lowercase
	 * name. Two entries with the same name overwrite each other, and the later one stays in the
	 * map.
	 */
	private static HashMap<String, File> unzip(File zip, File folder) throws Exception {
		HashMap<String, File> files = new HashMap<String, File>();
		folder.mkdirs();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				// Only the last path part is kept, lowercased with Locale.US, so "data/Items.JSON"
				// becomes "items.json".
				String name = new File(entry.getName()).getName().toLowerCase(Locale.US);
				File out = new File(folder, name);
				OutputStream os = new FileOutputStream(out);
				int n;
				while ((n = zis.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
				os.close();
				files.put(name, out);
			}
		} finally {
			zis.close();
		}
		return files;
	}

	/**
	 * A null file means "not in the update" and gives null. An existing file that parses to null
	 * throws, so the caller aborts.
	 */
	private static <T> T read(Gson gson, File f, Class<T> cls) throws Exception {
		if (f == null) {
			return null;
		}
		InputStreamReader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
		try {
			T t = gson.fromJson(r, cls);
			if (t == null) {
				throw new Exception("empty " + f.getName());
			}
			return t;
		} finally {
			r.close();
		}
	}

	/**
	 * Each misc list replaces its table only when present; an absent list leaves the copied live
	 * rows as they were.
	 */
	private void insertMisc(SQLiteDatabase d, MiscData misc) {
		if (misc.search_hotels != null) {
			d.execSQL(DELETE_SEARCH_HOTELS);
			SQLiteStatement s = d.compileStatement(INSERT_SEARCH_HOTELS);
			for (MiscData.SearchHotels h : misc.search_hotels) {
				bindString(s, 1, h.id);
				bindString(s, 2, h.color);
				bindString(s, 3, h.label);
				// The value list is stored comma-joined, and a null list gives "".
				bindString(s, 4, join(h.value, ","));
				s.executeInsert();
			}
			s.close();
		}
		if (misc.filter_facilities != null) {
			d.execSQL(DELETE_FILTER_FACILITIES);
			SQLiteStatement s = d.compileStatement(INSERT_FILTER_FACILITIES);
			for (String v : misc.filter_facilities) {
				bindString(s, 1, v);
				s.executeInsert();
			}
			s.close();
		}
		if (misc.search_filters != null) {
			d.execSQL(DELETE_SEARCH_FILTERS);
			SQLiteStatement s = d.compileStatement(INSERT_SEARCH_FILTERS);
			for (String v : misc.search_filters) {
				bindString(s, 1, v);
				s.executeInsert();
			}
			s.close();
		}
		if (misc.cc_images != null) {
			d.execSQL(DELETE_CC_IMAGES);
			SQLiteStatement s = d.compileStatement(INSERT_CC_IMAGES);
			for (MiscData.CcImages c : misc.cc_images) {
				bindString(s, 1, c.id);
				bindString(s, 2, c.value);
				s.executeInsert();
			}
			s.close();
		}
		if (misc.racc_images != null) {
			d.execSQL(DELETE_RACC_IMAGES);
			SQLiteStatement s = d.compileStatement(INSERT_RACC_IMAGES);
			for (MiscData.RaccImages r : misc.racc_images) {
				bindString(s, 1, r.id);
				bindString(s, 2, r.img);
				bindString(s, 3, r.img_list);
				s.executeInsert();
			}
			s.close();
		}
	}

	/**
	 * Both clears run before the inserts, so lookups are replaced as a whole, never merged.
	 */
	private void insertLookups(SQLiteDatabase d, Lookup[] lookups) {
		d.execSQL(DELETE_FROM_LOOKUP);
		d.execSQL(DELETE_SQLITE_LOOKUP);
		SQLiteStatement s = d.compileStatement(INSERT_LOOKUP);
		for (Lookup l : lookups) {
			bindString(s, 1, l.id);
			bindString(s, 2, l.name);
			bindString(s, 3, l.group);
			bindString(s, 4, l.type);
			bindString(s, 5, l.keyvalue);
			s.executeInsert();
		}
		s.close();
	}

	/**
	 * The index is shared with SECTIONS, so menu.galleriaMedia pairs with the preference key
	 * "galleryMedia".
	 */
	private static Menu.SubMenu[] getSubMenus(Menu menu) {
		// Stesso ordine di SECTIONS.
		return new Menu.SubMenu[] { menu.cosaVedere, menu.doveStare, menu.doveMangiare, menu.cosaFare, menu.trovaUnEvento, menu.galleriaMedia };
	}

	/**
	 * Sostituisce tutto il menu. Per ogni sezione: una riga radice (guid "0", padre "-1") con
	 * l'immagine della sezione, i nodi sotto il loro padre (il primo livello sotto "0") e, sotto i
	 * nodi senza figli, una riga per ogni guid di leaves (item, hotel o webcam della sezione).
	 */
	private void insertMenu(SQLiteDatabase d, Menu menu) {
		// The whole menu is cleared first, so sections missing from this update lose their nodes
		// too.
		d.execSQL(DELETE_FROM_MENU);
		d.execSQL(DELETE_SQLITE_MENU);
		SQLiteStatement node = d.compileStatement(INSERT_MENU_NODE);
		SQLiteStatement leaf = d.compileStatement(INSERT_MENU_LEAVES);
		Menu.SubMenu[] subs = getSubMenus(menu);
		for (int i = 0; i < subs.length; i++) {
			Menu.SubMenu sub = subs[i];
			if (sub == null) {
				continue;
			}
			bindString(node, 1, sub.image);
			bindString(node, 2, "0");
			bindString(node, 3, "-1");
			bindString(node, 4, SECTIONS[i]);
			// A root's child count is the number of first-level nodes, and 0 when there are none;
			// the root is never a leaf and its type is 0.
			bindString(node, 5, String.valueOf(sub.children == null ? 0 : sub.children.length));
			bindLong(node, 6, 0);
			bindString(node, 7, sub.area_id);
			bindLong(node, 8, 0);
			node.executeInsert();
			// First-level nodes hang under the root guid "0", which is shared by all sections and
			// kept apart by area_id.
			insertMenuChildren(node, leaf, sub.children, "0", sub.area_id);
		}
		node.close();
		leaf.close();
	}

	/**
	 * Recurses depth first, writing each node before its subtree. A node with no or empty children
	 * is a leaf: with three leaves its count is 3 and isALeaf is 1, while a node with two children
	 * gets count 2 and isALeaf 0.
	 */
	private void insertMenuChildren(SQLiteStatement node, SQLiteStatement leaf, Menu.SubMenu.Children[] children, String father, String area) {
		if (children == null) {
			return;
		}
		for (Menu.SubMenu.Children c : children) {
			boolean isLeaf = c.children == null || c.children.length == 0;
			int count = isLeaf ? (c.leaves == null ? 0 : c.leaves.length) : c.children.length;
			bindString(node, 1, c.image);
			bindString(node, 2, c.guid);
			bindString(node, 3, father);
			bindString(node, 4, c.value);
			bindString(node, 5, String.valueOf(count));
			bindLong(node, 6, isLeaf ? 1 : 0);
			bindString(node, 7, area);
			bindLong(node, 8, c.type);
			node.executeInsert();
			if (isLeaf) {
				if (c.leaves != null) {
					for (String g : c.leaves) {
						// Leaf rows bind seven values: no image, the target guid, the leaf node as
						// father, no name, "0" children and "1" for isALeaf, plus the area.
						bindString(leaf, 1, "");
						bindString(leaf, 2, g);
						bindString(leaf, 3, c.guid);
						bindString(leaf, 4, "");
						bindString(leaf, 5, "0");
						bindString(leaf, 6, "1");
						bindString(leaf, 7, area);
						leaf.executeInsert();
					}
				}
			} else {
				insertMenuChildren(node, leaf, c.children, c.guid, area);
			}
		}
	}

	/** Campi di Items.content / Itinerari.Itinerario nell'ordine delle colonne di INSERT_ITEM. */
	private static final String[] ITEM_FIELDS = {
		"guid", "friendlyurl", "area_id", "name", "timetable", "prices", "descr_short", "descr_big",
		"location_street", "location_number", "location_zipcode", "location_village", "location_place", "location_country",
		"info_companyname", "info_firstname", "info_lastname", "info_street", "info_number", "info_zipcode",
		"info_village", "info_place", "info_country", "contact_phonenumber1", "contact_phonenumber2", "contact_fax",
		"contact_mailinfo", "contact_mailbooking", "contact_msnid", "contact_skypeid", "event_location", "event_enddate",
		"event_startdate", "links", "event_startd_txt", "event_endd_txt", "cam"
	};

	/**
	 * Reads public fields by name with reflection. A String[] is joined with commas; a field of
	 * any other non-String type throws ClassCastException, and a missing field throws
	 * NoSuchFieldException, both of which abort the install.
	 */
	private static void bindFields(SQLiteStatement s, Object o, String[] fields) throws Exception {
		for (int i = 0; i < fields.length; i++) {
			Object v = o.getClass().getField(fields[i]).get(o);
			if (v instanceof String[]) {
				v = join((String[]) v, ",");
			}
			bindString(s, i + 1, (String) v);
		}
	}

	private void insertLocation(SQLiteStatement ins, String guid, String area, String lat, String lon, String gh) {
		bindString(ins, 1, guid);
		bindString(ins, 2, area);
		bindString(ins, 3, lat);
		bindString(ins, 4, lon);
		bindString(ins, 5, gh);
		ins.executeInsert();
	}

	private void deleteLocations(SQLiteStatement del, String guid, String area) {
		bindString(del, 1, guid);
		bindString(del, 2, area);
		del.execute();
	}

	/**
	 * Each item's locations are deleted and inserted again, so a location the server dropped does
	 * not linger from the copied live data.
	 */
	private void insertItems(SQLiteDatabase d, Items items) throws Exception {
		if (items.content == null) {
			return;
		}
		SQLiteStatement s = d.compileStatement(INSERT_ITEM);
		SQLiteStatement del = d.compileStatement(DELETE_ITEM_LOCATION);
		SQLiteStatement loc = d.compileStatement(INSERT_ITEM_LOCATION);
		for (Items.content c : items.content) {
			bindFields(s, c, ITEM_FIELDS);
			s.executeInsert();
			deleteLocations(del, c.guid, c.area_id);
			if (c.lat_long != null) {
				for (Items.content.LatLon ll : c.lat_long) {
					insertLocation(loc, c.guid, c.area_id, ll.lat, ll.lon, ll.gh);
				}
			}
		}
		s.close();
		del.close();
		loc.close();
	}

	/**
	 * Itineraries are rows of the items table with stages and a season; their locations are
	 * replaced the same way as the items'.
	 */
	private void insertItinerari(SQLiteDatabase d, Itinerari itinerari) throws Exception {
		if (itinerari.content == null) {
			return;
		}
		SQLiteStatement s = d.compileStatement(INSERT_ITINERARI);
		SQLiteStatement season = d.compileStatement(UPDATE_ITEM_SEASON);
		SQLiteStatement del = d.compileStatement(DELETE_ITEM_LOCATION);
		SQLiteStatement loc = d.compileStatement(INSERT_ITINERARI_LOCATION);
		for (Itinerari.Itinerario c : itinerari.content) {
			bindFields(s, c, ITEM_FIELDS);
			bindString(s, ITEM_FIELDS.length + 1, join(c.stages, ","));
			s.executeInsert();
			bindString(season, 1, c.season);
			bindString(season, 2, c.guid);
			bindString(season, 3, c.area_id);
			season.execute();
			deleteLocations(del, c.guid, c.area_id);
			if (c.lat_long != null) {
				for (Itinerari.LatLong ll : c.lat_long) {
					insertLocation(loc, c.guid, c.area_id, ll.lat, ll.lon, ll.gh);
				}
			}
		}
		s.close();
		season.close();
		del.close();
		loc.close();
	}

	/**
	 * Two passes: every affected itinerary is emptied first, then all stages are inserted. A
	 * single pass would let a later stage of the same itinerary delete those inserted before it.
	 */
	private void insertStages(SQLiteDatabase d, Stages stages) {
		if (stages.content == null) {
			return;
		}
		SQLiteStatement del = d.compileStatement(DELETE_STAGES_OF_ITINERARIO);
		for (Stages.Stage st : stages.content) {
			bindString(del, 1, st.itiner);
			del.execute();
		}
		del.close();
		SQLiteStatement s = d.compileStatement(INSERT_STAGES);
		for (Stages.Stage st : stages.content) {
			StringBuilder pois = new StringBuilder();
			if (st.pois != null) {
				// POIs are stored as "id,value" pairs joined by ';', so pois (a,1) and (b,2)
				// become "a,1;b,2".
				for (Stages.Poi p : st.pois) {
					if (pois.length() > 0) {
						pois.append(';');
					}
					pois.append(p.id).append(',').append(p.value);
				}
			}
			bindString(s, 1, st.guid);
			bindString(s, 2, st.itiner);
			bindString(s, 3, st.name);
			bindLong(s, 4, st.order);
			bindString(s, 5, st.descr);
			bindString(s, 6, st.url);
			bindString(s, 7, pois.toString());
			bindString(s, 8, st.place);
			// A stage with no lat_long gets NULL coordinates, not empty strings.
			bindString(s, 9, st.lat_long == null ? null : st.lat_long.lat);
			bindString(s, 10, st.lat_long == null ? null : st.lat_long.lon);
			bindString(s, 11, st.lat_long == null ? null : st.lat_long.gh);
			s.executeInsert();
		}
		s.close();
	}

	/**
	 * Sostituisce le immagini di ogni guid elencato. Per items e stages i DELETE hanno (area, guid)
	 * e gli INSERT (guid, area, immagine); per hotel e stanze solo guid e (guid, immagine).
	 */
	private void insertImages(SQLiteDatabase d, Image[] images, String deleteSql, String insertSql, boolean withArea) {
		SQLiteStatement del = d.compileStatement(deleteSql);
		SQLiteStatement ins = d.compileStatement(insertSql);
		for (Image img : images) {
			if (withArea) {
				bindString(del, 1, img.area_id);
				bindString(del, 2, img.guid);
			} else {
				bindString(del, 1, img.guid);
			}
			del.execute();
			if (img.images == null) {
				continue;
			}
			for (String name : img.images) {
				bindString(ins, 1, img.guid);
				if (withArea) {
					bindString(ins, 2, img.area_id);
					bindString(ins, 3, name);
				} else {
					bindString(ins, 2, name);
				}
				ins.executeInsert();
			}
		}
		del.close();
		ins.close();
	}

	/**
	 * All three gallery tables are replaced as a whole whenever their file is present.
	 */
	private void insertGalleryImages(SQLiteDatabase d, GalleryImages[] list) {
		d.execSQL(DELETE_FROM_GALLERYIMAGES);
		d.execSQL(DELETE_SQLITE_GALLERYIMAGES);
		SQLiteStatement s = d.compileStatement(INSERT_GALLERY_IMAGES);
		for (GalleryImages g : list) {
			bindString(s, 1, g.guid);
			bindString(s, 2, g.image);
			bindString(s, 3, g.title);
			s.executeInsert();
		}
		s.close();
	}

	private void insertGalleryVideos(SQLiteDatabase d, GalleryVideo[] list) {
		d.execSQL(DELETE_FROM_GALLERYVIDEO);
		d.execSQL(DELETE_SQLITE_GALLERYVIDEO);
		SQLiteStatement s = d.compileStatement(INSERT_GALLERY_VIDEO);
		for (GalleryVideo g : list) {
			bindString(s, 1, g.guid);
			bindString(s, 2, g.area_id);
			bindString(s, 3, g.title);
			bindString(s, 4, g.code);
			s.executeInsert();
		}
		s.close();
	}

	private void insertGalleryWebcams(SQLiteDatabase d, GalleryWebcams[] list) {
		d.execSQL(DELETE_FROM_GALLERYWEBCAMS);
		d.execSQL(DELETE_SQLITE_GALLERYWEBCAMS);
		SQLiteStatement s = d.compileStatement(INSERT_GALLERY_WEBCAMS);
		for (GalleryWebcams g : list) {
			bindString(s, 1, g.id);
			bindString(s, 2, g.name);
			bindString(s, 3, g.sub);
			bindString(s, 4, g.url);
			bindString(s, 5, g.th);
			s.executeInsert();
		}
		s.close();
	}

	/** rist_racc: id = guid di un ristorante di "Dove Mangiare", value = id di raccImages. */
	private void insertSegnalatoDa(SQLiteDatabase d, MiscData.RistRacc[] list, Menu menu) {
		// The area comes from the menu in this same update when it has a doveMangiare section,
		// else from the area saved by an earlier update.
		String area = (menu != null && menu.doveMangiare != null) ? menu.doveMangiare.area_id : getPrefs().getString("doveMangiare", "");
		SQLiteStatement s = d.compileStatement(UPDATE_SEGNALATO_DA);
		for (MiscData.RistRacc r : list) {
			bindString(s, 1, join(r.value, ","));
			bindString(s, 2, r.id);
			bindString(s, 3, area);
			s.execute();
		}
		s.close();
	}

	/**
	 * max_update comes from misc, else from items, and an empty value is not written. putIfSet
	 * keeps the old preference when a value is null or empty, so a partial update does not erase
	 * settings.
	 */
	private void writePreferences(MiscData misc, Menu menu, Items items, Itinerari itinerari) {
		SharedPreferences.Editor editor = getPrefs().edit();
		String max = null;
		if (misc != null) {
			max = misc.max_update;
			putIfSet(editor, "image_base_url", misc.base_url_images);
			putIfSet(editor, "hotel_base_url", misc.base_url_hotels);
			putIfSet(editor, "home_image", misc.home_image);
			putIfSet(editor, "splash_image", misc.splash_image);
			putIfSet(editor, "speciale_sci", misc.speciale_sci);
			putIfSet(editor, "speciale_outdoor", misc.speciale_outdoor);
		}
		if (menu != null) {
			Menu.SubMenu[] subs = getSubMenus(menu);
			for (int i = 0; i < subs.length; i++) {
				if (subs[i] != null) {
					putIfSet(editor, SECTIONS[i], subs[i].area_id);
					putIfSet(editor, "img" + SECTIONS[i], subs[i].image);
				}
			}
		}
		if (itinerari != null && itinerari.content != null && itinerari.content.length > 0) {
			// The itineraries area is taken from the first itinerary only.
			putIfSet(editor, "itinerari", itinerari.content[0].area_id);
		}
		if (max == null && items != null) {
			max = items.max_update;
		}
		if (max != null && !max.equals("")) {
			editor.putString("max_update", max);
		}
		editor.commit();
	}

	private static void putIfSet(SharedPreferences.Editor editor, String key, String value) {
		if (value != null && !value.equals("")) {
			editor.putString(key, value);
		}
	}

	// ------------------------------------------------------------------ weather

	/**
	 * Scarica le previsioni da http://{uriServices}/tnmt/get_meteo/{lingua}/ su un altro thread e
	 * risponde all'handler con what 0 e il Meteo, o what -1.
	 */
	public void downloadMeteoJSON(final IgnorableHandler handler) {
		// The handler always gets exactly one message, what 0 or -1, because the message is
		// obtained before the try and sent after it.
		new Thread() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				HttpURLConnection conn = null;
				try {
					String language = getPrefs().getString("language", context.getString(R.string.language));
					// The host comes from LocalService and the language from the saved preference,
					// else the app's language string.
					URI uri = new URI("http", LocalService.getUriServices(context), METEO_PATH + language + "/", null, null);
					conn = (HttpURLConnection) uri.toURL().openConnection();
					// The connect timeout is 15 s and the read timeout 30 s, so a dead server ends
					// in what -1 instead of a hanging thread.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					if (conn.getResponseCode() != 200) {
						throw new Exception("meteo: HTTP " + conn.getResponseCode());
					}
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = is.read(buf)) != -1) {
						body.write(buf, 0, n);
					}
					is.close();
					Meteo meteo = new Gson().fromJson(new String(body.toByteArray(), "UTF-8"), Meteo.class);
					// A response without City counts as a failure even when it parses.
					if (meteo == null || meteo.City == null) {
						throw new Exception("meteo: no data");
					}
					msg.what = 0;
					msg.obj = meteo;
				} catch (Exception e) {
					Log.e(TAG, "meteo not downloaded", e);
					msg.what = -1;
					msg.obj = null;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	// ------------------------------------------------------------------ helpers

	private static String join(String[] values, String sep) {
		// A null array gives "", and the separator goes only between values, so {"a","b"} gives
		// "a,b"; a null element is appended as "null".
		if (values == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (String v : values) {
			if (b.length() > 0) {
				b.append(sep);
			}
			b.append(v);
		}
		return b.toString();
	}

	/**
	 * Any parse failure, null included, gives 0.
	 */
	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns false on any error; writeUserData and the swap in openDB depend on this result.
	 */
	private static boolean copyFile(File from, File to) {
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "copy failed", e);
			return false;
		}
	}

	/**
	 * Children go first because File.delete cannot remove a directory that still has entries; a
	 * missing file is a no-op.
	 */
	private static void deleteRecursive(File f) {
		if (f.isDirectory()) {
			File[] list = f.listFiles();
			if (list != null) {
				for (File c : list) {
					deleteRecursive(c);
				}
			}
		}
		f.delete();
	}

	/** Riempie i campi pubblici String e int dell'oggetto con le colonne dello stesso nome. */
	private static <T> T fill(Cursor c, T o) {
		// Only public String and int fields are set, inherited ones included; fields of other
		// types and fields with no matching column keep their defaults.
		for (Field f : o.getClass().getFields()) {
			int idx = c.getColumnIndex(f.getName());
			if (idx < 0) {
				continue;
			}
			try {
				if (f.getType() == String.class) {
					f.set(o, c.getString(idx));
				} else if (f.getType() == int.class) {
					f.setInt(o, c.getInt(idx));
				}
			} catch (IllegalAccessException e) {
			}
		}
		return o;
	}

	/**
	 * Gives null when the query has no rows, and the cursor is always closed.
	 */
	private String firstString(String sql, String[] args) {
		Cursor c = getDB().rawQuery(sql, args);
		try {
			if (c.moveToFirst()) {
				return c.getString(0);
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * Gives null, not an empty array, when there are no rows.
	 */
	private String[] strings(String sql) {
		Cursor c = getDB().rawQuery(sql, null);
		try {
			if (c.getCount() == 0) {
				return null;
			}
			String[] ret = new String[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				ret[i++] = c.getString(0);
			}
			return ret;
		} finally {
			c.close();
		}
	}

	/**
	 * Builds n comma-separated markers in parentheses: 3 gives "(?,?,?)" and 0 gives "()".
	 */
	private static String placeholders(int n) {
		StringBuilder b = new StringBuilder("(");
		for (int i = 0; i < n; i++) {
			b.append(i == 0 ? "?" : ",?");
		}
		return b.append(")").toString();
	}

	// ------------------------------------------------------------------ position and distance

	/** La posizione dell'utente dalle preferenze lat/lon, o null se non c'e'. */
	private double[] getUserPosition() {
		// Reads the "lat" and "lon" preferences.
		SharedPreferences p = getPrefs();
		return toPosition(p.getString("lat", null), p.getString("lon", null));
	}

	/**
	 * Null, unparseable and (0, 0) all count as "no position".
	 */
	private static double[] toPosition(String lat, String lon) {
		try {
			double la = Double.parseDouble(lat);
			double lo = Double.parseDouble(lon);
			if (la == 0 && lo == 0) {
				return null;
			}
			return new double[] { la, lo };
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Espressione SQL del quadrato della distanza (approssimata, in gradi) dal punto dato:
	 * serve solo per ordinare. I valori sono numeri calcolati, non testo dell'utente.
	 */
	private static String distanceExpr(String latCol, String lonCol, double[] pos) {
		// Longitude differences are scaled by cos²(latitude), so degrees east and north weigh
		// alike. At 46° latitude, cos is about 0.695 and the factor about 0.483. The root is
		// skipped because ordering does not need it. Locale.US keeps a dot as decimal mark, which
		// a comma locale would break inside SQL.
		double k = Math.cos(Math.toRadians(pos[0]));
		return String.format(Locale.US, "((%1$s - %2$f) * (%1$s - %2$f) + (%3$s - %4$f) * (%3$s - %4$f) * %5$f)",
				latCol, pos[0], lonCol, pos[1], k * k);
	}

	/**
	 * Correlated on the outer aliases i and l, so it only works inside queries that alias items as
	 * i; empty coordinates never count as a location.
	 */
	private static final String ITEM_HAS_LOCATION = "l.guid = i.guid AND l.area_id = i.area_id AND l.lat != '' AND l.lon != ''";

	/** Colonne delle righe di lista degli item: tutte, _id e la prima posizione (lat, lon). */
	private static final String ITEM_COLUMNS = "i.itemsid AS _id, i.*, "
			+ "(SELECT l.lat FROM itemsLocation l WHERE " + ITEM_HAS_LOCATION + " ORDER BY l.pk LIMIT 1) AS lat, "
			+ "(SELECT l.lon FROM itemsLocation l WHERE " + ITEM_HAS_LOCATION + " ORDER BY l.pk LIMIT 1) AS lon";

	private static final String HOTEL_COLUMNS = "h.hotelid AS _id, h.*";

	/**
	 * "X IS NULL" sorts false (0) before true (1), so items with no location go last and the rest
	 * sort by their nearest location.
	 */
	private static String itemDistanceOrder(double[] pos) {
		String dist = "(SELECT MIN(" + distanceExpr("l.lat", "l.lon", pos) + ") FROM itemsLocation l WHERE " + ITEM_HAS_LOCATION + ")";
		return dist + " IS NULL, " + dist;
	}

	/**
	 * Hotels with empty or NULL coordinates sort last, the rest by distance.
	 */
	private static String hotelDistanceOrder(double[] pos) {
		return "(h.latitude = '' OR h.longitude = '' OR h.latitude IS NULL), " + distanceExpr("h.latitude", "h.longitude", pos);
	}

	/**
	 * Scrive ray, centerLat e centerLon (letti da TrentinoGeoPoint.hasValidCoordinates): il centro e
	 * il raggio, in km, del rettangolo che contiene tutti gli hotel e i luoghi, piu' un margine.
	 */
	private void setMapArea() {
		// CAST of '' or NULL gives 0, so the (0, 0) filter drops missing coordinates; a point with
		// only one zero coordinate is kept.
		Cursor c = getDB().rawQuery("SELECT MIN(la), MAX(la), MIN(lo), MAX(lo) FROM ("
				+ "SELECT CAST(latitude AS REAL) AS la, CAST(longitude AS REAL) AS lo FROM hotels "
				+ "UNION ALL SELECT CAST(lat AS REAL), CAST(lon AS REAL) FROM itemsLocation "
				+ "UNION ALL SELECT CAST(lat AS REAL), CAST(lon AS REAL) FROM stages) WHERE NOT (la = 0 AND lo = 0)", null);
		try {
			// MIN is NULL when no point passes the filter, and the stored preferences are then
			// left unchanged.
			if (c.moveToFirst() && !c.isNull(0)) {
				double minLat = c.getDouble(0), maxLat = c.getDouble(1), minLon = c.getDouble(2), maxLon = c.getDouble(3);
				double centerLat = (minLat + maxLat) / 2;
				double centerLon = (minLon + maxLon) / 2;
				float[] results = new float[3];
				Location.distanceBetween(minLat, minLon, maxLat, maxLon, results);
				// The radius in km is half the corner-to-corner distance plus 10. A 150000 m
				// diagonal gives 75 + 10 = 85.
				double ray = results[0] / 2000d + 10;
				getPrefs().edit().putString("ray", String.valueOf(ray))
						.putString("centerLat", String.valueOf(centerLat))
						.putString("centerLon", String.valueOf(centerLon)).commit();
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Takes the shortest distance over all of the item's locations, skipping unusable ones.
	 * Formats it as km with one decimal, so 12345 m gives "12.3"; with no position or no usable
	 * location the result is null.
	 */
	private String distanceKm(String guid, String areaId, double[] pos) {
		if (pos == null) {
			return null;
		}
		Cursor c = getDB().rawQuery(SELECT_ITEM_LOCATION, new String[] { guid, areaId });
		try {
			float best = -1;
			float[] results = new float[3];
			while (c.moveToNext()) {
				double[] p = toPosition(c.getString(0), c.getString(1));
				if (p == null) {
					continue;
				}
				Location.distanceBetween(pos[0], pos[1], p[0], p[1], results);
				if (best < 0 || results[0] < best) {
					best = results[0];
				}
			}
			if (best < 0) {
				return null;
			}
			return String.format(Locale.US, "%.1f", best / 1000f);
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------ hotels

	public Hotel getHotel(String guid) {
		// Null when the guid matches no hotel.
		Cursor c = getDB().rawQuery(SELECT_HOTEL, new String[] { guid });
		try {
			if (c.moveToFirst()) {
				return fill(c, new Hotel());
			}
			return null;
		} finally {
			c.close();
		}
	}

	/**
	 * One Room per row of the query, filled by column name; no rows give an empty array.
	 */
	public Room[] getRoom(String hotelGuid) {
		Cursor c = getDB().rawQuery(SELECT_ROOM, new String[] { hotelGuid });
		try {
			Room[] rooms = new Room[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				rooms[i++] = fill(c, new Room());
			}
			return rooms;
		} finally {
			c.close();
		}
	}

	/**
	 * The returned cursors stay open; the caller owns and closes them.
	 */
	public Cursor getCommentsForHotel(String guid) {
		return getDB().rawQuery(SELECT_COMMENT, new String[] { guid });
	}

	public Cursor getImagesForHotel(String guid) {
		return getDB().rawQuery(SELECT_HOTEL_IMAGE, new String[] { guid });
	}

	public Cursor getImagesForRoom(String roomGuid) {
		return getDB().rawQuery(SELECT_ROOM_IMAGE, new String[] { roomGuid });
	}

	/**
	 * The first image row, or null when the hotel has none.
	 */
	public String getThumbImageForHotel(String guid) {
		return firstString(SELECT_HOTEL_IMAGE, new String[] { guid });
	}

	/** Tutti gli hotel, dal piu' vicino alla posizione dell'utente (lat/lon). */
	public Cursor getHotelsByDistance() {
		// The map area is recomputed on each call, and without a user position the list is ordered
		// by name.
		setMapArea();
		double[] pos = getUserPosition();
		String order = pos == null ? "h.name" : hotelDistanceOrder(pos);
		return getDB().rawQuery("SELECT " + HOTEL_COLUMNS + " FROM hotels h ORDER BY " + order, null);
	}

	public Cursor getHotelsByGuidsAndAreaId(ArrayList<String> guids, ArrayList<String> areaIds) {
		return byGuidsAndAreaId(SELECT_HOTELS_BY_GUIDS, guids, areaIds);
	}

	/**
	 * The base query carries the first pair's two placeholders, and each further pair adds an OR
	 * clause. Two pairs give args guid0, area0, guid1, area1. Only the shorter list's length is
	 * used; empty lists bind two "" values.
	 */
	private Cursor byGuidsAndAreaId(String sql, ArrayList<String> guids, ArrayList<String> areaIds) {
		int n = Math.min(guids.size(), areaIds.size());
		if (n == 0) {
			return getDB().rawQuery(sql, new String[] { "", "" });
		}
		StringBuilder b = new StringBuilder(sql);
		String[] args = new String[n * 2];
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				b.append(" OR (guid = ? AND area_id = ?)");
			}
			args[i * 2] = guids.get(i);
			args[i * 2 + 1] = areaIds.get(i);
		}
		return getDB().rawQuery(b.toString(), args);
	}

	/**
	 * The update methods are synchronized on this instance so concurrent writes go one at a time.
	 */
	public synchronized void updateNoteHotel(String guid, String areaId, String nota) {
		SQLiteStatement s = getDB().compileStatement(UPDATE_HOTEL_NOTA);
		bindString(s, 1, nota);
		bindString(s, 2, guid);
		bindString(s, 3, areaId);
		s.execute();
		s.close();
	}

	public synchronized void updateMyTrentinoHotel(String guid, String areaId, int v) {
		SQLiteStatement s = getDB().compileStatement(UPDATE_HOTEL_MYTRENTINO);
		s.bindLong(1, v);
		bindString(s, 2, guid);
		bindString(s, 3, areaId);
		s.execute();
		s.close();
	}

	public Cursor getDownloadImagesForHotels() {
		return getDB().rawQuery(SELECT_IMAGE_HOTEL, null);
	}

	// ------------------------------------------------------------------ items

	public Item getItem(String guid, String areaId) {
		// Null when no item has this guid in this area.
		Cursor c = getDB().rawQuery(SELECT_ITEM, new String[] { guid, areaId });
		try {
			if (c.moveToFirst()) {
				return fill(c, new Item());
			}
			return null;
		} finally {
			c.close();
		}
	}

	public Cursor getImagesForItem(String guid, String areaId) {
		return getDB().rawQuery(SELECT_ITEM_IMAGE, new String[] { guid, areaId });
	}

	public String getThumbImageForItem(String guid, String areaId) {
		return firstString(SELECT_ITEM_IMAGE, new String[] { guid, areaId });
	}

	public Cursor getLatLonOfItems(String guid, String areaId) {
		return getDB().rawQuery(SELECT_ITEM_LOCATION, new String[] { guid, areaId });
	}

	/** Distanza in km (una cifra decimale) dalla posizione dell'utente al luogo piu' vicino dell'item, o null. */
	public String getPositionOfItems(String guid, String areaId) {
		return distanceKm(guid, areaId, getUserPosition());
	}

	/**
	 * Measures from the given coordinates; (0, 0) or unparseable values give null.
	 */
	public String getPositionOfItems(String guid, String areaId, String lat, String lon) {
		return distanceKm(guid, areaId, toPosition(lat, lon));
	}

	/** Tutti gli item con almeno una posizione, per area e dal piu' vicino alla posizione dell'utente. */
	public Cursor getItemsByDistance() {
		setMapArea();
		double[] pos = getUserPosition();
		String order = pos == null ? "i.name" : itemDistanceOrder(pos);
		return getDB().rawQuery("SELECT " + ITEM_COLUMNS + " FROM items i WHERE EXISTS (SELECT 1 FROM itemsLocation l WHERE "
				+ ITEM_HAS_LOCATION + ") ORDER BY i.area_id, " + order, null);
	}

	public Cursor getItemByGuidsAndAreaId(ArrayList<String> guids, ArrayList<String> areaIds) {
		return byGuidsAndAreaId(SELECT_ITEM_BY_GUIDS, guids, areaIds);
	}

	public synchronized void updateNoteItem(String guid, String areaId, String nota) {
		SQLiteStatement s = getDB().compileStatement(UPDATE_ITEM_NOTA);
		bindString(s, 1, nota);
		bindString(s, 2, guid);
		bindString(s, 3, areaId);
		s.execute();
		s.close();
	}

	public synchronized void updateMyTrentinoItem(String guid, String areaId, int v) {
		SQLiteStatement s = getDB().compileStatement(UPDATE_ITEM_MYTRENTINO);
		s.bindLong(1, v);
		bindString(s, 2, guid);
		bindString(s, 3, areaId);
		s.execute();
		s.close();
	}

	public Cursor getDownloadImagesForItems(String areaId) {
		return getDB().rawQuery(SELECT_IMAGE_ITEM, new String[] { areaId });
	}

	// ------------------------------------------------------------------ stages

	private static Stage toStage(Cursor c) {
		Stage s = new Stage();
		s.guid = c.getString(c.getColumnIndex("guid"));
		s.nome = c.getString(c.getColumnIndex("name"));
		s.descrizione = c.getString(c.getColumnIndex("descr"));
		s.itinerario = c.getString(c.getColumnIndex("itiner"));
		s.ordine = c.getString(c.getColumnIndex("ordine"));
		s.url = c.getString(c.getColumnIndex("url"));
		s.pois = c.getString(c.getColumnIndex("pois"));
		s.place = c.getString(c.getColumnIndex("place"));
		s.latitude = c.getString(c.getColumnIndex("lat"));
		s.longitude = c.getString(c.getColumnIndex("lon"));
		s.geohash = c.getString(c.getColumnIndex("geohash"));
		return s;
	}

	private Stage oneStage(String sql, String[] args) {
		Cursor c = getDB().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? toStage(c) : null;
		} finally {
			c.close();
		}
	}

	public Stage getStage(String stageGuid) {
		return oneStage(SELECT_STAGE, new String[] { stageGuid });
	}

	/**
	 * One Stage per row, in the query's order; no rows give an empty array.
	 */
	public Stage[] getStages(String itineraryGuid) {
		Cursor c = getDB().rawQuery(SELECT_STAGES, new String[] { itineraryGuid });
		try {
			Stage[] ret = new Stage[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				ret[i++] = toStage(c);
			}
			return ret;
		} finally {
			c.close();
		}
	}

	public Stage getStageByOrder(String itineraryGuid, String ordine) {
		return oneStage(SELECT_STAGE_BY_ORDINE, new String[] { itineraryGuid, ordine });
	}

	public Cursor getLatLonOfStages(String itineraryGuid) {
		return getDB().rawQuery(SELECT_STAGES_LOCATION, new String[] { itineraryGuid });
	}

	public Cursor getImagesForStages(String stageGuid, String areaId) {
		return getDB().rawQuery(SELECT_STAGES_IMAGE, new String[] { stageGuid, areaId });
	}

	// ------------------------------------------------------------------ gallery, webcams, menu images

	public String[] getImageGallery() {
		return strings(SELECT_GALLERY_IMAGE);
	}

	public String[] getTitleImageGallery() {
		return strings(SELECT_GALLERY_TITLE);
	}

	/**
	 * Strips the image base URL plus "gallery/iphone/" when present, else keeps the text after the
	 * last '/'. "…/gallery/iphone/x.jpg" becomes "x.jpg", which is matched against the stored
	 * image name.
	 */
	public String getGuidFromImageURL(String url) {
		if (url == null) {
			return null;
		}
		String prefix = getPrefs().getString("image_base_url", "") + "gallery/iphone/";
		String image = url.startsWith(prefix) ? url.substring(prefix.length()) : url.substring(url.lastIndexOf('/') + 1);
		return firstString(SELECT_GALLERY_IMAGE_GUID, new String[] { image });
	}

	public GalleryVideo[] getVideoGallery() {
		Cursor c = getDB().rawQuery(SELECT_GALLERY_VIDEO, null);
		try {
			GalleryVideo[] ret = new GalleryVideo[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				ret[i++] = fill(c, new GalleryVideo());
			}
			return ret;
		} finally {
			c.close();
		}
	}

	public String getWebcamURL(String camId) {
		return firstString(SELECT_WEBCAM_URL, new String[] { camId });
	}

	public String getImageForCategoriSectionList(String areaId) {
		return firstString(SELECT_IMAGE_MENU_AREA, new String[] { areaId });
	}

	/** URL completi delle immagini dell'app: home, splash, menu, carte di credito e segnalazioni. */
	public ArrayList<String> getDownloadImagesForApp() {
		SharedPreferences p = getPrefs();
		String base = p.getString("image_base_url", "") + "app/iphone/";
		ArrayList<String> names = new ArrayList<String>();
		names.add(p.getString("home_image", ""));
		names.add(p.getString("splash_image", ""));
		Cursor c = getDB().rawQuery("SELECT DISTINCT imageName FROM menu UNION SELECT value FROM ccImages "
				+ "UNION SELECT img FROM raccImages UNION SELECT imgList FROM raccImages", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		ArrayList<String> urls = new ArrayList<String>();
		for (String n : names) {
			if (n != null && !n.equals("") && !urls.contains(base + n)) {
				urls.add(base + n);
			}
		}
		return urls;
	}

	// ------------------------------------------------------------------ lookups

	private Cursor lookup(String keyvalue, String type) {
		// Arguments are keyvalue first, then type.
		return getDB().rawQuery(SELECT_LOOKUP, new String[] { keyvalue, type });
	}

	public Cursor getLookUpForCategorie() {
		return lookup(LOOKUP_KEY_HOTEL, LOOKUP_TYPE_CATEGORIE);
	}

	public Cursor getLookUpForClub() {
		return lookup(LOOKUP_KEY_HOTEL, LOOKUP_TYPE_CLUB);
	}

	public Cursor getLookUpForServizi() {
		return lookup(LOOKUP_KEY_HOTEL, LOOKUP_TYPE_SERVIZI);
	}

	/** I trattamenti: il loro type e' il codice mandato al server di ricerca. */
	public Cursor getLookUpForTrattamenti() {
		return getDB().rawQuery(SELECT_LOOKUP_NAME, new String[] { LOOKUP_KEY_TRATTAMENTI });
	}

	private static Lookup toLookup(Cursor c) {
		Lookup l = new Lookup();
		l.id = c.getString(c.getColumnIndex("guid"));
		l.name = c.getString(c.getColumnIndex("name"));
		l.group = c.getString(c.getColumnIndex("lookupGroup"));
		l.type = c.getString(c.getColumnIndex("type"));
		l.keyvalue = c.getString(c.getColumnIndex("keyvalue"));
		return l;
	}

	/** I comuni di una regione (region.values: i guid dei comuni separati da virgola). */
	public ArrayList<Lookup> getLookUpForTowns(Lookup region) {
		// The guid list is comma-separated, so "a, b,,c" gives three trimmed guids; the first two
		// args are the comune type and the localita key. The literal "(%s)" in the query is
		// replaced with one placeholder per guid.
		ArrayList<Lookup> ret = new ArrayList<Lookup>();
		if (region == null || region.values == null) {
			return ret;
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(LOOKUP_TYPE_COMUNE);
		args.add(LOOKUP_KEY_LOCALITA);
		for (String g : region.values.split(",")) {
			if (!g.trim().equals("")) {
				args.add(g.trim());
			}
		}
		String in = placeholders(args.size() - 2);
		String sql = SELECT_SEARCH_HOTELS_LOOKUP_TOWNS.replace("(%s)", in);
		Cursor c = getDB().rawQuery(sql, args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			ret.add(toLookup(c));
		}
		c.close();
		return ret;
	}

	/** Le regioni della ricerca hotel: lookup "regione" con i dati di misc.search_hotels. */
	public ArrayList<Lookup> getLookUpForRegions() {
		ArrayList<Lookup> ret = new ArrayList<Lookup>();
		// Each region also gets value and color, read from the columns the query joins in from
		// searchHotels.
		Cursor c = getDB().rawQuery(SELECT_SEARCH_HOTELS_LOOKUP_REGIONS, new String[] { LOOKUP_KEY_REGIONI });
		while (c.moveToNext()) {
			Lookup l = toLookup(c);
			l.values = c.getString(c.getColumnIndex("value"));
			l.color = c.getString(c.getColumnIndex("color"));
			ret.add(l);
		}
		c.close();
		return ret;
	}

	/**
	 * The guid is always the first argument; the group is added as a second condition only when
	 * given.
	 */
	public String getLookupInfoName(String group, String guid) {
		if (group == null) {
			return firstString(SELECT_NAME_LOOKUP, new String[] { guid });
		}
		return firstString(SELECT_NAME_LOOKUP + " AND lookupGroup = ?", new String[] { guid, group });
	}

	public String getTrattamentoName(String mealCode) {
		return firstString(SELECT_TRATTAMENTO_NAME, new String[] { LOOKUP_KEY_TRATTAMENTI, mealCode });
	}

	/**
	 * When an id appears twice, the later row wins.
	 */
	public HashMap<String, String> getCCImages() {
		HashMap<String, String> ret = new HashMap<String, String>();
		Cursor c = getDB().rawQuery(SELECT_CC_IMAGES, null);
		while (c.moveToNext()) {
			ret.put(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("value")));
		}
		c.close();
		return ret;
	}

	public HashMap<String, String[]> getRaccImage() {
		HashMap<String, String[]> ret = new HashMap<String, String[]>();
		Cursor c = getDB().rawQuery(SELECT_RACC_IMAGES, null);
		while (c.moveToNext()) {
			ret.put(c.getString(c.getColumnIndex("id")),
					new String[] { c.getString(c.getColumnIndex("img")), c.getString(c.getColumnIndex("imgList")) });
		}
		c.close();
		return ret;
	}

	// ------------------------------------------------------------------ list screens

	public Cursor getMenuList(String fatherGuid, String areaId) {
		return getDB().rawQuery(SELECT_MENU_LIST, new String[] { fatherGuid, areaId });
	}

	public String getMenuType(String guid, String areaId) {
		return firstString(SELECT_MENU_TYPE, new String[] { guid, areaId });
	}

	/** Vero se la foglia del menu contiene itinerari (item con tappe). */
	public boolean hasStages(String fatherGuid, String areaId) {
		Cursor c = getDB().rawQuery(CHECK_STAGES_FOR_PARENT_AND_AREA, new String[] { fatherGuid, areaId });
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * ORDER BY degli item secondo il codice di OrderByAdapter: 0 piu' vicino, 1 A-Z, 2 Z-A, 3 data
	 * di fine evento; 8, 9 e 10 (stagioni) per nome. Senza posizione, 0 e' per nome.
	 */
	private String itemOrder(int order) {
		double[] pos = getUserPosition();
		switch (order) {
		case 0:
			return pos == null ? "i.name COLLATE NOCASE" : itemDistanceOrder(pos);
		case 2:
			return "i.name COLLATE NOCASE DESC";
		case 3:
			return "i.event_enddate = '', i.event_enddate, i.name COLLATE NOCASE";
		default:
			return "i.name COLLATE NOCASE";
		}
	}

	/** Filtro per stagione degli itinerari: 8 estate ("E" o entrambe), 9 inverno ("I" o entrambe), 10 entrambe (""). */
	private static String seasonFilter(int order) {
		// The itinerary season filter is appended to the WHERE clause of getItemsList.
		switch (order) {
		case 8:
			return " AND (i.season = 'E' OR i.season = '' OR i.season IS NULL)";
		case 9:
			return " AND (i.season = 'I' OR i.season = '' OR i.season IS NULL)";
		case 10:
			return " AND (i.season = '' OR i.season IS NULL)";
		default:
			return "";
		}
	}

	/**
	 * ORDER BY degli hotel secondo il codice di OrderByAdapter: 0 piu' vicino, 1 A-Z, 2 Z-A, 3 piu'
	 * votato, 4 prezzo piu' alto, 5 prezzo piu' basso, 6 categoria piu' alta, 7 categoria piu' bassa.
	 */
	private String hotelOrder(int order) {
		double[] pos = getUserPosition();
		switch (order) {
		case 0:
			return pos == null ? "h.name COLLATE NOCASE" : hotelDistanceOrder(pos);
		case 2:
			return "h.name COLLATE NOCASE DESC";
		case 3:
			return "CAST(h.rating_average AS REAL) DESC, h.name COLLATE NOCASE";
		case 4:
			return "h.a_partire_da_prezzo = '', CAST(h.a_partire_da_prezzo AS REAL) DESC, h.name COLLATE NOCASE";
		case 5:
			return "h.a_partire_da_prezzo = '', CAST(h.a_partire_da_prezzo AS REAL), h.name COLLATE NOCASE";
		case 6:
			return "CAST(h.stars_value AS REAL) DESC, h.name COLLATE NOCASE";
		case 7:
			return "CAST(h.stars_value AS REAL), h.name COLLATE NOCASE";
		default:
			return "h.name COLLATE NOCASE";
		}
	}

	/** Gli item (o itinerari) sotto un nodo del menu. */
	public Cursor getItemsList(String fatherGuid, String areaId, int order) {
		// Only the father guid and area are bound; the season filter and the order are SQL built
		// from the fixed order codes.
		return getDB().rawQuery("SELECT " + ITEM_COLUMNS + " FROM items i INNER JOIN menu m ON i.guid = m.guid AND i.area_id = m.area_id"
				+ " WHERE m.guidPadre = ? AND m.area_id = ?" + seasonFilter(order) + " ORDER BY " + itemOrder(order),
				new String[] { fatherGuid, areaId });
	}

	/** Gli hotel sotto un nodo del menu. */
	public Cursor getHotelsList(String fatherGuid, String areaId, int order) {
		return getDB().rawQuery("SELECT " + HOTEL_COLUMNS + " FROM hotels h INNER JOIN menu m ON h.guid = m.guid AND h.area_id = m.area_id"
				+ " WHERE m.guidPadre = ? AND m.area_id = ? ORDER BY " + hotelOrder(order),
				new String[] { fatherGuid, areaId });
	}

	/** Gli hotel dei risultati di una ricerca di disponibilita'. */
	public Cursor getHotelsByGuids(String[] guids, int order) {
		// A null or empty array gives "IN ()", which SQLite accepts and which matches no row.
		String[] args = guids == null ? new String[0] : guids;
		return getDB().rawQuery("SELECT " + HOTEL_COLUMNS + " FROM hotels h WHERE h.guid IN " + placeholders(args.length)
				+ " ORDER BY " + hotelOrder(order), args);
	}

	public Cursor getWebcamsList(String fatherGuid, String areaId) {
		// Webcams keep the order in which insertMenu wrote their menu rows.
		return getDB().rawQuery("SELECT w.pk AS _id, w.* FROM galleryWebcams w INNER JOIN menu b ON w.id = b.guid WHERE b.guidPadre = ? AND b.area_id = ? ORDER BY b.menuid",
				new String[] { fatherGuid, areaId });
	}

	public Cursor getWebcamsByIds(String[] ids) {
		String[] args = ids == null ? new String[0] : ids;
		return getDB().rawQuery(SELECT_WEBCAMS_BY_ID + placeholders(args.length), args);
	}

	/**
	 * A row shows when flagged or when its note is non-empty; a NULL note fails "!= ''" and does
	 * not count.
	 */
	public Cursor getMyTrentinoItems() {
		return getDB().rawQuery("SELECT " + ITEM_COLUMNS + " FROM items i WHERE i.mytrentino = 1 OR i.nota != '' ORDER BY i.area_id, i.name COLLATE NOCASE", null);
	}

	public Cursor getMyTrentinoHotels() {
		return getDB().rawQuery("SELECT " + HOTEL_COLUMNS + " FROM hotels h WHERE h.mytrentino = 1 OR h.nota != '' ORDER BY h.name COLLATE NOCASE", null);
	}

	/** Condizione "nome contiene ogni parola" e i suoi argomenti. */
	private static String nameLike(String column, String words, ArrayList<String> args) {
		StringBuilder b = new StringBuilder();
		if (words != null) {
			for (String w : words.trim().split("\\s+")) {
				if (w.equals("")) {
					continue;
				}
				b.append(" AND ").append(column).append(" LIKE ?");
				args.add("%" + w + "%");
			}
		}
		if (args.isEmpty()) {
			b.append(" AND 0");
		}
		return b.toString();
	}

	/**
	 * "WHERE 1" lets every condition from nameLike start with AND.
	 */
	public Cursor searchItems(String words) {
		ArrayList<String> args = new ArrayList<String>();
		String where = nameLike("i.name", words, args);
		return getDB().rawQuery("SELECT " + ITEM_COLUMNS + " FROM items i WHERE 1" + where + " ORDER BY i.area_id, i.name COLLATE NOCASE",
				args.toArray(new String[args.size()]));
	}

	public Cursor searchHotels(String words) {
		ArrayList<String> args = new ArrayList<String>();
		String where = nameLike("h.name", words, args);
		return getDB().rawQuery("SELECT " + HOTEL_COLUMNS + " FROM hotels h WHERE 1" + where + " ORDER BY h.name COLLATE NOCASE",
				args.toArray(new String[args.size()]));
	}
}
