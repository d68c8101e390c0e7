/*
 * Drives the settings screen and the screens it opens through the running app: the language switch
 * and its restart, the services address switch, the image-section switches, the update row,
 * logout, the guides list and the info page. Every test reads and plants state in the app's own
 * preferences file through prefs(), so assertions check what the screens actually stored.
 * settings() fixes the order of setup (server, then services, then launch), and restartedHome
 * follows the app's self-restarts until a home screen stays. nameNetworks is package-visible so
 * the sharing tests can give networks their type names before launch, as the logout test does
 * here.
 */
package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.trentino.marketing.activity.TrentinoDownloadIstanzeActivity;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoInfoActivity;
import android.trentino.marketing.activity.TrentinoSettingsActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.service.ImageDownloaderService;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import it.sybevia.android.it.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The same file DBManager.SHARED_APP names for the app, so keys such as "meteo", "uriServices"
	 * and "useDebug" seen here are the ones the activities write.
	 */
	private static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
	}

	/**
	 * Server and services are set before the launch, and updateCheckThatFailsShowsUpToDate keeps
	 * that order with a preference written in between; after settings(), "uriServices" holds the
	 * server's host, as servicesSwitchRules checks.
	 */
	private static TrentinoSettingsActivity settings() throws Exception {
		AppHost.pointAtServer();
		AppHost.registerServices();
		TrentinoSettingsActivity s = AppHost.launch(TrentinoSettingsActivity.class,
				new Intent(AppHost.app(), TrentinoSettingsActivity.class));
		AppHost.idle(100);
		return s;
	}

	/**
	 * The row id names a container; its label is the setting_text child inside it.
	 */
	private static String rowText(Activity a, int row) {
		return ((TextView) a.findViewById(row).findViewById(R.id.setting_text)).getText().toString();
	}

	/**
	 * Each click is followed by AppHost.idle(100), so every caller asserts only after that idle
	 * and never straight after the click.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.idle(100);
	}

	/** Follows the home activity's restarts (as AppHost does for the start) until it stays. */
	private static TrentinoHomeActivity restartedHome(Activity from) throws Exception {
		// Starts from the activity that asked for the restart and moves on while a started
		// activity is pending; the cast on return throws ClassCastException if the last one is not
		// the home screen.
		Activity a = from;
		AppHost.idle(200);
		while (shadowOf(a).peekNextStartedActivity() != null) {
			// A "+" prefix adds to the current qualifiers, so each restarted screen resolves
			// resources in the default locale's language that the language switch set.
			RuntimeEnvironment.setQualifiers("+" + java.util.Locale.getDefault().getLanguage());
			a = AppHost.followStartedActivity(a);
			AppHost.idle(200);
		}
		return (TrentinoHomeActivity) a;
	}

	@Test
	public void languageChangeFromTheHomeSettingsRestartsInEnglishWithEnglishData() throws Exception {
		// Starting in Italian makes the later English strings a visible change.
		RuntimeEnvironment.setQualifiers("it");
		TrentinoHomeActivity home = AppHost.startWithData();
		home.findViewById(R.id.home_settings).performClick();
		Activity settings = AppHost.followStartedActivity(home);
		assertTrue(settings instanceof TrentinoSettingsActivity);
		// The forecast must be stored first, so that its absence after the switch shows the switch
		// cleared it.
		AppHost.waitFor(() -> prefs().getString("meteo", null) != null, 10000);

		click(settings, R.id.settings_button_language);
		// In the language dialog's button row, child 1 is the English button; clicking it stores
		// "en" and drops "meteo" at once, before any restart.
		ViewGroup buttons = (ViewGroup) AppHost.shownDialog().findViewById(R.id.simple_dialog_buttons);
		assertEquals("English", ((TextView) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		assertEquals("en", prefs().getString("setLanguage", null));
		assertNull(prefs().getString("meteo", null));
		Intent restart = shadowOf(settings).peekNextStartedActivity();
		assertEquals(TrentinoHomeActivity.class.getName(), restart.getComponent().getClassName());
		// The restart intent targets the home activity with FLAG_ACTIVITY_CLEAR_TOP; the mask test
		// is non-zero only when that bit is set.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		TrentinoHomeActivity again = restartedHome(settings);
		assertTrue(AppHost.waitFor(() -> AppHost.homeMenuShown(again), 20000));
		// After the restart the same resource id resolves to the English text.
		assertEquals("Change language", again.getString(R.string.cambia_lingua));
		// the forecast is asked again of the content server, in English
		String day = java.time.LocalDate.now().getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL,
				java.util.Locale.ENGLISH);
		// String.valueOf turns a still-missing forecast into "null", so the wait keeps polling
		// instead of throwing; today's English day name appears only once the forecast is fetched
		// again in English.
		assertTrue(AppHost.waitFor(() -> String.valueOf(prefs().getString("meteo", null)).contains(day), 10000));
		// and the guide's data is asked again in English: the update check finds all of it
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.update_available), 20000));
	}

	@Test
	public void servicesSwitchSavesTheAddressAndRestartsOnTheNewServer() throws Exception {
		TrentinoSettingsActivity s = settings();
		String server = AppHost.server().getHost();
		// Removing the key first means the later check on "uriServices" proves the switch wrote
		// it, rather than finding what settings() left.
		prefs().edit().remove("uriServices").commit();
		EditText field = (EditText) s.findViewById(R.id.debug_uri);
		// With no saved address, the field shows the R.string.server_url_debug text.
		assertEquals(s.getString(R.string.server_url_debug), field.getText().toString());
		field.setText(server);
		click(s, R.id.debug_uri_save_btn);
		assertEquals(server, prefs().getString("uriDebug", null));
		// With the switch off, saving only stores "uriDebug" and toasts; no dialog asks to switch,
		// unlike servicesSwitchRules where the save follows a switch press.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Valore salvato"));
		assertNull(AppHost.shownDialog());

		((CompoundButton) s.findViewById(R.id.toggle_debug)).setChecked(true);
		AppHost.idle(100);
		TextView text = (TextView) AppHost.shownDialog().findViewById(R.id.simple_dialog_text);
		assertTrue(text.getText().toString().contains("http://" + server));
		// A planted "max_update" is gone after OK, so confirming both stores the new address and
		// clears the update mark.
		prefs().edit().putString("max_update", "2030-01-01 00:00:00").commit();
		AppHost.clickDialogOk();
		assertTrue(prefs().getBoolean("useDebug", false));
		assertEquals(server, prefs().getString("uriServices", null));
		assertNull(prefs().getString("max_update", null));

		// the restarted app checks the new address for data, and finds the sample's update
		TrentinoHomeActivity home = restartedHome(s);
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.update_available), 20000));
		assertNotNull(home);
	}

	@Test
	public void servicesSwitchRules() throws Exception {
		TrentinoSettingsActivity s = settings();
		// postponing changes nothing
		((CompoundButton) s.findViewById(R.id.toggle_debug)).setChecked(true);
		AppHost.idle(100);
		// Cancelling the confirmation leaves "useDebug" false, keeps the server's host in
		// "uriServices" and starts no activity.
		AppHost.shownDialog().findViewById(R.id.simple_dialog_cancel).performClick();
		AppHost.idle(100);
		assertFalse(prefs().getBoolean("useDebug", false));
		assertEquals(AppHost.server().getHost(), prefs().getString("uriServices", null));
		assertNull(shadowOf(s).peekNextStartedActivity());
		// an empty address is not saved
		((EditText) s.findViewById(R.id.debug_uri)).setText("");
		click(s, R.id.debug_uri_save_btn);
		// Nothing was saved earlier in this test, so a null here shows the empty text was refused.
		assertNull(prefs().getString("uriDebug", null));
		// with the switch on, saving another address asks to switch to it
		((EditText) s.findViewById(R.id.debug_uri)).setText("debug.example.invalid");
		click(s, R.id.debug_uri_save_btn);
		assertTrue(((TextView) AppHost.shownDialog().findViewById(R.id.simple_dialog_text)).getText().toString()
				.contains("http://debug.example.invalid"));
	}

	@Test
	public void imageSwitchesStoreTheirStateAndAskTheImageServiceForTheirSection() throws Exception {
		AppHost.pointAtServer();
		AppHost.registerServices();
		// "doveStare" is the area id the hotels' task carries, and "Toggle2" starts true so the
		// eat switch is shown on.
		prefs().edit().putString("doveStare", "2").putBoolean("Toggle2", true).commit();
		// the image service's part is played by a recorder of what it is sent
		final List<Message> sent = new ArrayList<Message>();
		Messenger recorder = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// Looper recycles a message once handleMessage returns, so the handler keeps a
				// copy; storing m itself would leave cleared messages in the list.
				Message copy = Message.obtain(m);
				sent.add(copy);
			}
		});
		Intent ii = new Intent(AppHost.app(), ImageDownloaderService.class);
		// Binding to the image service with this intent hands back the recorder's binder, so the
		// activity's messages arrive in sent on the main looper.
		shadowOf(AppHost.app()).setComponentNameAndServiceForBindServiceForIntent(ii,
				new ComponentName(AppHost.app(), ImageDownloaderService.class), recorder.getBinder());
		TrentinoSettingsActivity s = AppHost.launch(TrentinoSettingsActivity.class,
				new Intent(AppHost.app(), TrentinoSettingsActivity.class));
		AppHost.idle(200);

		View sleepRow = s.findViewById(R.id.settings_toggle_images_sleep);
		assertEquals(s.getString(R.string.dove_dormire),
				((TextView) sleepRow.findViewById(R.id.settings_row_switch_label)).getText().toString());
		CompoundButton sleep = (CompoundButton) sleepRow.findViewById(R.id.settings_row_switch);
		CompoundButton eat = (CompoundButton) s.findViewById(R.id.settings_toggle_images_eat)
				.findViewById(R.id.settings_row_switch);
		assertFalse(sleep.isChecked());
		assertTrue(eat.isChecked());
		// Restoring the switches at launch sends nothing to the image service.
		assertTrue(sent.isEmpty());

		sleep.performClick();
		eat.performClick();
		AppHost.idle(100);
		assertTrue(prefs().getBoolean("Toggle5", false));
		assertFalse(prefs().getBoolean("Toggle2", true));
		// One message per click, in click order: turning sleep on stores "Toggle5" true and
		// enqueues, and turning eat off stores "Toggle2" false and dequeues.
		assertEquals(2, sent.size());
		Message enqueue = sent.get(0);
		assertEquals(ImageDownloaderService.MSG_ENQUEUE_TASK, enqueue.what);
		// the task is the hotels' one: section 5 over the area stored as "doveStare"
		assertEquals(5, field(enqueue.obj, "tag"));
		// The task's private fields are read by reflection: its "tag" is 5, and its "runnable"
		// holds "areaid" "2", taken from "doveStare".
		assertEquals("2", field(field(enqueue.obj, "runnable"), "areaid"));
		assertEquals(ImageDownloaderService.MSG_DEQUEUE_TASK, sent.get(1).what);
		// The dequeue message carries only the section number, 2, as a boxed Integer.
		assertEquals(2, sent.get(1).obj);
	}

	/**
	 * getDeclaredField searches only the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException here.
	 */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void updateRowChecksDownloadsInstallsAndRestarts() throws Exception {
		TrentinoSettingsActivity s = settings();
		// the status query finds the service idle, so the row checks the content server
		assertTrue(AppHost.waitFor(() -> rowText(s, R.id.settings_button_update).equals(s.getString(R.string.update_found)),
				15000));
		click(s, R.id.settings_button_update);
		assertTrue(AppHost.dialogShows(R.string.update_available));
		AppHost.clickDialogOk();
		AppHost.idle(50);
		// Confirming the update switches the row to the download notice straight away; the
		// completed dialog can take up to 60 seconds.
		assertEquals(s.getString(R.string.update_notify_download), rowText(s, R.id.settings_button_update));
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.update_completed), 60000));
		assertEquals(s.getString(R.string.riavviare_app), rowText(s, R.id.settings_button_update));
		// Cancelling the completed dialog leaves the row on riavviare_app, and pressing the row
		// again shows the same dialog; OK there starts the home activity.
		AppHost.shownDialog().findViewById(R.id.simple_dialog_cancel).performClick();
		click(s, R.id.settings_button_update);
		assertTrue(AppHost.dialogShows(R.string.update_completed));
		AppHost.clickDialogOk();
		assertEquals(TrentinoHomeActivity.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateCheckThatFailsShowsUpToDate() throws Exception {
		AppHost.pointAtServer();
		// Port 1 on the loopback address gives a check that fails, which the row shows as
		// up_to_date with no click listener left.
		prefs().edit().putString("uriServices", "127.0.0.1:1").commit();
		AppHost.registerServices();
		TrentinoSettingsActivity s = AppHost.launch(TrentinoSettingsActivity.class,
				new Intent(AppHost.app(), TrentinoSettingsActivity.class));
		assertTrue(AppHost.waitFor(() -> rowText(s, R.id.settings_button_update).equals(s.getString(R.string.up_to_date)),
				15000));
		assertFalse(s.findViewById(R.id.settings_button_update).hasOnClickListeners());
	}

	/** The sandbox's networks carry no type names; a phone's say "WIFI" or "MOBILE". */
	@SuppressWarnings("deprecation")
	static void nameNetworks() {
		// Each NetworkInfo gets its private type name by reflection: "WIFI" for TYPE_WIFI and
		// "MOBILE" for every other type.
		for (android.net.NetworkInfo ni : ((android.net.ConnectivityManager) AppHost.app()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			org.robolectric.util.ReflectionHelpers.setField(ni, "mTypeName",
					ni.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
	}

	@Test
	public void logoutClearsTheStoredLoginsAndGuidesRowOpensTheGuides() throws Exception {
		// Networks are named before the settings screen launches.
		nameNetworks();
		TrentinoSettingsActivity s = settings();
		assertEquals(s.getString(R.string.logout_social_network), rowText(s, R.id.settings_button_logout));
		// nobody logged in: nothing to say
		click(s, R.id.settings_button_logout);
		assertNull(AppHost.shownDialog());

		// The Twitter login lives in the default preferences as "token" and "token_secret"; once
		// one is stored, logout shows its message and removes the token.
		SharedPreferences twitter = android.preference.PreferenceManager.getDefaultSharedPreferences(s);
		twitter.edit().putString("token", "t").putString("token_secret", "ts").commit();
		click(s, R.id.settings_button_logout);
		assertTrue(AppHost.dialogShows(R.string.logout_social_network_message));
		assertNull(twitter.getString("token", null));

		assertEquals(s.getString(R.string.istanze_settings), rowText(s, R.id.settings_button_istanze));
		click(s, R.id.settings_button_istanze);
		// The guides row opens the download-instances screen.
		assertTrue(AppHost.followStartedActivity(s) instanceof TrentinoDownloadIstanzeActivity);
	}

	@Test
	public void guidesAreListedByDistanceAndOpenTheAppOrItsStorePage() throws Exception {
		AppHost.registerServices();
		// near Trento
		prefs().edit().putString("lat", "46.07").putString("lon", "11.12").commit();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "it.example.guida.valdifiemme";
		// The package is installed and given a launcher activity, which is what lets the guides
		// screen treat it as present and offer to open it.
		shadowOf(AppHost.app().getPackageManager()).installPackage(installed);
		ComponentName main = new ComponentName(installed.packageName, installed.packageName + ".Main");
		shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(main, launcher);

		TrentinoDownloadIstanzeActivity a = AppHost.launch(TrentinoDownloadIstanzeActivity.class,
				new Intent(AppHost.app(), TrentinoDownloadIstanzeActivity.class));
		ListView list = (ListView) a.findViewById(R.id.download_istanze_list);
		List<String> titles = new ArrayList<String>();
		// Row 0 is never read, so rows[0] stays null; rows 1 onwards hold the guides, listed by
		// distance from the stored position.
		View[] rows = new View[list.getAdapter().getCount()];
		for (int i = 1; i < rows.length; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) rows[i].findViewById(R.id.download_istanze_row_title)).getText().toString());
		}
		assertEquals(java.util.Arrays.asList("Guida Trento", "Guida Garda Trentino", "Guida Val di Fiemme",
				"Guida Val di Fassa"), titles);
		assertTrue(((TextView) rows[1].findViewById(R.id.download_istanze_row_subtitle)).getText().toString()
				.startsWith("Trento\n"));

		TextView fiemme = (TextView) rows[3].findViewById(R.id.download_istanze_row_button);
		assertEquals(a.getString(R.string.istanze_apri), fiemme.getText().toString());
		// An installed guide's button reads istanze_apri and starts that package's activity.
		fiemme.performClick();
		assertEquals("it.example.guida.valdifiemme",
				shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getPackageName());

		TextView trento = (TextView) rows[1].findViewById(R.id.download_istanze_row_button);
		assertEquals(a.getString(R.string.istanze_scarica), trento.getText().toString());
		trento.performClick();
		assertEquals("market://details?id=it.example.guida.trento",
				shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void infoShowsTheLanguagesPageAndTheServicesInUse() throws Exception {
		AppHost.pointAtServer();
		AppHost.registerServices();
		// The default locale picks the asset folder: Italian gives the it/info.html base, English
		// the en one.
		java.util.Locale.setDefault(java.util.Locale.ITALIAN);
		TrentinoInfoActivity info = AppHost.launch(TrentinoInfoActivity.class,
				new Intent(AppHost.app(), TrentinoInfoActivity.class));
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) info.findViewById(R.id.info_web))
				.getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/it/info.html", page.baseUrl);
		// With "uriServices" on the server's address the page reads "PRODUCTION"; once it holds
		// the R.string.server_url_debug text, the relaunched page reads "DEBUG".
		assertTrue(page.data.contains("PRODUCTION"));

		prefs().edit().putString("uriServices", info.getString(R.string.server_url_debug)).commit();
		java.util.Locale.setDefault(java.util.Locale.ENGLISH);
		info = AppHost.launch(TrentinoInfoActivity.class, new Intent(AppHost.app(), TrentinoInfoActivity.class));
		page = shadowOf((WebView) info.findViewById(R.id.info_web)).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/en/info.html", page.baseUrl);
		assertTrue(page.data.contains("DEBUG"));
	}
}
