/*
 * Runs the home screen. On creation it applies the stored language and restarts when it differs
 * from the loaded one; otherwise it inflates the home layout and keeps a splash fragment over the
 * inner stack until startFirstHomeFragment replaces it. Section buttons read area IDs from shared
 * preferences and push list fragments. While resumed it listens to GPS and network and keeps the
 * most accurate fix in the lat/lon preferences, stopping once both providers have delivered. The
 * resetApp flag set in onCreate gates all of this location work.
 */
package android.trentino.marketing.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.trentino.marketing.home.fragment.TrentinoSplashScreenFragment;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.inmobi.commons.InMobi;
import com.velrator.sdk.MobileSDK;

import it.sybevia.android.it.R;

import java.util.Locale;

public class TrentinoHomeActivity extends TrentinoFragmentActivity implements LocationListener {

	private FrameLayout root_layout;
	private Fragment splash;
	private Location acquireLocation;
	private LocationManager locManNetwork;
	private LocationManager locManGPS;

	private boolean locManNetworkAcquire = false;
	private boolean locManGPSAcquire = false;

	private boolean resetApp = false;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// InMobi Init
		InMobi.initialize(this, "YOUR_INMOBI_APP_ID");

		startServices();
		// controllo per setlinguaggio
		SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		// originalLanguage is recorded only on the first run: an empty stored value means none was
		// saved yet, so later launches keep the first device language.
		SharedPreferences.Editor editor = settings.edit();
		String originalLanguage = settings.getString("originalLanguage", "");
		if (originalLanguage.equalsIgnoreCase("")) {
			editor.putString("originalLanguage", Locale.getDefault().getLanguage());
			editor.commit();
		}

		// The forced language comes from the setLanguage preference, falling back to the language
		// string resource; e.g. resources loaded as "it" with setLanguage "en" take the restart
		// branch below.
		String language = settings.getString("setLanguage", getString(R.string.language));

		Locale defLocale = getResources().getConfiguration().locale;
		// Change the locale of the app:
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		// When the forced language differs from the one the resources were loaded with, the activity
		// restarts to pick it up. On this path no layout is inflated and root_layout stays null.
		// resetApp also makes onResume and onDestroy skip all location work.
		if (!defLocale.getLanguage().equals(locale.getLanguage())) {
			resetApp = true;
			restartHomeActivity();
		} else {
			resetApp = false;
			this.root_layout = (FrameLayout) getLayoutInflater().inflate(R.layout.homeactivity, null);
			setContentView(root_layout);

			BuggyAndroidFixes.fixBackgroundRepeat(root_layout.findViewById(R.id.home_actionbar));
			initActionBarButtons(root_layout.findViewById(R.id.home_actionbar));

			FrameLayout inner_layout = (FrameLayout) root_layout.findViewById(R.id.home_inner_layout);

			initStack(inner_layout);// inizializza lo stack interno

			// A splash restored with the activity (kept through a rotation) goes on with its
			// loading; otherwise a new one is added.
			splash = getSupportFragmentManager().findFragmentById(root_layout.getId());
			if (!(splash instanceof TrentinoSplashScreenFragment)) {
				splash = new TrentinoSplashScreenFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(root_layout.getId(), splash);
				ft.commit();
			}
			// The download is reported to MobileSDK only when the show_color_bar resource is
			// exactly "YES".
			if (getText(R.string.show_color_bar).equals("YES")) {
				new DownloadTracker().execute();
			}
		}
	}

	/**
	 * Valid only after onCreate took the inflating branch; on the restart branch root_layout is
	 * null.
	 */
	@Override
	public int getLayoutID() {
		return root_layout.getId();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Replaces the splash once the first real fragment is ready: that fragment is started first,
	 * then the splash fades out over it. splash must still be set, so this is meant to run once
	 * per splash.
	 */
	public void startFirstHomeFragment(Fragment f) {
		startFirstFragment(f);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.hold, android.R.anim.fade_out);
		ft.remove(splash);
		splash = null;
		ft.commit();
	}

	// Bottone
	public void onClickCosaVedere(View v) {
		String param = "cosaVedere";
		logSectionOnFlurry("toSee");
		// Each section button looks up its area ID in the shared app preferences under its own key
		// and logs the section name before opening the list.
		goToListFragment(getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString(param, ""));
	}

	// Bottone
	public void onClickDoveDormire(View v) {
		String param = "doveStare";
		logSectionOnFlurry("toSleep");
		
		goToListFragment(getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString(param, ""));
	}

	// Bottone
	public void onClickDoveMangiare(View v) {
		String param = "doveMangiare";
		logSectionOnFlurry("toEat");
		goToListFragment(getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString(param, ""));
	}
	
	// Bottone
	public void onClickCosaFare(View v) {
		String param = "cosaFare";
		logSectionOnFlurry("toDo");
		goToListFragment(getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString(param, ""));
	}

	// Bottone
	public void onClickTrovaEvento(View v) {
		String param = "trovaUnEvento";
		logSectionOnFlurry("event");
		goToListFragment(getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString(param, ""));
	}

	// Bottone
	public void onClickGalleriaMedia(View v) {
		String param = "galleryMedia";
		logSectionOnFlurry("media");
		// Only the media gallery has a non-empty default, area "6", so it opens even when its key
		// was never stored.
		goToListFragment(getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString(param, "6"));
	}

	/**
	 * An empty area ID means the preference is missing, so a generic error toast is shown instead
	 * of a list; otherwise a list fragment with the section's header image goes onto the inner
	 * stack.
	 */
	private void goToListFragment(String area_id) {
		if (!area_id.equals("")) {
			TrentinoListFragment tlf = new TrentinoListFragment(this, "0", area_id, false, getSectionImage(area_id), "");
			pushStack(tlf);
		} else {
			Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		saveLocation(location);
		if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			locManNetworkAcquire = true;
		}
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			locManGPSAcquire = true;
		}
		if (locManGPSAcquire && locManNetworkAcquire) {
			locManNetwork.removeUpdates(this);
			locManGPS.removeUpdates(this);
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			if (!locManNetworkAcquire) {
				locManNetwork.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}
		}
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			if (!locManGPSAcquire) {
				locManGPS.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Any database failure is printed and yields an empty image string rather than blocking the
	 * list.
	 */
	private String getSectionImage(String sec) {
		String image = "";
		try {
			DBManager manager = DBManager.getInstance(getApplicationContext());
			image = manager.getImageForCategoriSectionList(sec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		finish();
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (!resetApp) {
			if (locManGPS != null) {
				locManGPS.removeUpdates(this);
			}

			if (locManNetwork != null) {
				locManNetwork.removeUpdates(this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!resetApp) {
			if (!locManGPSAcquire) {
				if (locManGPS == null) {
					locManGPS = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				}
				locManGPS.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			}
			if (!locManNetworkAcquire) {
				if (locManNetwork == null) {
					locManNetwork = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				}
				locManNetwork.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			}

			Location lastKnownLocationNetwork = locManNetwork.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (lastKnownLocationNetwork != null) {
				saveLocation(lastKnownLocationNetwork);
			}
			Location lastKnownLocationGPS = locManGPS.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastKnownLocationGPS != null) {
				saveLocation(lastKnownLocationGPS);
			}
		}

	}

	/**
	 * Keeps the fix with the smallest accuracy radius: an equal or better one replaces it and is
	 * written to lat/lon as strings. The first fix compares equal to itself, so it is always
	 * saved. E.g. stored 50 m, a new 20 m fix is saved; a new 80 m fix is ignored.
	 */
	private void saveLocation(Location location) {
		if (acquireLocation == null) {
			acquireLocation = location;
		}
		if (acquireLocation.getAccuracy() >= location.getAccuracy()) {
			acquireLocation = location;
			SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lat", String.valueOf(location.getLatitude()));
			editor.putString("lon", String.valueOf(location.getLongitude()));
			editor.commit();
			setLocationAcquired();
		}
	}

	/**
	 * Reports the app download through MobileSDK off the main thread, with organisation, event and
	 * code values from string resources, test mode off, and a timeout and lifetime value of 10.
	 */
	private class DownloadTracker extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String orgId = getString(R.string.org_no);
			String event = getString(R.string.event_no);
			String secretCode = getString(R.string.secret_code);
			boolean testMode = false;
			int timeout = 10;
			int lifeTimeValue = 10;
			
			MobileSDK mobileSDK = MobileSDK.getInstance(getApplicationContext());
			mobileSDK.trackDownloadAsLead(orgId, event, secretCode, testMode, timeout, lifeTimeValue);
			return null;
		}
	}
}
