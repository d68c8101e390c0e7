package android.trentino.marketing;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.home.fragment.TrentinoMenuHomeFragment;
import android.trentino.marketing.service.ImageDownloaderService;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.view.View;
import contentserver.ContentServer;
import it.sybevia.android.it.R;

/**
 * Plays Android's part for the start and the tests: the content server, the services the app
 * starts and binds, the main looper, and the activities the app starts. Everything shown is the
 * app's own doing.
 */
public final class AppHost {

	private static ContentServer server;

	private AppHost() {
	}

	/** The content server, started once on a free loopback port. */
	public static synchronized ContentServer server() throws Exception {
		if (server == null)
			server = ContentServer.start(0);
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Points the app at the content server through its own services address setting. */
	public static void pointAtServer() throws Exception {
		// the device's storage is there, as on a phone
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// and its own id, as every device has
		android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				"3f8a61c2d94e07b5");
		app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).edit()
				.putString("uriServices", server().getHost()).commit();
	}

	/** Creates the app's services and hands their binders to whoever binds them, as Android does. */
	public static void registerServices() {
		LocalService local = Robolectric.buildService(LocalService.class).create().get();
		ImageDownloaderService images = Robolectric.buildService(ImageDownloaderService.class).create().get();
		Intent li = new Intent(app(), LocalService.class);
		Intent ii = new Intent(app(), ImageDownloaderService.class);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(li,
				new ComponentName(app(), LocalService.class), local.onBind(li));
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(ii,
				new ComponentName(app(), ImageDownloaderService.class), images.onBind(ii));
	}

	/** Runs the main looper and lets the app's own threads work until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// The sandbox's clock stands still between idles: it is moved on with the real time that
		// the app's threads (downloads, timers) take.
		for (long waited = 0; waited < timeoutMs; waited += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	public static void idle(long ms) {
		waitFor(() -> false, ms);
	}

	private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers =
			new java.util.IdentityHashMap<Activity, ActivityController<? extends Activity>>();

	/** Creates, starts and resumes an activity as Android does for the intent. */
	public static <T extends Activity> T launch(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * Starts the activity that the given one asked for, as Android would: a single-top intent for
	 * the activity on top goes to its onNewIntent; a new activity pauses the old one, which is
	 * stopped, and destroyed when it finished. Returns the activity on top, or null when nothing
	 * was asked for.
	 */
	@SuppressWarnings("unchecked")
	public static Activity followStartedActivity(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		ActivityController<? extends Activity> old = controllers.get(from);
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		if ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && !from.isFinishing() && c == from.getClass()
				&& old != null) {
			old.newIntent(next);
			idle(100);
			Activity again = followStartedActivity(from);
			return again != null ? again : from;
		}
		if (old != null)
			old.pause();
		Activity started = launch(c, next);
		if (old != null) {
			old.stop();
			if (from.isFinishing()) {
				old.destroy();
				controllers.remove(from);
			}
		}
		return started;
	}

	/** The dialog on top, if it is showing. */
	public static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public static boolean dialogShows(int textRes) {
		Dialog d = shownDialog();
		if (d == null)
			return false;
		View t = d.findViewById(R.id.simple_dialog_text);
		return t != null && app().getString(textRes).equals(((android.widget.TextView) t).getText().toString());
	}

	public static void clickDialogOk() {
		shownDialog().findViewById(R.id.simple_dialog_ok).performClick();
	}

	/** True when the home menu is the top fragment of the activity's stack. */
	public static boolean homeMenuShown(Activity a) {
		return a instanceof TrentinoFragmentActivity
				&& ((TrentinoFragmentActivity) a).getStackTopFragment() instanceof TrentinoMenuHomeFragment;
	}

	/**
	 * The first start: the home activity (restarted in the app's language when it differs from
	 * the system's), the splash, the update found, accepted, downloaded, installed, and the restart
	 * the app asks for, until the home menu shows with the data.
	 */
	public static TrentinoHomeActivity firstStart() throws Exception {
		pointAtServer();
		registerServices();
		TrentinoHomeActivity home = launch(TrentinoHomeActivity.class, new Intent(app(), TrentinoHomeActivity.class));
		home = restarted(home);
		if (!waitFor(() -> dialogShows(R.string.update_available), 20000))
			throw new AssertionError("no update offered");
		clickDialogOk();
		if (!waitFor(() -> dialogShows(R.string.update_completed), 60000))
			throw new AssertionError("update not installed");
		clickDialogOk();
		home = restarted(home);
		final TrentinoHomeActivity shown = home;
		if (!waitFor(() -> homeMenuShown(shown), 20000))
			throw new AssertionError("home menu not shown");
		return home;
	}

	/**
	 * A start with the sample data already installed, for the tests of later jobs: the update is
	 * fetched from the content server and installed by the app's own DBManager (as LocalService
	 * does), then the home activity starts, opens that database and shows the home menu.
	 */
	public static TrentinoHomeActivity startWithData() throws Exception {
		pointAtServer();
		registerServices();
		installUpdate(false);
		TrentinoHomeActivity home = restarted(launch(TrentinoHomeActivity.class, new Intent(app(), TrentinoHomeActivity.class)));
		final TrentinoHomeActivity shown = home;
		if (!waitFor(() -> homeMenuShown(shown), 20000))
			throw new AssertionError("home menu not shown");
		return home;
	}

	/** Downloads the update from the content server and installs it through DBManager.isToUpDate. */
	public static void installUpdate(boolean itinerari) throws Exception {
		String max = app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE)
				.getString("max_update", "2010-05-10 10:50:00").replace(" ", "%20");
		java.net.URL url = new java.net.URL("http://" + server().getHost() + "/tnmt/get_update/0/"
				+ app().getString(R.string.language) + "/iphone/" + max + "//V4/"
				+ (itinerari ? "show" : "hide") + "_itinerari/");
		try (java.io.InputStream in = url.openStream()) {
			android.trentino.marketing.utils.FileStorageManager.writeFileInExternalStorage(app(), "tmp",
					DBManager.COMPRESS_NAME, in, false);
		}
		if (!DBManager.getInstance(app()).isToUpDate())
			throw new AssertionError("update not installed");
	}

	/** Follows the restarts the home activity asks for, and returns the one left running. */
	private static TrentinoHomeActivity restarted(TrentinoHomeActivity home) throws Exception {
		idle(200);
		while (shadowOf(home).peekNextStartedActivity() != null) {
			// The app forced its language on the resources: on a device that configuration is
			// shared by the activities that follow, so the host takes it on too.
			RuntimeEnvironment.setQualifiers("+" + java.util.Locale.getDefault().getLanguage());
			home = (TrentinoHomeActivity) followStartedActivity(home);
			idle(200);
		}
		return home;
	}
}
