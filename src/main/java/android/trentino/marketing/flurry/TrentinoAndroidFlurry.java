/*
 * Sends analytics events to Flurry and tags each one with the app's current language. Callers pass
 * an event string and, if they want, a map of parameters. Every call opens or continues a
 * FlurryAgent session, reads the language from the app's shared preferences, adds it to the
 * parameters, sends the event, logs what was sent and ends the session. Exceptions thrown in that
 * sequence are caught inside `_logEvent`, logged with the event name, and followed by ending the
 * session. The class holds no state of its own apart from constants; session bookkeeping is left
 * to FlurryAgent.
 */
package android.trentino.marketing.flurry;

import android.content.Context;
import android.content.SharedPreferences;
import android.trentino.marketing.fileutils.DBManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import it.sybevia.android.it.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics events to Flurry. Every event is tagged with the language
 * currently set in the app.
 */
public class TrentinoAndroidFlurry {

	/**
	 * START SECTION
	 */

	public static final String SECTION_AROUND_ME = "aroundMe";
	/**
	 * These and the constants that follow are public strings for callers to use. None of them is
	 * read inside this class except `PARAM_LANGUAGE`, so their meaning rests on how callers pass
	 * them as event names or parameter entries.
	 */
	public static final String SECTION_EVENT = "event";
	public static final String SECTION_FORECASTS = "forecasts";
	public static final String SECTION_INFO = "info";
	public static final String SECTION_MEDIA = "media";
	public static final String SECTION_MY_TRENTINO = "myTrentino";
	public static final String SECTION_SEARCH = "search";
	public static final String SECTION_TO_DO = "toDo";
	public static final String SECTION_TO_EAT = "toEat";
	public static final String SECTION_TO_SEE = "toSee";
	public static final String SECTION_TO_SLEEP = "toSleep";
	public static final String ALL_SECTIONS = "allSections";

	/**
	 * END SECTION
	 */

	/**
	 * START ACTION
	 */
	public static final String ACTION_CHECK_AVAILABILITY = "checkAvail";
	public static final String ACTION_BROWSE_LINK = "browseLink";
	public static final String ACTION_SEND_EMAIL = "sendEmail";
	public static final String ACTION_VIEW_POSITION = "viewPos";
	public static final String ACTION_CALL_INFO = "callInfo";
	public static final String ACTION_VIEW_DESCRIPTION = "viewDesc";
	public static final String ACTION_CALL_PHONE = "callPhone";

	/**
	 * END ACTION
	 */

	/**
	 * CONST KEYS
	 */

	public static final String ORDER_ALL_SEASONS = "allSeasons";
	public static final String ORDER_CATEGORY_ASC = "categoryAsc";
	public static final String ORDER_CATEGORY_DESC = "categoryDesc";
	public static final String ORDER_END_DATE = "endDate";
	public static final String ORDER_NAME_ASC = "nameAsc";
	public static final String ORDER_NAME_DESC = "nameDesc";
	public static final String ORDER_NEAREST = "nearest";
	public static final String ORDER_PRICE_ASC = "priceAsc";
	public static final String ORDER_PRICE_DESC = "priceDesc";
	public static final String ORDER_RATING = "rating";
	public static final String ORDER_SUMMER = "summer";
	public static final String ORDER_WINTER = "winter";

	public static final String SHARE_TWITTER = "twitter";
	public static final String SHARE_FACEBOOK = "facebook";
	public static final String SHARE_EMAIL = "email";
	public static final String SHARE_SMS = "sms";

	/**
	 * Whatever string a caller passes as the event argument reaches `FlurryAgent.logEvent`
	 * unchanged, spaces and capitals included. A changed value is therefore reported under a new
	 * event name.
	 */
	public static final String EVENT_SNB_SEARCH = "Search And Book Parameters";
	public static final String EVENT_CHOOSE_GUIDE = "Choose Guide";
	public static final String EVENT_DOWNLOAD_GUIDE = "Download Guide";
	public static final String EVENT_EVENT_CATEGORY = "Select Event Category";
	public static final String EVENT_MEDIA_CATEGORY = "Select Media Category";
	public static final String EVENT_EVENT_CATEGORY_IN_MAP = "Show Event Category In Map";
	public static final String EVENT_ITINERARIES_CATEGORY = "Select Itineraries Category";
	public static final String EVENT_ITINERARIES_CATEGORY_IN_MAP = "Show Itineraries Category In Map";
	public static final String EVENT_MY_TRENTINO_ITEMS_IN_MAP = "Show Map From MyTrentino";
	public static final String EVENT_SEARCH_ITEMS_IN_MAP = "Show Map From Search";
	public static final String EVENT_TO_DO_CATEGORY_IN_MAP = "Show ToDo Category In Map";
	public static final String EVENT_TO_EAT_CATEGORY_IN_MAP = "Show ToEat Category In Map";
	public static final String EVENT_TO_SEE_CATEGORY_IN_MAP = "Show ToSee Category In Map";
	public static final String EVENT_TO_SLEEP_CATEGORY_IN_MAP = "Show ToSleep Category In Map";
	public static final String EVENT_OPEN_SKI = "Open Ski";
	public static final String EVENT_OPEN_SENTIERO_PACE = "Open Sentiero Pace";
	public static final String EVENT_OPEN_GUIDE = "Open Guide";
	public static final String EVENT_OPEN_GUIDE_SETTINGS = "Open Guide Settings";
	public static final String EVENT_OPEN_ESCURSIONI_FAMIGLIE = "Open Escursioni Famiglie";
	public static final String EVENT_OPEN_ESCURSIONI = "Open Escursioni";
	public static final String EVENT_OPEN_NOTE = "Open Note";
	public static final String EVENT_OPEN_ITINERARIES = "Open Itineraries";
	public static final String EVENT_OPEN_SNB = "Open SearchAndBook";
	public static final String EVENT_OPEN_OUTDOOR = "Open Outdoor";
	public static final String EVENT_LOGOUT_SOCIAL_NETWORKS = "Logout Social Networks";
	public static final String EVENT_MY_TRENTINO_ADD = "Add To MyTrentino";
	public static final String EVENT_MY_TRENTINO_REMOVE = "Remove From MyTrentino";
	public static final String EVENT_AROUNDME_ITEM = "Open Item By AroundMe";
	public static final String EVENT_ITINERARIES_ITEM = "Select Itineraries Item";
	public static final String EVENT_EVENT_ITEM= "Select Event Item";
	public static final String EVENT_ITINERARIES_STAGE = "Open Stage From Itinerary";
	public static final String EVENT_TO_DO_ITEM = "Select ToDo Item";
	public static final String EVENT_TO_EAT_ITEM = "Select ToEat Item";
	public static final String EVENT_TO_SEE_ITEM = "Select ToSee Item";
	public static final String EVENT_TO_SLEEP_ITEM = "Select ToSleep Item";
	public static final String EVENT_AR_ROTATE_PHONE = "Rotate Phone For AR";
	public static final String EVENT_OPEN_APP_OUTDOOR = "Open App Outdoor";
	public static final String EVENT_OPEN_APP_SKI = "Open App SkiTrentino";
	public static final String EVENT_OPEN_APP_AROUND = "Open App ARoundTrentino";
	public static final String EVENT_CHANGE_LANGUAGE_SELECTED = "Change Language Selected";
	public static final String EVENT_CHANGE_FORECAST = "Change Forecast";
	public static final String EVENT_ITINERARIES_ORDER = "Change Itineraries Order";
	public static final String EVENT_EVENT_ORDER = "Change Event Order";
	public static final String EVENT_TO_DO_ORDER = "Change ToDo Order";
	public static final String EVENT_TO_EAT_ORDER = "Change ToEat Order";
	public static final String EVENT_TO_SEE_ORDER = "Change ToSee Order";
	public static final String EVENT_TO_SLEEP_ORDER = "Change ToSleep Order";
	public static final String EVENT_SNB_ORDER = "Change Search Order";
	public static final String EVENT_SELECT_SECTION = "Select Section";
	public static final String EVENT_REFRESH_FORECAST = "Refresh Forecast";
	public static final String EVENT_SHARE = "Share Method";
	public static final String EVENT_UPDATES_INSTALLED = "Installed Updates";
	public static final String EVENT_UPDATES_DOWNLOADED = "Downloaded Updates";
	public static final String EVENT_DOWNLOAD_APP_AROUND = "Download App ARoundTrentino";
	public static final String EVENT_DOWNLOAD_APP_OUTDOOR = "Download App Outdoor";
	public static final String EVENT_DOWNLOAD_APP_SKI = "Download App SkiTrentino";
	public static final String EVENT_LANGUAGE_CHANGED = "Language Changed";
	public static final String EVENT_REQUEST_DOWNLOAD_UPDATES = "Download Updates";
	
	public static final String EVENT_OFFLINE_IMAGES_ON = "Offline Images On";
	public static final String EVENT_OFFLINE_IMAGES_OFF = "Offline Images Off";
	
	public static final String EVENT_SHARE_ITEM = "Share Item";
	
	public static final String EVENT_IMAGE_ITEM = "Select Image";
	public static final String EVENT_VIDEO_ITEM = "Select Video";
	public static final String EVENT_WEBCAM_ITEM = "Select WebCam";
	
	public static final String EVENT_EVENT_ACTION = "Perform Event Action";
	public static final String EVENT_TO_DO_ACTION = "Perform ToDo Action";
	public static final String EVENT_TO_EAT_ACTION = "Perform ToEat Action";
	public static final String EVENT_TO_SEE_ACTION = "Perform ToSee Action";
	public static final String EVENT_TO_SLEEP_ACTION = "Perform ToSleep Action";
	public static final String EVENT_SHOW_ROOM = "Show Room";
	public static final String EVENT_SNB_BOOK = "Room Book";
	public static final String EVENT_SNB_CHECKIN = "Open CheckIn";
	public static final String EVENT_SNB_CHECKOUT = "Open CheckOut";
	public static final String EVENT_SNB_PERSON = "Open Person";
	public static final String EVENT_SEARCH = "Search";
	
	/**
	 * Key names for the caller's parameter map. Flurry receives them verbatim next to the language
	 * entry that `_logEvent` adds.
	 */
	public static final String PARAM_SECTION_NAME = "sectionName";
	public static final String PARAM_ITEM_ID = "itemID";
	public static final String PARAM_CATEGORY_NAME = "categoryName";
	public static final String PARAM_ACTION = "action";
	/**
	 * `_logEvent` writes this key into every event's parameters. It replaces any value a caller
	 * has already put under the same key.
	 */
	public static final String PARAM_LANGUAGE = "language";
	public static final String PARAM_TOWN = "town";
	/**
	 * This key is separate from `PARAM_LANGUAGE`, so a value stored under it is left alone when
	 * the current language is added.
	 */
	public static final String PARAM_NEW_LANGUAGE = "newLanguage";
	public static final String PARAM_VIDEO_ID = "videoID";
	public static final String PARAM_WEBCAM_ID = "webcamID";
	public static final String PARAM_IMAGE_ID = "imageID";
	public static final String PARAM_CONFIRMED = "confirmed";
	public static final String PARAM_SHARE_METHOD = "method";
	public static final String PARAM_ORDER = "order";
	public static final String PARAM_GUIDE_NAME = "appName";
	public static final String PARAM_FROM_SNB = "fromSearchAndBook";
	public static final String PARAM_HOTEL_ID = "hotelID";
	public static final String PARAM_ROOM_ID = "roomID";
	public static final String PARAM_SEARCH_KEY = "key";
	public static final String PARAM_STAGE_ID = "stageID";
	
	public static final String PARAM_SNB_CHILDREN = "children";
	public static final String PARAM_SNB_ADULTS = "adults";
	public static final String PARAM_SNB_DAYS = "days";
	public static final String PARAM_SNB_STARS = "stars";
	public static final String PARAM_SNB_PRICE_RANGE = "priceRange";
	public static final String PARAM_SNB_FACILITIES = "facilities";
	public static final String PARAM_SNB_MEAL_CODE = "mealCode";
	public static final String PARAM_SNB_LOCATION = "location";
	public static final String PARAM_SNB_CATEGORIES = "categories";

	/**
	 * END KEYS
	 */

	private static final int SESSION_TIMEOUT_IN_SECONDS = 60;
	/**
	 * Holds a string resource id, not the key text. `_startOrContinueSession` resolves it through
	 * `context.getString` each time a session starts.
	 */
	private static final int SESSION_KEY = R.string.flurry_release_key;

	/**
	 * The caller's map is passed on as is, not copied. After the call it contains the language
	 * entry. A map that does not support `put` throws there and ends up in the error branch of
	 * `_logEvent`.
	 */
	public static void logEventWithParameter(Context context, String event, Map<String, String> parameters) {
		_logEvent(context, event, parameters);
	}

	/**
	 * Passing null makes `_logEvent` build a fresh `HashMap`, so the event carries only the
	 * language parameter.
	 */
	public static void logEvent(Context context, String event) {
		_logEvent(context, event, null);
	}

	/**
	 * @param event
	 *            Eventname printed to flurrylog
	 * 
	 * @param parameters
	 * 
	 *            List of parameters to `event`
	 */
	private static void _logEvent(Context context, String event, Map<String, String> parameters) {
		// The whole sequence sits in one try that catches `Throwable`, so an exception from the
		// preferences, the map or FlurryAgent is logged here.
		try {
			// Each event gets its own start/end pair. The session is opened before anything else
			// so that both the normal path and the catch path can close it with `_endSession`.
			_startOrContinueSession(context);
			SharedPreferences sharedPref = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
			// A language saved under "setLanguage" takes precedence. The `R.string.language`
			// resource is used only when that preference has never been written.
			String language = sharedPref.getString("setLanguage", context.getString(R.string.language));
			Map<String, String> eventParameters;
			if (parameters != null) {
				// The same map object the caller passed is used, so the put below changes it.
				eventParameters = parameters;
			} else {
				eventParameters = new HashMap<String, String>();
			}
			// `put` replaces any existing entry under `PARAM_LANGUAGE`, so the current language
			// always wins over a caller-supplied value.
			eventParameters.put(TrentinoAndroidFlurry.PARAM_LANGUAGE, language);
			FlurryAgent.logEvent(event, eventParameters);
			// This logs eventParameters after the language entry has been added, so the log shows
			// exactly what was passed to Flurry.
			Log.i("FlurryAgent", "sent report [" + event + "]: {" + _printParams(eventParameters) + "}");
			// The session is closed right after the event. The continue window set in
			// `_startOrContinueSession` lets the next event within that time count in the same
			// session.
			_endSession(context);
		} catch (Throwable t) {
			// This prints the caller's map, not eventParameters. If it was null, the parameter list
			// logs as empty. If the failure came after the put, the language entry shows here too.
			Log.e("FlurryAgent", "ERROR sending report [" + event + "]: {" + _printParams(parameters) + "}");
			// `String.valueOf` turns a null message into the text "null", so an exception without
			// a message still yields a log line.
			Log.e("FlurryAgent", String.valueOf(t.getMessage()));
			t.printStackTrace();
			// The session is ended on failure as well, so a start made before the error is still
			// closed.
			_endSession(context);
		}
	}

	/**
	 * @param parameters
	 * 
	 *            List of parameters to be printed to log as space-separated `key:value` pairs
	 */
	private static String _printParams(Map<String, String> parameters) {
		// Returns "" for a null or empty map. This is also how the error branch prints a null
		// caller map.
		StringBuilder sb = new StringBuilder();
		if (parameters != null) {
			// Entries come out in the map's own iteration order. For a `HashMap` that order is not
			// the insertion order.
			for (java.util.Map.Entry<String, String> entry : parameters.entrySet()) {
				sb.append(entry.getKey());
				sb.append(":");
				sb.append(entry.getValue());
				sb.append(" ");
			}
		}
		// Drops the single trailing space. For {a=1, b=2} the builder holds "a:1 b:2 " (length 8)
		// and substring(0, 7) gives "a:1 b:2". For an empty map the length is 0, Math.max(0, -1)
		// is 0, and the result is "".
		return sb.substring(0, Math.max(0, sb.length() - 1));
	}

	/**
	 * Starts or continues the current session with the user.
	 */
	private static void _startOrContinueSession(Context context) {
		// continue if run within SESSION_TIMEOUT_IN_SECONDS
		FlurryAgent.setContinueSessionMillis(SESSION_TIMEOUT_IN_SECONDS * 1000);
		// 60 * 1000 gives 60000 ms. A start within that window after the last end continues the
		// previous Flurry session instead of opening a new one, so the start/end pair around each
		// event does not count one session per event.
		FlurryAgent.onStartSession(context, context.getString(SESSION_KEY));
	}

	/**
	 * Ends the current Flurry session.
	 */
	private static void _endSession(Context context) {
		// Called once for every event logged, from both the success and the failure branch of
		// `_logEvent`.
		FlurryAgent.onEndSession(context);
	}

}
