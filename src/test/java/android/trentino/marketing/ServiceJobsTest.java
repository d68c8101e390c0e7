package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.flurry.android.FlurryAgent;
import com.velrator.sdk.MobileSDK;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoSettingsActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.fileutils.NotifyManager;
import android.trentino.marketing.service.ImageDownloaderService;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.service.MyReceiver;
import android.trentino.marketing.utils.FileStorageManager;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import it.sybevia.android.it.R;

/** The background jobs: the update service, offline images, the boot receiver, analytics, download tracking. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	private static final String OLD_DATA = "2010-05-10 10:50:00";

	@Before
	public void freshProcess() throws Exception {
		// On a phone each run is a new process: the singletons start empty.
		Field notify = NotifyManager.class.getDeclaredField("notify");
		notify.setAccessible(true);
		notify.set(null, null);
	}

	private static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
	}

	private static String text(Activity a, int parent, int id) {
		return ((TextView) a.findViewById(parent).findViewById(id)).getText().toString();
	}

	/** The title of the update notification, when it shows through the download_progress layout. */
	private static String notificationTitle() {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(NotifyManager.NOTIFICATION_ID);
		if (n == null || n.contentView == null || n.contentView.getLayoutId() != R.layout.download_progress)
			return null;
		View v = n.contentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
		return ((TextView) v.findViewById(R.id.title_text)).getText().toString();
	}

	private static File picture(String url) {
		return FileStorageManager.readFileFromExternalStorage(AppHost.app(), "Pictures", FileStorageManager.getFileNameFromURL(url));
	}

	private static TrentinoSettingsActivity openSettings(TrentinoHomeActivity home) throws Exception {
		home.findViewById(R.id.home_settings).performClick();
		return (TrentinoSettingsActivity) AppHost.followStartedActivity(home);
	}

	// Job 5: the settings' update row asks the service (6, 3, 4) and follows its replies; the
	// download shows the progress notification; the install refreshes the offline images.
	@Test
	public void settingsUpdateRowDownloadsAndInstallsTheUpdate() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		// the content server holds data newer than the app's; the app's images are kept offline
		prefs().edit().putString("max_update", OLD_DATA).putBoolean("Toggle0", true).commit();
		String ccImage = prefs().getString("image_base_url", "") + "app/iphone/cc_visa.png";
		assertNull(picture(ccImage));
		int events = FlurryAgent.getEvents().size();

		final TrentinoSettingsActivity settings = openSettings(home);
		String found = settings.getString(R.string.update_found);
		assertTrue(AppHost.waitFor(() -> found.equals(text(settings, R.id.settings_button_update, R.id.setting_text)), 20000));

		settings.findViewById(R.id.settings_button_update).performClick();
		assertTrue(AppHost.dialogShows(R.string.update_available));
		AppHost.clickDialogOk();
		String appName = settings.getString(R.string.app_name);
		assertTrue("progress notification", AppHost.waitFor(() -> appName.equals(notificationTitle()), 20000));
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(NotifyManager.NOTIFICATION_ID).contentIntent.isImmutable());

		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.update_completed), 60000));
		assertEquals(settings.getString(R.string.riavviare_app), text(settings, R.id.settings_button_update, R.id.setting_text));
		assertEquals(2, DBManager.getInstance(settings).openDB());
		// the notification goes away once the install is done
		assertTrue(AppHost.waitFor(() -> notificationTitle() == null, 5000));
		// the images refresh after the install fetches the app's images
		assertTrue(AppHost.waitFor(() -> picture(ccImage) != null, 20000));

		List<FlurryAgent.Event> logged = FlurryAgent.getEvents().subList(events, FlurryAgent.getEvents().size());
		assertTrue(logged.stream().anyMatch(e -> e.name.equals("Downloaded Updates")));
		assertTrue(logged.stream().anyMatch(e -> e.name.equals("Installed Updates")));
	}

	// The service's error path: with the content server out of reach the check answers with an
	// error, the row stops checking and nothing is left in tmp.
	@Test
	public void unreachableServerEndsTheCheckWithoutAnUpdate() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		prefs().edit().putString("uriServices", "127.0.0.1:1").putString("max_update", OLD_DATA).commit();
		final TrentinoSettingsActivity settings = openSettings(home);
		String upToDate = settings.getString(R.string.up_to_date);
		assertTrue(AppHost.waitFor(() -> upToDate.equals(text(settings, R.id.settings_button_update, R.id.setting_text)), 20000));
		assertNull(FileStorageManager.readFileFromExternalStorage(settings, "tmp", DBManager.COMPRESS_NAME));
		assertNull(AppHost.shownDialog());
	}

	// Job 6: the switch of a section fetches its images into "Pictures"; the app's image loader
	// shows them from there.
	@Test
	public void sectionSwitchFetchesItsImagesForOfflineUse() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		TrentinoSettingsActivity settings = openSettings(home);
		AppHost.idle(300);
		int events = FlurryAgent.getEvents().size();
		settings.findViewById(R.id.settings_toggle_images_see).findViewById(R.id.settings_row_switch).performClick();
		assertTrue(prefs().getBoolean("Toggle1", false));

		String base = prefs().getString("image_base_url", "");
		java.util.ArrayList<String> urls = new java.util.ArrayList<String>();
		Cursor c = DBManager.getInstance(settings).getDownloadImagesForItems(prefs().getString("cosaVedere", null));
		while (c.moveToNext())
			urls.add(base + "items/iphone/" + c.getString(c.getColumnIndex("imageName")));
		c.close();
		assertTrue(urls.size() > 3);
		assertTrue(AppHost.waitFor(() -> urls.stream().allMatch(u -> picture(u) != null), 30000));
		// the sections whose switches are off are not fetched
		assertNull(picture(base + "hotels/iphone/h2001_1.png"));

		FlurryAgent.Event e = FlurryAgent.getEvents().get(events);
		assertEquals("Offline Images On", e.name);
		assertEquals("toSee", e.parameters.get("sectionName"));

		// shown from the stored file: a stored image of its own size comes back
		Bitmap marker = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picture(urls.get(0)))) {
			marker.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView view = new ImageView(settings);
		new ThumbnailDownloader(settings).download(urls.get(0), view);
		AppHost.waitFor(() -> view.getDrawable() instanceof BitmapDrawable, 5000);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(7, shown.getWidth());
		assertEquals(5, shown.getHeight());
	}

	// Job 7: the boot broadcast the manifest gives MyReceiver starts both services.
	@Test
	public void bootStartsBothServices() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		assertTrue(shadowOf(AppHost.app()).getReceiversForIntent(boot).stream().anyMatch(r -> r instanceof MyReceiver));
		AppHost.app().sendBroadcast(boot);
		AppHost.idle(100);
		assertEquals(LocalService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
		assertEquals(ImageDownloaderService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
	}

	// Job 8: an event logged by a job reaches Flurry with its parameters and the language, inside
	// a session opened with the app's key and closed after it.
	@Test
	public void sectionEventReachesFlurry() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		int events = FlurryAgent.getEvents().size();
		home.findViewById(R.id.actionbar_meteo_button).performClick();
		FlurryAgent.Event e = FlurryAgent.getEvents().get(events);
		assertEquals("Select Section", e.name);
		assertEquals("forecasts", e.parameters.get("sectionName"));
		assertEquals(home.getString(R.string.language), e.parameters.get("language"));
		assertEquals(home.getString(R.string.flurry_release_key), FlurryAgent.getApiKey());
		assertFalse(FlurryAgent.isSessionActive());
	}

	// Job 9: with show_color_bar "YES" the home screen tracks the download as a lead with the
	// strings' organisation, event and code.
	@Test
	public void homeScreenTracksTheDownloadAsLead() throws Exception {
		Field instance = MobileSDK.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// no network: the SDK queues the lead instead of reaching its server
		shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("YES", AppHost.app().getString(R.string.show_color_bar));

		TrentinoHomeActivity home = AppHost.startWithData();
		Field queued = MobileSDK.class.getDeclaredField("queuedLead");
		queued.setAccessible(true);
		assertTrue(AppHost.waitFor(() -> {
			try {
				return queued.get(MobileSDK.getInstance(home)) != null;
			} catch (IllegalAccessException ex) {
				return false;
			}
		}, 10000));
		Object lead = queued.get(MobileSDK.getInstance(home));
		assertEquals(home.getString(R.string.org_no), field(lead, "organization"));
		assertEquals(home.getString(R.string.event_no), field(lead, "event"));
		assertEquals(home.getString(R.string.secret_code), field(lead, "secretCode"));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
