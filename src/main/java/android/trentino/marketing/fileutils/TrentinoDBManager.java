/*
 * Imports hotel and room records from JSON files into an existing SQLite database through compiled
 * statements. The constructor adds modified and deleted columns and the R_IMAGES table, ignoring
 * any error such as a column or table already being there. newInsertAllHotels parses each file
 * with Gson and inserts or replaces hotel rows flagged modified=1. It fills temporary side tables,
 * then, in one transaction per file, folds them into hotel columns with group_concat, marks and
 * deletes stale images and rooms, records removed image names and clears the flags. After the last
 * file it deletes the recorded picture files and drops the temporary tables; newInsertAllRooms
 * follows the same pattern for rooms and their facilities.
 */
package android.trentino.marketing.fileutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.trentino.marketing.objects.Hotels;
import android.trentino.marketing.objects.Rooms;
import android.trentino.marketing.utils.FileStorageManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class TrentinoDBManager {
	public static final String TAG = "TrentinoDBManager";
	
	public static final String PRAGMA_LOCKING_EXCLUSIVE_OPT = "PRAGMA locking_mode = EXCLUSIVE";
	
	/**
	 * Each separator holds a quoted SQL string literal, so it can be spliced directly into
	 * statement text next to the || concatenation operator.
	 */
	private static final String FACILITIES_SEPARATOR = "'|'";
	private static final String FACILITIES_INNER_SEPARATOR = "':'";
	private static final String CREDIT_CARDS_SEPARATOR = "','";
	private static final String MARKETING_GROUPS_SEPARATOR = "','";
	private static final String RATINGS_SEPARATOR = "'|'";
	private static final String RATINGS_INNER_SEPARATOR = "':'";
	private static final String CATEGORIES_SEPARATOR = "','";

	/**
	 * FACILITIES is a scratch table keyed by the row id that executeInsert returns; hotel and room
	 * imports both fill it through the same insert_facility statement.
	 */
	private static final String CREATE_FACILITIES_TABLE_STMT = "CREATE TABLE FACILITIES (hotel INTEGER, facility TEXT)";
	private static final String CREATE_REMOVED_IMAGES_TABLE_STMT = "CREATE TABLE R_IMAGES (type INTEGER, imageName TEXT)";
	/**
	 * Has no VALUES clause; insertRemovedImagesForHotels completes it by appending a SELECT, so
	 * the insert copies rows straight from the image tables.
	 */
	private static final String INSERT_REMOVED_IMAGE_STMT = "INSERT INTO R_IMAGES (type, imageName)";
	private static final String DELETE_MARKED_HOTELS_IMAGES_STMT = "DELETE FROM hotelsImages WHERE deleted=1";
	private static final String DELETE_MARKED_HOTELS_ROOMS_STMT = "DELETE FROM rooms WHERE deleted=1";
	private static final String DELETE_MARKED_HOTELS_IMAGES_ROOMS_STMT = "DELETE FROM roomsImages WHERE deleted=1";
	private static final String EMPTY_FACILITIES_TABLE_STMT = "DELETE FROM FACILITIES";
	private static final String DESTROY_REMOVED_IMAGE_TABLE = "DROP TABLE R_IMAGES";
	private static final String DESTROY_FACILITIES_TABLE_STMT = "DROP TABLE FACILITIES";
	/**
	 * Each INSERT prefix ending in VALUES gets its tuple appended in
	 * prepareInsertFacilitiesStatement or prepareStatements, where one placeholder is wrapped in a
	 * lookupNames subquery.
	 */
	private static final String INSERT_FACILITY_STMT = "INSERT INTO FACILITIES (hotel, facility) VALUES ";

	private static final String CREATE_CREDIT_CARDS_TABLE_STMT = "CREATE TABLE CCARDS (hotel INTEGER, cc TEXT)";
	private static final String EMPTY_CREDIT_CARDS_TABLE_STMT = "DELETE FROM CCARDS";
	private static final String DESTROY_CREDIT_CARDS_TABLE_STMT = "DROP TABLE CCARDS";
	private static final String INSERT_CREDIT_CARD_STMT = "INSERT INTO CCARDS (hotel, cc) VALUES (?,?)";
	
	/**
	 * The autoincrement id keeps rows of one hotel in insertion order, which is the order
	 * group_concat sees when the hotel columns are rebuilt.
	 */
	private static final String CREATE_MARKETING_GROUPS_TABLE_STMT = "CREATE TABLE MGROUPS (id INTEGER PRIMARY KEY AUTOINCREMENT, hotel INTEGER, mgroup TEXT)";
	private static final String EMPTY_MARKETING_GROUPS_TABLE_STMT = "DELETE FROM MGROUPS";
	private static final String DESTROY_MARKETING_GROUPS_TABLE_STMT = "DROP TABLE MGROUPS";
	private static final String INSERT_MARKETING_GROUP_STMT = "INSERT INTO MGROUPS (hotel, mgroup) VALUES ";
	
	private static final String CREATE_RATINGS_TABLE_STMT = "CREATE TABLE RATINGS (id INTEGER PRIMARY KEY AUTOINCREMENT, hotel INTEGER, rating TEXT)";
	private static final String EMPTY_RATINGS_TABLE_STMT = "DELETE FROM RATINGS";
	private static final String DESTROY_RATINGS_TABLE_STMT = "DROP TABLE RATINGS";
	private static final String INSERT_RATING_STMT = "INSERT INTO RATINGS (hotel, rating) VALUES ";
	
	private static final String CREATE_CATEGORIES_TABLE_STMT = "CREATE TABLE CATEGORIES (id INTEGER PRIMARY KEY AUTOINCREMENT, hotel INTEGER, category TEXT)";
	private static final String EMPTY_CATEGORIES_TABLE_STMT = "DELETE FROM CATEGORIES";
	private static final String DESTROY_CATEGORIES_TABLE_STMT = "DROP TABLE CATEGORIES";
	private static final String INSERT_CATEGORY_STMT = "INSERT INTO CATEGORIES (hotel, category) VALUES ";
	
	/**
	 * HROOMS pairs a hotel guid with each room guid that the hotel JSON lists; markForDeleteRooms
	 * spares rooms found here.
	 */
	private static final String CREATE_HOTELS_ROOMS_TABLE_STMT = "CREATE TABLE HROOMS (hotel INTEGER, room INTEGER)";
	private static final String EMPTY_HOTELS_ROOMS_TABLE_STMT = "DELETE FROM HROOMS";
	private static final String DESTROY_HOTELS_ROOMS_TABLE_STMT = "DROP TABLE HROOMS";
	private static final String INSERT_HOTELS_ROOMS_STMT = "INSERT INTO HROOMS (hotel, room) VALUES (?,?)";

	/**
	 * These ALTER statements fail once the column exists, so each is run inside a try block whose
	 * exception is discarded.
	 */
	private static final String ADD_COLUMN_MODIFIED_IN_HOTELS_TABLE = "ALTER TABLE hotels ADD modified INTEGER DEFAULT 0";
	private static final String ADD_COLUMN_MODIFIED_IN_ROOM_TABLE = "ALTER TABLE rooms ADD modified INTEGER DEFAULT 0";
	private static final String ADD_COLUMN_DELETED_IN_ROOMS_TABLE = "ALTER TABLE rooms ADD deleted INTEGER DEFAULT 0";
	private static final String ADD_COLUMN_DELETED_IN_IMAGES_HOTELS_TABLE = "ALTER TABLE hotelsImages ADD deleted INTEGER DEFAULT 0";
	private static final String ADD_COLUMN_DELETED_IN_IMAGES_ROOMS_TABLE = "ALTER TABLE roomsImages ADD deleted INTEGER DEFAULT 0";
	private static final String RESET_COLUMN_MODIFIED_IN_HOTELS_TABLE = "UPDATE hotels SET modified = 0 WHERE modified = 1";
	private static final String RESET_COLUMN_MODIFIED_IN_ROOMS_TABLE = "UPDATE rooms SET modified = 0 WHERE modified = 1";
	private static final String UPDATE_HOTEL_STMT = "UPDATE hotels SET ";
	/**
	 * Rebuilds facilities only for rooms with modified=1, matching FACILITIES.hotel, which holds
	 * the row id returned by insertRoom.executeInsert, against rooms.roomsid.
	 */
	private static final String UPDATE_ROOM_STMT = "UPDATE Rooms SET facilities = (SELECT group_concat(f.facility, '|') FROM FACILITIES f WHERE f.hotel = rooms.roomsid GROUP BY f.hotel) WHERE modified = 1";
	private static final String WHERE_HOTEL_HAS_MODIFIED = " WHERE modified=1";

	/**
	 * LIMIT 1 keeps the lookup scalar so it can sit inside a VALUES tuple; when no guid matches it
	 * yields NULL, and in SQLite NULL || ':' || value is still NULL, so that row stores NULL and
	 * group_concat later skips it.
	 */
	private static final String SELECT_LOOKUP_NAME_QUERY = "SELECT name FROM lookupNames WHERE guid = ? LIMIT 1";
	private static final String SELECT_LOOKUP_GROUP_AND_NAME_QUERY = "SELECT lookupGroup || ':' || name FROM lookupNames WHERE guid = ? LIMIT 1";
	private static final String SELECT_REMOVE_IMAGE = "SELECT * FROM R_IMAGES";
	private static final String SELECT_UPDATED_HOTELS_STMT = "SELECT guid FROM hotels WHERE modified=1";
	/**
	 * The literal types 0 and 2 equal TYPE_HOTEL and TYPE_ROOM, which deleteImage uses to pick the
	 * storage folder.
	 */
	private static final String SELECT_MARKED_HOTELS_IMAGES_STMT = "SELECT 0 AS type, imageName AS imageName FROM hotelsImages WHERE deleted=1";
	private static final String SELECT_MARKED_HOTELS_ROOMS_IMAGES_STMT = "SELECT 2 AS type, imageName AS imageName FROM roomsImages WHERE deleted=1";
	private static final String SELECT_MARKED_ROOMS_STMT = "SELECT guid FROM rooms WHERE deleted=1";
	/**
	 * Marks every image of every hotel flagged modified, which includes the hotels reinserted from
	 * the current file.
	 */
	private static final String MARK_FOR_DELETE_HOTELS_IMAGES_STMT = "UPDATE hotelsImages SET deleted=1 WHERE guid IN (SELECT guid FROM hotels WHERE modified=1)";
	private static final String MARK_FOR_DELETE_HOTELS_IMAGES_ROOMS_STMT = "UPDATE roomsImages SET deleted=1 WHERE guid IN (SELECT guid FROM rooms WHERE deleted=1)";
	/**
	 * A room is marked when its provider is a hotel touched in this file and its guid is absent
	 * from HROOMS, so HROOMS must be filled before this runs and emptied only after.
	 */
	private static final String MARK_FOR_DELETE_HOTELS_ROOMS_STMT = "UPDATE rooms SET deleted=1 WHERE service_provider IN (SELECT guid FROM hotels WHERE modified=1)" +
			" AND guid NOT IN (SELECT room FROM hrooms)";
	/**
	 * The 29 placeholders are bound by position in newInsertAllHotels; column 27 (modified) always
	 * gets 1 and column 28 (cam) the comma-joined list.
	 */
	private static final String INSERT_HOTEL_STMT = "INSERT OR REPLACE INTO hotels (guid,area_id,name,description_text,address_title,address_firstname,address_lastname,address_addressline1,address_addressline2,address_zipcode,address_town,address_phone,address_mobile,address_fax,address_email,address_url,rating_average,rating_count,stars_value,rating_sum_raccomandated,a_partire_da_prezzo,a_partire_da_persona,a_partire_da_tempo, latitude, longitude, geohash, modified,cam, alfid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String INSERT_COMMENT_STMT = "INSERT OR REPLACE INTO comments (guidhotel,comment,date,nick,recommended,score,type) VALUES ";
	private static final String INSERT_ROOMS_STMT = "INSERT OR REPLACE INTO rooms (guid,service_provider,name,accommodationtype,rooms,bedrooms,size,description_text,producttype,occupancy_min,occupancy_max,adults_standard,adults_min,adults_max,children_min,children_max, a_partire_da_prezzo,a_partire_da_persona,a_partire_da_tempo,modified,alfid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * These correlated subqueries refer to hotels.hotelid and so are only valid inside the UPDATE
	 * hotels built by updateHotelsAggregatedFields; a hotel with no side-table rows gets NULL.
	 */
	private static final String SELECT_GROUP_CONCAT_FACILITIES_STMT = "SELECT group_concat(f.facility, '|') FROM FACILITIES f WHERE f.hotel = hotels.hotelid GROUP BY f.hotel";
	private static final String SELECT_GROUP_CONCAT_CREDIT_CARDS_STMT = "SELECT group_concat(c.cc, ',') FROM CCARDS c WHERE c.hotel = hotels.hotelid GROUP BY c.hotel";
	private static final String SELECT_GROUP_CONCAT_MARKETING_GROUPS_STMT = "SELECT group_concat(m.mgroup, ',') FROM MGROUPS m WHERE m.hotel = hotels.hotelid GROUP BY m.hotel";
	private static final String SELECT_GROUP_CONCAT_RATINGS_STMT = "SELECT group_concat(r.rating, '|') FROM RATINGS r WHERE r.hotel = hotels.hotelid GROUP BY r.hotel";
	private static final String SELECT_GROUP_CONCAT_CATEGORIES_STMT = "SELECT group_concat(c.category, ',') FROM CATEGORIES c WHERE c.hotel = hotels.hotelid GROUP BY c.hotel";

	private static final String SELECT_GROUP_CONCAT_ROOM_FACILITY = "SELECT group_concat(f.facility, '|') FROM FACILITIES f WHERE f.hotel = rooms.roomsid GROUP BY f.hotel";

	/**
	 * Parallel to SELECT_FOR_AGGREGATED_FIELDS_LIST: entry i names the column that subquery i
	 * fills, so both arrays must keep the same length and order.
	 */
	private static final String[] HOTELS_AGGREGATED_FIELDS_LIST = {
		"facilities",
		"cc",
		"marketinggroups",
		"rating",
		"categories"
	};
	
	private static final String[] SELECT_FOR_AGGREGATED_FIELDS_LIST = {
		SELECT_GROUP_CONCAT_FACILITIES_STMT,
		SELECT_GROUP_CONCAT_CREDIT_CARDS_STMT,
		SELECT_GROUP_CONCAT_MARKETING_GROUPS_STMT,
		SELECT_GROUP_CONCAT_RATINGS_STMT,
		SELECT_GROUP_CONCAT_CATEGORIES_STMT
	};
	
	/**
	 * Values stored in R_IMAGES.type; deleteImage maps each to a folder path.
	 */
	public static final int TYPE_HOTEL = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_ROOM = 2;
	public static final int TYPE_GALLERY = 3;
	private SQLiteDatabase db = null;
	private SQLiteStatement insert_hotel;
	private SQLiteStatement insert_facility;
	private SQLiteStatement insert_ccard;
	private SQLiteStatement insert_mgroup;
	private SQLiteStatement insert_rating;
	private SQLiteStatement insert_category;
	private SQLiteStatement insert_comment;
	private SQLiteStatement insert_hotel_room;
	private Context context;
	
	/**
	 * The schema changes in prepareDB run right away, but no statement is compiled until one of
	 * the insert methods starts.
	 */
	public TrentinoDBManager(SQLiteDatabase db, Context context) {
		this.context = context;
		this.db = db;
		prepareDB();
	}
	
	public void beginTransaction() {
		db.beginTransaction();
	}
	
	/**
	 * Always marks the work as successful before ending, so everything since beginTransaction is
	 * committed; the inTransaction check makes a call with no open transaction do nothing.
	 */
	public void endTransaction() {
		if (db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * A null value is bound as an empty string, so these statements never receive a NULL parameter
	 * from here.
	 */
	private static void bindString(SQLiteStatement statement, int index, String value) {
		if (value != null) {
			statement.bindString(index, value);
		} else {
			statement.bindString(index, "");
		}
	}

	/**
	 * -1 is stored as 0, for example bindLong(s, 1, -1) binds 0, while every other value,
	 * including negative ones, passes through unchanged.
	 */
	private static void bindLong(SQLiteStatement statement, int index, long value) {
		if (value != -1) {
			statement.bindLong(index, value);
		} else {
			statement.bindLong(index, 0);
		}
	}
	
	/**
	 * Runs all five schema steps on every construction; each swallows its own exception, so an
	 * already prepared database does not stop construction.
	 */
	private void prepareDB() {
		alterHotelsTable();
		alterHotelsImagesTable();
		alterRoomsTable();
		alterRoomsImagesTable();
		createRemovedImagesTable();
	}
	
	/**
	 * Builds INSERT INTO FACILITIES (hotel, facility) VALUES (?,(lookup of group || ':' ||
	 * name)||':'||?); with parameters 1 the owner row id, 2 the facility guid and 3 its value, the
	 * stored text has the form group:name:value.
	 */
	private void prepareInsertFacilitiesStatement() {
		StringBuilder b_insert = new StringBuilder(INSERT_FACILITY_STMT);
		b_insert.append("(?,(");
		b_insert.append(SELECT_LOOKUP_GROUP_AND_NAME_QUERY);
		b_insert.append(")||");
		b_insert.append(FACILITIES_INNER_SEPARATOR);
		b_insert.append("||?)");
		insert_facility = db.compileStatement(b_insert.toString());
	}
	
	/**
	 * Parameter layouts: insert_mgroup and insert_category take a row id and a guid that is
	 * resolved to its name; insert_rating takes a row id, guid and value; insert_comment takes six
	 * plain values plus a type guid resolved to its name.
	 */
	private void prepareStatements() {
		insert_hotel = db.compileStatement(INSERT_HOTEL_STMT);
		prepareInsertFacilitiesStatement();
		insert_ccard = db.compileStatement(INSERT_CREDIT_CARD_STMT);
		StringBuilder b_insert_mgroup = new StringBuilder(INSERT_MARKETING_GROUP_STMT);
		b_insert_mgroup.append("(?,(");
		b_insert_mgroup.append(SELECT_LOOKUP_NAME_QUERY);
		b_insert_mgroup.append("))");
		insert_mgroup = db.compileStatement(b_insert_mgroup.toString());
		StringBuilder b_insert_rating = new StringBuilder(INSERT_RATING_STMT);
		b_insert_rating.append("(?,(");
		b_insert_rating.append(SELECT_LOOKUP_NAME_QUERY);
		b_insert_rating.append(")||");
		b_insert_rating.append(RATINGS_INNER_SEPARATOR);
		b_insert_rating.append("||?)");
		insert_rating = db.compileStatement(b_insert_rating.toString());
		StringBuilder b_insert_category = new StringBuilder(INSERT_CATEGORY_STMT);
		b_insert_category.append("(?,(");
		b_insert_category.append(SELECT_LOOKUP_NAME_QUERY);
		b_insert_category.append("))");
		insert_category = db.compileStatement(b_insert_category.toString());
		StringBuilder b_insert_comment = new StringBuilder(INSERT_COMMENT_STMT);
		b_insert_comment.append("(?,?,?,?,?,?,(");
		b_insert_comment.append(SELECT_LOOKUP_NAME_QUERY);
		b_insert_comment.append("))");
		insert_comment = db.compileStatement(b_insert_comment.toString());
		insert_hotel_room = db.compileStatement(INSERT_HOTELS_ROOMS_STMT);
	}

	/**
	 * Closes all eight statements compiled by prepareStatements, so it must only run after that
	 * method.
	 */
	private void closePreparedStatements() {
		insert_category.close();
		insert_ccard.close();
		insert_comment.close();
		insert_facility.close();
		insert_hotel.close();
		insert_mgroup.close();
		insert_rating.close();
		insert_hotel_room.close();
	}
	
	/**
	 * Plain CREATE TABLE throws if FACILITIES already exists, so the matching destroy must have
	 * run after any earlier import.
	 */
	private void createFacilitiesTable() {
		db.execSQL(CREATE_FACILITIES_TABLE_STMT);
	}
	
	/**
	 * The exception is discarded so that an R_IMAGES table left from an earlier run is reused;
	 * deleteImage drops it at the end of a hotel import.
	 */
	private void createRemovedImagesTable() {
		try {
			db.execSQL(CREATE_REMOVED_IMAGES_TABLE_STMT);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies the names of all images flagged deleted in both image tables, tagged with their type;
	 * UNION also removes duplicate pairs. It must run after the marking steps and before the
	 * flagged rows are deleted.
	 */
	private void insertRemovedImagesForHotels() {
		StringBuilder b_insert = new StringBuilder(INSERT_REMOVED_IMAGE_STMT);
		b_insert.append(SELECT_MARKED_HOTELS_IMAGES_STMT);
		b_insert.append(" UNION ");
		b_insert.append(SELECT_MARKED_HOTELS_ROOMS_IMAGES_STMT);
		
		db.execSQL(b_insert.toString());
	}
	
	private void emptyFacilitiesTable() {
		db.execSQL(EMPTY_FACILITIES_TABLE_STMT);
	}

	private void destroyFacilitiesTable() {
		db.execSQL(DESTROY_FACILITIES_TABLE_STMT);
	}
	
	/**
	 * Writes one FACILITIES row per facility entry of hotel position, keyed by hotel_id; a null
	 * facility array writes nothing.
	 */
	private void insertHotelFacilities(long hotel_id, Hotels hl, int position) {
		if (hl.content[position].facility != null) {
			for (int l = 0; l < hl.content[position].facility.length; l++) {
				bindLong(insert_facility, 1, hotel_id);
				bindString(insert_facility, 2, hl.content[position].facility[l].id);
				bindString(insert_facility, 3, hl.content[position].facility[l].value);
				insert_facility.execute();
			}
		}
	}
	
	/**
	 * Same as insertHotelFacilities but keyed by the room row id, sharing the insert_facility
	 * statement and FACILITIES table.
	 */
	private void insertRoomFacilities(long rooms_id, Rooms rooms, int position) {
		if (rooms.content[position].facility != null) {
			for (int l = 0; l < rooms.content[position].facility.length; l++) {
				bindLong(insert_facility, 1, rooms_id);
				bindString(insert_facility, 2, rooms.content[position].facility[l].id);
				bindString(insert_facility, 3, rooms.content[position].facility[l].value);
				insert_facility.execute();
			}
		}
	}
	
	private void createCreditCardsTable() {
		db.execSQL(CREATE_CREDIT_CARDS_TABLE_STMT);
	}

	private void emptyCreditCardsTable() {
		db.execSQL(EMPTY_CREDIT_CARDS_TABLE_STMT);
	}
	
	private void destroyCreditCardsTable() {
		db.execSQL(DESTROY_CREDIT_CARDS_TABLE_STMT);
	}
	
	/**
	 * One CCARDS row per card string; the raw string is stored without lookup.
	 */
	private void insertCreditCards(long hotel_id, Hotels hl, int position) {
		if (hl.content[position].creditcards != null) {
			for (int l = 0; l < hl.content[position].creditcards.length; l++) {
				bindLong(insert_ccard, 1, hotel_id);
				bindString(insert_ccard, 2, hl.content[position].creditcards[l]);
				insert_ccard.execute();
			}
		}
	}

	private void createMarketingGroupsTable() {
		db.execSQL(CREATE_MARKETING_GROUPS_TABLE_STMT);
	}
	
	private void emptyMarketingGroupsTable() {
		db.execSQL(EMPTY_MARKETING_GROUPS_TABLE_STMT);
	}
	
	private void destroyMarketingGroupsTable() {
		db.execSQL(DESTROY_MARKETING_GROUPS_TABLE_STMT);
	}
	
	/**
	 * Each marketing group entry is a guid that the statement resolves to its lookupNames name.
	 */
	private void insertMarketingGroups(long hotel_id, Hotels hl, int position) {
		if (hl.content[position].marketinggroups != null) {
			for (int l = 0; l < hl.content[position].marketinggroups.length; l++) {
				bindLong(insert_mgroup, 1, hotel_id);
				bindString(insert_mgroup, 2, hl.content[position].marketinggroups[l]);
				insert_mgroup.execute();
			}
		}
	}
	
	private void createRatingsTable() {
		db.execSQL(CREATE_RATINGS_TABLE_STMT);
	}
	
	private void emptyRatingsTable() {
		db.execSQL(EMPTY_RATINGS_TABLE_STMT);
	}
	
	private void destroyRatingsTable() {
		db.execSQL(DESTROY_RATINGS_TABLE_STMT);
	}
	
	/**
	 * Each rating entry supplies a guid, resolved to its name, and a value, stored as name:value.
	 */
	private void insertRatings(long hotel_id, Hotels hl, int position) {
		if (hl.content[position].rating_sum_features != null) {
			for (int l = 0; l < hl.content[position].rating_sum_features.length; l++) {
				bindLong(insert_rating, 1, hotel_id);
				bindString(insert_rating, 2, hl.content[position].rating_sum_features[l].id);
				bindString(insert_rating, 3, hl.content[position].rating_sum_features[l].value);
				insert_rating.execute();
			}
		}
	}
	
	private void createCategoriesTable() {
		db.execSQL(CREATE_CATEGORIES_TABLE_STMT);
	}
	
	private void emptyCategoriesTable() {
		db.execSQL(EMPTY_CATEGORIES_TABLE_STMT);
	}
	
	private void destroyCategoriesTable() {
		db.execSQL(DESTROY_CATEGORIES_TABLE_STMT);
	}
	
	/**
	 * Only the category id is bound, resolved by guid to its lookupNames name.
	 */
	private void insertCategories(long hotel_id, Hotels hl, int position) {
		if (hl.content[position].categories != null) {
			for (int l = 0; l < hl.content[position].categories.length; l++) {
				bindLong(insert_category, 1, hotel_id);
				bindString(insert_category, 2, hl.content[position].categories[l].id);
				insert_category.execute();
			}
		}
	}
	
	private void createHotelsRoomsTable() {
		db.execSQL(CREATE_HOTELS_ROOMS_TABLE_STMT);
	}
	
	private void emptyHotelsRoomsTable() {
		db.execSQL(EMPTY_HOTELS_ROOMS_TABLE_STMT);
	}
	
	private void destroyHotelsRoomsTable() {
		db.execSQL(DESTROY_HOTELS_ROOMS_TABLE_STMT);
	}

	/**
	 * Binds the hotel guid, not its row id, with each room guid from the list, which is the form
	 * MARK_FOR_DELETE_HOTELS_ROOMS_STMT compares against rooms.guid.
	 */
	private void insertHotelsRooms(Hotels hl, int position) {
		if (hl.content[position].rl != null) {
			for (int i=0;i<hl.content[position].rl.length; i++) {
				bindString(insert_hotel_room, 1, hl.content[position].guid);
				bindString(insert_hotel_room, 2, hl.content[position].rl[i]);
				insert_hotel_room.execute();
			}	
		}
	}
	
	/**
	 * Skips null comments and comments whose date is null or empty; the seventh parameter is a
	 * guid turned into its name by the lookup subquery.
	 */
	private void insertComments(Hotels hl, int position) {
		if (hl.content[position].comments != null) {
			for (int l = 0; l < hl.content[position].comments.length; l++) {
				if (hl.content[position].comments[l] != null && hl.content[position].comments[l].date != null && !hl.content[position].comments[l].date.equals("")) {
					bindString(insert_comment, 1, hl.content[position].guid);
					bindString(insert_comment, 2, hl.content[position].comments[l].comment);
					bindString(insert_comment, 3, hl.content[position].comments[l].date);
					bindString(insert_comment, 4, hl.content[position].comments[l].nick);
					bindString(insert_comment, 5, hl.content[position].comments[l].recommended);
					bindString(insert_comment, 6, hl.content[position].comments[l].score);
					bindString(insert_comment, 7, hl.content[position].comments[l].type);
					insert_comment.execute();
				}
			}
		}
	}
	
	/**
	 * Produces UPDATE hotels SET facilities=(...) ,cc=(...) ,marketinggroups=(...) ,rating=(...)
	 * ,categories=(...) WHERE modified=1, so only hotels from the current file are rebuilt, each
	 * from its side-table rows.
	 */
	private void updateHotelsAggregatedFields() {
		StringBuilder b_update = new StringBuilder(UPDATE_HOTEL_STMT);
		for (int i = 0; i < HOTELS_AGGREGATED_FIELDS_LIST.length; i++) {
			if (i > 0) {
				b_update.append(',');
			}
			b_update.append(HOTELS_AGGREGATED_FIELDS_LIST[i]);
			b_update.append("=(");
			b_update.append(SELECT_FOR_AGGREGATED_FIELDS_LIST[i]);
			b_update.append(") ");
		}
		b_update.append(WHERE_HOTEL_HAS_MODIFIED);
		
		db.execSQL(b_update.toString());
	}
	
	/**
	 * Runs once per file after all rooms in that file and their facilities are inserted.
	 */
	private void updateRoomsFacilityField() {
		db.execSQL(UPDATE_ROOM_STMT);
	}

	private void alterHotelsTable() {
		try {
			db.execSQL(ADD_COLUMN_MODIFIED_IN_HOTELS_TABLE);
		} catch (Exception e) {
		}
	}
	
	private void alterHotelsImagesTable() {
		try {
			db.execSQL(ADD_COLUMN_DELETED_IN_IMAGES_HOTELS_TABLE);
		} catch (Exception e) {
		}
	}
	
	private void alterRoomsImagesTable() {
		try {
			db.execSQL(ADD_COLUMN_DELETED_IN_IMAGES_ROOMS_TABLE);
		} catch (Exception e) {
		}
	}

	private void alterRoomsTable() {
		try {
			db.execSQL(ADD_COLUMN_DELETED_IN_ROOMS_TABLE);
			db.execSQL(ADD_COLUMN_MODIFIED_IN_ROOM_TABLE);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Must be the last step of each file, since aggregation and all marking steps select on
	 * modified=1.
	 */
	private void resetModifiedColumnInHotels() {
		db.execSQL(RESET_COLUMN_MODIFIED_IN_HOTELS_TABLE);
	}
	
	private void markForDeleteHotelsImages() {
		db.execSQL(MARK_FOR_DELETE_HOTELS_IMAGES_STMT);
	}
	
	/**
	 * Reads HROOMS, so it must precede emptyHotelsRoomsTable.
	 */
	private void markForDeleteRooms() {
		db.execSQL(MARK_FOR_DELETE_HOTELS_ROOMS_STMT);
	}
	
	/**
	 * Depends on rooms already flagged deleted, so it must follow markForDeleteRooms and precede
	 * deleteRooms.
	 */
	private void markForDeleteRoomsImages() {
		db.execSQL(MARK_FOR_DELETE_HOTELS_IMAGES_ROOMS_STMT);
	}
		
	/**
	 * These deletes run only after insertRemovedImagesForHotels has copied the flagged image
	 * names.
	 */
	private void deleteRooms() {
		db.execSQL(DELETE_MARKED_HOTELS_ROOMS_STMT);
	}
	
	private void deleteHotelsImages() {
		db.execSQL(DELETE_MARKED_HOTELS_IMAGES_STMT);
	}
	
	private void deleteRoomsImages() {
		db.execSQL(DELETE_MARKED_HOTELS_IMAGES_ROOMS_STMT);
	}
	
	// Deletes the stored picture files listed in R_IMAGES, then drops that table.
	private void deleteImage() {
		Cursor cursor;
		
		int type = TYPE_HOTEL;		
		String imageName;
		String filename;
		String imageBaseUrl;
			
		cursor = db.rawQuery(SELECT_REMOVE_IMAGE, new String[] {});
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			type = cursor.getInt(cursor.getColumnIndex("type"));
			imageBaseUrl = context.getSharedPreferences(DBManager.SHARED_APP,
					Context.MODE_PRIVATE).getString(
					"image_base_url",
					"http://updates.example/tnmt/get_update/0/it/iphone/");
			String urlpath = "";
			
			// A type outside the four constants leaves urlpath empty, so the base URL is joined
			// directly to the image name.
			if (type == TYPE_HOTEL) {
				urlpath = "hotels/iphone/";
			} else if (type == TYPE_ITEM) {
				urlpath = "items/iphone/";
			} else if (type == TYPE_ROOM) {
				urlpath = "rooms/iphone/";
			} else if (type == TYPE_GALLERY) {
				urlpath = "gallery/iphone/";
			}
			
			imageName = cursor.getString(cursor.getColumnIndex("imageName"));
			filename = FileStorageManager.getFileNameFromURL(imageBaseUrl + urlpath + imageName);
			File f = FileStorageManager.readFileFromStorage(context, "Pictures", filename);
			// A missing file yields null and is skipped.
			if (f != null) {
				f.delete();
			}
		}
		cursor.close();
		// Dropping R_IMAGES here means the constructor's createRemovedImagesTable must run again
		// before the next hotel import.
		db.execSQL(DESTROY_REMOVED_IMAGE_TABLE);
	}
	
	/**
	 * Creates the six scratch tables with plain CREATE TABLE, which throws if they exist, then
	 * compiles the statements. Returns false when a file cannot be parsed or a hotel insert fails,
	 * and true after all files.
	 */
	public boolean newInsertAllHotels(File[] paths) {
		createFacilitiesTable();
		createCreditCardsTable();
		createMarketingGroupsTable();
		createRatingsTable();
		createCategoriesTable();
		createHotelsRoomsTable();
		prepareStatements();

		long last_id;
		int k;
		
		Gson parser = new Gson();
		Hotels hl;
		
		for(int i=0; i < paths.length; i++) {
			Log.d("ParsingFile", paths[i].getName());
			
			// Advances the shared progress count by one for each file, before parsing it.
			NotifyManager.sharedInstance(context).addNotifyProgress(1);
			
			try {
				FileInputStream fis = new FileInputStream(paths[i]);
				InputStreamReader isr = new InputStreamReader(fis);
				hl = parser.fromJson(isr, Hotels.class);
				
				isr.close();
				fis.close();
			} catch( Exception e) {
				e.printStackTrace();
				closePreparedStatements();
				destroyFacilitiesTable();
				destroyCreditCardsTable();
				destroyMarketingGroupsTable();
				destroyRatingsTable();
				destroyCategoriesTable();
				destroyHotelsRoomsTable();
				return false;
			}
			
			// One transaction per file covers all its inserts and the cleanup sequence below.
			beginTransaction();
			
			StringBuilder cam;
			
			for (k=0; k<hl.content.length; k++) {
				// Joins the cam array with commas and trims the final comma, for example [a, b]
				// gives a,b,, which becomes a,b; a null or empty array yields an empty string.
				cam = new StringBuilder();
				if (hl.content[k].cam != null) {
					for (int j=0; j<hl.content[k].cam.length; j++) {
						cam.append(hl.content[k].cam[j] + ",");
					}
					if (cam.length() > 0)
						cam.replace(cam.length()-1, cam.length(), "");
				}

				bindString(insert_hotel, 1, hl.content[k].guid);
				bindString(insert_hotel, 2, hl.content[k].area_id);
				bindString(insert_hotel, 3, hl.content[k].name);
				bindString(insert_hotel, 4, hl.content[k].description_text);
				bindString(insert_hotel, 5, hl.content[k].address_title);
				bindString(insert_hotel, 6, hl.content[k].address_firstname);
				bindString(insert_hotel, 7, hl.content[k].address_lastname);
				bindString(insert_hotel, 8, hl.content[k].address_addressline1);
				bindString(insert_hotel, 9, hl.content[k].address_addressline2);
				bindString(insert_hotel, 10, hl.content[k].address_zipcode);
				bindString(insert_hotel, 11, hl.content[k].address_town);
				bindString(insert_hotel, 12, hl.content[k].address_phone);
				bindString(insert_hotel, 13, hl.content[k].address_mobile);
				bindString(insert_hotel, 14, hl.content[k].address_fax);
				bindString(insert_hotel, 15, hl.content[k].address_email);
				bindString(insert_hotel, 16, hl.content[k].address_url);
				bindString(insert_hotel, 17, hl.content[k].rating_average);
				bindString(insert_hotel, 18, hl.content[k].rating_count);
				bindString(insert_hotel, 19, hl.content[k].stars_value);
				bindString(insert_hotel, 20, hl.content[k].rating_sum_raccomandated);
				bindString(insert_hotel, 21, hl.content[k].price_from);
				bindString(insert_hotel, 22, hl.content[k].price_rule1);
				bindString(insert_hotel, 23, hl.content[k].price_rule2);
				bindString(insert_hotel, 24, hl.content[k].latitude);
				bindString(insert_hotel, 25, hl.content[k].longitude);
				bindString(insert_hotel, 26, hl.content[k].gh);
				// modified=1 flags hotels touched in this file. The aggregation, image marking and
				// room marking select on it, and resetModifiedColumnInHotels clears it once the
				// file is done.
				bindLong(insert_hotel, 27, 1);
				bindString(insert_hotel, 28, cam.toString());
				bindString(insert_hotel, 29, hl.content[k].alfid);
				
				// executeInsert returns the new row id, which keys every side-table row for this
				// hotel, or -1 on failure.
				last_id = insert_hotel.executeInsert();
				if (last_id == -1) {
					return false;
				}
				
				insertHotelFacilities(last_id, hl, k);
				insertCreditCards(last_id, hl, k);
				insertMarketingGroups(last_id, hl, k);
				insertRatings(last_id, hl, k);
				insertCategories(last_id, hl, k);
				insertComments(hl, k);
				insertHotelsRooms(hl, k);

				System.gc();
				
			}
			
			// Aggregation reads the side tables before they are emptied, marking precedes copying
			// names into R_IMAGES, and deletion follows it; emptying the side tables keeps the
			// next file's aggregation limited to its own rows.
			updateHotelsAggregatedFields();
			markForDeleteHotelsImages();
			markForDeleteRooms();
			markForDeleteRoomsImages();
			insertRemovedImagesForHotels();
			deleteHotelsImages();
			deleteRooms();
			deleteRoomsImages();
			emptyFacilitiesTable();
			emptyCreditCardsTable();
			emptyMarketingGroupsTable();
			emptyRatingsTable();
			emptyCategoriesTable();
			emptyHotelsRoomsTable();
			// Clears this file's modified flag, after all work that selects on it.
			resetModifiedColumnInHotels();
			
			endTransaction();
		}
		
		// R_IMAGES now holds the names gathered from every file, so the picture files are deleted
		// once, after the last file.
		closePreparedStatements();
		deleteImage();
		destroyFacilitiesTable();
		destroyCreditCardsTable();
		destroyMarketingGroupsTable();
		destroyRatingsTable();
		destroyCategoriesTable();
		destroyHotelsRoomsTable();
		
		return true;
	}
	
	/**
	 * Only FACILITIES and insert_facility are set up here, so no other scratch table is needed.
	 * FACILITIES is not emptied between files and modified stays 1 on rooms until all files
	 * finish, so each file's updateRoomsFacilityField also rebuilds rooms from earlier files.
	 */
	public boolean newInsertAllRooms(File[] paths) {		
		Gson parser = new Gson();
		Rooms rm;
		
		createFacilitiesTable();	
		SQLiteStatement insertRoom = db.compileStatement(INSERT_ROOMS_STMT);
		prepareInsertFacilitiesStatement();
		
		for(int i=0; i < paths.length; i++) {
			Log.d("ParsingFile", paths[i].getName());
			
			NotifyManager.sharedInstance(context).addNotifyProgress(1);
			
			try {
				FileInputStream fis = new FileInputStream(paths[i]);
				InputStreamReader isr = new InputStreamReader(fis);
				rm = parser.fromJson(isr, Rooms.class);
				
				isr.close();
				fis.close();
			} catch( Exception e) {
				// On a parse failure the two statements are closed and FACILITIES dropped before
				// returning false.
				e.printStackTrace();
				insertRoom.close();
				insert_facility.close();
				destroyFacilitiesTable();
				return false;
			}
						
			long last_id;
			int k;
			
			beginTransaction();
			
			for (k=0; k<rm.content.length; k++) {
				bindString(insertRoom, 1,rm.content[k].guid);
				bindString(insertRoom, 2,rm.content[k].service_provider);
				bindString(insertRoom, 3,rm.content[k].name);
				bindString(insertRoom, 4,rm.content[k].accommodationtype);
				bindString(insertRoom, 5,rm.content[k].rooms);
				bindString(insertRoom, 6,rm.content[k].bedrooms);
				bindString(insertRoom, 7,rm.content[k].size);
				bindString(insertRoom, 8,rm.content[k].description_text);
				bindString(insertRoom, 9,rm.content[k].producttype);
				bindString(insertRoom, 10,rm.content[k].occupancy_min);
				bindString(insertRoom, 11,rm.content[k].occupancy_max);
				bindString(insertRoom, 12,rm.content[k].adults_standard);
				bindString(insertRoom, 13,rm.content[k].adults_min);
				bindString(insertRoom, 14,rm.content[k].adults_max);
				bindString(insertRoom, 15,rm.content[k].children_min);
				bindString(insertRoom, 16,rm.content[k].children_max);
				bindString(insertRoom, 17,rm.content[k].price_from);
				bindString(insertRoom, 18,rm.content[k].price_rule1);
				bindString(insertRoom, 19,rm.content[k].price_rule2);
				// Flags the room as modified, which is what updateRoomsFacilityField selects on.
				bindLong(insertRoom, 20,1);
				bindString(insertRoom, 21,rm.content[k].alfid);

				last_id = insertRoom.executeInsert();
				
				if (last_id == -1) {
					return false;
				}
				
				insertRoomFacilities(last_id, rm, k);
				
				System.gc();
			}
			
			updateRoomsFacilityField();
			
			endTransaction();
		}
		
		insertRoom.close();
		insert_facility.close();
		destroyFacilitiesTable();
		// Clears the modified flag on rooms only after every file is processed.
		db.execSQL(RESET_COLUMN_MODIFIED_IN_ROOMS_TABLE);
		
		return true;
	}
}
