/*
 * Shows a per-city weather forecast in a swipeable pager, with arrow buttons, a popup city list
 * that jumps to a page, and a refresh button. populate reads the cached forecast JSON from shared
 * preferences and downloads a new one when none is cached, when the cached one is not dated today,
 * or when forced. setMeteo rebuilds the pager and city-list adapters from each forecast. A loading
 * dialog stays up for at least two seconds. It closes through stopLoading, which then moves the
 * pager to the city nearest the coordinates that onLocationChanged stores after refresh asks for a
 * location.
 */
package android.trentino.marketing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.trentino.marketing.adapter.CitiesPopupListAdapter;
import android.trentino.marketing.adapter.TrentinoMeteoPagerAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.home.fragment.PopupListFragment;
import android.trentino.marketing.objects.Meteo;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.IgnorableHandler;
import android.trentino.marketing.view.AlphaBlackDialog;
import android.trentino.marketing.view.FixedSpeedScroller;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TrentinoMeteoActivity extends TrentinoFragmentActivity implements LocationListener {

	private ViewPager pager;
	private TrentinoMeteoPagerAdapter adapter;
	
	private View goLeftButton;
	private View goRightButton;
	private View updaterButton;
	private View chooserButton;
	private Context context;
	
	private PopupListFragment popupListFragment;
	
	private boolean fragmentIsShown = false;
	private int lastPage = -1;
	private LocationManager locMan;
	
	
	/**DIALOG*/
	private Handler lHandler = null;
	private boolean isLoading = false;
	private boolean isDownloadFailed = false;
	private AlphaBlackDialog lDialog = null;
	
	/**
	 * Builds the views and wires the buttons, then calls populate(false), so the cached forecast
	 * is reused when it is from today.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        standardXMLInitialization(R.layout.meteoactivity, R.id.meteo_actionbar);
        BuggyAndroidFixes.fixBackgroundRepeat(this.findViewById(R.id.meteo_background));
        BuggyAndroidFixes.fixBackgroundRepeat(this.findViewById(R.id.meteo_actionbar));
        if(!this.getText(R.string.show_color_bar).equals("YES"))
        	this.findViewById(R.id.meteo_colorbar).setVisibility(View.GONE);
        this.context = this;
        
        pager = (ViewPager) findViewById(R.id.meteo_pager);
    	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int page) {
					update(page);
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	}
				@Override
				public void onPageScrollStateChanged(int state) {	}
			});
    	// Swaps ViewPager's private mScroller field for a FixedSpeedScroller, so animated page
    	// changes use that scroller's timing. If the reflection fails, the error is only logged
    	// and the default scroller stays.
    	try {
    	    Field mScroller;
    	    mScroller = ViewPager.class.getDeclaredField("mScroller");
    	    mScroller.setAccessible(true);
    	    FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(),new AccelerateInterpolator());
    	    mScroller.set(pager, scroller);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	updaterButton = findViewById(R.id.meteo_updater);
        updaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
        
        goLeftButton = findViewById(R.id.meteo_go_left);
        goLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentItem = pager.getCurrentItem();
				if(currentItem > 0)
					pager.setCurrentItem(currentItem-1, true);
			}
		});
        
        goRightButton = findViewById(R.id.meteo_go_right);
        goRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentItem = pager.getCurrentItem();
				if(currentItem < pager.getAdapter().getCount())
					pager.setCurrentItem(currentItem+1, true);
			}
		});
        
        // List positions map to pager positions through the city tag: the tag is read from the
        // list adapter and looked up in the pager adapter.
        popupListFragment = new PopupListFragment(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				CitiesPopupListAdapter citiesAdapter = (CitiesPopupListAdapter)popupListFragment.getAdapter();
				String tag = citiesAdapter.getItemTag(position);
				TrentinoMeteoPagerAdapter pagerAdapter = (TrentinoMeteoPagerAdapter)pager.getAdapter();
				
				closeListFragment();
				pager.setCurrentItem(pagerAdapter.getPosition(tag));
			}
		});
        
        chooserButton = findViewById(R.id.meteo_chooser);
        chooserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!fragmentIsShown)
					openListFragment();
				else
					closeListFragment();
			}
		});
        
        populate(false);
    }
	
	/**
	 * A what of 0 carries a Meteo, which is cached as JSON under "meteo" so populate can reuse it
	 * the same day. A what of -1 marks a failure. Both paths end in stopLoading. While
	 * ignoreResponse is set (after onDestroy, or a dialog cancel until the next load starts), the
	 * message is dropped entirely, including the stopLoading call.
	 */
	private IgnorableHandler downloadHandler = new IgnorableHandler() {
		
		@Override
		public void handleMessage(Message msg) {
			if( !ignoreResponse ){
				if( msg.what == 0 ){
					Meteo m = (Meteo) msg.obj;
					
					//Add to shared preferences
					SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					Gson gson = new Gson();
					editor.putString("meteo", gson.toJson(m));
					editor.commit();
					
					// Rebuilds both adapters from the fresh forecast. The city list used by
					// setCloserLocation then matches the new pages.
					setMeteo(m);
				}else if( msg.what == -1 ){
					isDownloadFailed = true;
				}
				stopLoading();
			}
		}
	};
	
	@Override
	public void onResume(){
		super.onResume();
		// Clears the flag set by onDestroy or a dialog cancel, so responses are handled again.
		downloadHandler.ignoreResponse = false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		downloadHandler.ignoreResponse = true;
		// The activity itself is the registered location listener, so it must be removed here or
		// updates would keep arriving after destruction.
		if( locMan != null )
			locMan.removeUpdates(this);
	}
	
	/**
	 * Linear scan for the city with the smallest straight-line distance from the stored position.
	 * Stored lat/lon default to "0", so the start is 0,0 until a fix is saved. Example: cities at
	 * 5 km and 2 km give minPos 1. With no cities, minPos stays -1.
	 */
	private void setCloserLocation(){
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);

		Location start = new Location("");
		start.setLatitude(Double.valueOf( settings.getString("lat", "0")));
		start.setLongitude(Double.valueOf( settings.getString("lon", "0")));
		
		CitiesPopupListAdapter citiesAdapter = ((CitiesPopupListAdapter)popupListFragment.getAdapter());
		int minPos = -1;
		float minDistance = Float.MAX_VALUE;
		
		for(int pos = 0; pos < citiesAdapter.getCount(); pos++){
			Location current = new Location("");
			current.setLatitude(citiesAdapter.getItemLatitude(pos));
			current.setLongitude(citiesAdapter.getItemLongitude(pos));
			float distance = start.distanceTo(current);
			if( distance < minDistance ){
				minPos = pos;
				minDistance = distance;
			}
		}
		
		pager.setCurrentItem(minPos, false);
		// Called directly because setCurrentItem with a page that is already current does not fire
		// onPageSelected, and the arrows must still be refreshed.
		update(minPos);
	}
	
	@Override
	public void onBackPressed(){
		// Back pops the city list off the fragment back stack, or leaves the screen.
		fragmentIsShown = false;
		super.onBackPressed();
	}
	
	private void openListFragment(){
		fragmentIsShown = true;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.meteo_pager_container, popupListFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	private void closeListFragment(){
		fragmentIsShown = false;
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(popupListFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		// Also pops the back-stack entry that openListFragment added, so Back afterwards leaves
		// the screen rather than popping a removed fragment.
		getSupportFragmentManager().popBackStack();
		ft.commit();
	}
	
	/**
	 * Resets ignoreResponse so a new download is handled even after an earlier cancel. Cancelling
	 * the dialog makes downloadHandler drop the response.
	 */
	private void startLoading(String dialogMessage){
		isLoading = true;
		downloadHandler.ignoreResponse = false;
		lDialog = new AlphaBlackDialog(this);
		lDialog.setMessage(dialogMessage);
		lDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloadHandler.ignoreResponse = true;
			}
		});
		lDialog.show();
		// Posts a two-second timer. If stopLoading ran before it fired, isLoading is already false
		// and the timer calls stopLoading again to close the dialog. Otherwise it only clears
		// lHandler, and the later download result closes the dialog.
		lHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				lHandler = null;
				if( !isLoading ){
					stopLoading();
				}
				return true;
			}
		});
		lHandler.sendMessageDelayed(new Message(), 2000);
	}
	
	private synchronized void stopLoading(){
		// The dialog is closed only after the two-second timer has cleared lHandler. A stopLoading
		// call before that only resets isLoading.
		if( lHandler == null && lDialog != null ){
			lDialog.dismiss();
			lDialog = null;
			
			setCloserLocation();
		}
		// The error dialog can show before the loading dialog closes, because this check does not
		// depend on lHandler.
		if( isDownloadFailed ){
			showOkDialog(getResources().getString(R.string.error_data),getResources().getString(R.string.trentino_meteo_error));
			isDownloadFailed = false;
		}
		
		isLoading = false;
	}
	
	/**
	 * Reads the pager's current item rather than page to decide the arrows. Example: with 3 pages,
	 * item 0 hides the left arrow and item 2 hides the right one. The analytics event is skipped
	 * on the first call, while lastPage is -1, and when the page did not change.
	 */
	public void update(int page){
		if(pager.getAdapter().getCount()!=0&&pager.getCurrentItem() != 0)
        	goLeftButton.setVisibility(View.VISIBLE);
        else
        	goLeftButton.setVisibility(View.GONE);
        
        if(pager.getAdapter().getCount()!=0&&pager.getCurrentItem()!=pager.getAdapter().getCount()-1)
        	goRightButton.setVisibility(View.VISIBLE);
        else
        	goRightButton.setVisibility(View.GONE);
        
        if( adapter != null && lastPage != -1 && lastPage != page ){
			Map<String, String> params = new HashMap<String, String>();
			params.put("town", adapter.getItemTag(pager.getCurrentItem()));
			TrentinoAndroidFlurry.logEventWithParameter(this, "Change Forecast", params);
        }
        lastPage = page;
	}
	
	public void refresh(){
		// Network updates with zero minimum time and distance. onLocationChanged unregisters after
		// the first fix. The download runs at the same time, so the nearest-city jump may use
		// coordinates stored earlier.
		locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        populate(true);
        TrentinoAndroidFlurry.logEvent(this, "Refresh Forecast");
	}
	
	public void populate( boolean forceUpdate ){
				
		int year = 0;
		int month = 0;
		int day = 0;
		Meteo meteo = null;
		
		SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String meteoJSON = settings.getString("meteo", null);
		
		// Compares the cached forecast's yyyy-MM-dd date with today field by field (year, month,
		// day), so any other day forces a download.
		if( meteoJSON != null ){
			Gson parser = new Gson();
			meteo = parser.fromJson(meteoJSON, Meteo.class);
			
			Date today = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				date = sdf.parse(meteo.Date);
			} catch (ParseException e) {
				// An unparsable cached date returns before setMeteo or startLoading, leaving the
				// screen without data or a loading dialog.
				return;
			}
			year = date.getYear();
			month = date.getMonth();
			day = date.getDate();
			
			if( today.getYear() != year || today.getMonth() != month || today.getDate() != day ){
				forceUpdate = true;
			}
		}else{
			// No cached forecast: always download
			forceUpdate = true;
		}
		
		// Shows the cached forecast, or an empty pager and city list when meteo is null, while any
		// download runs.
		setMeteo(meteo);
		
		startLoading(getResources().getString(R.string.loading));
		
		if( forceUpdate ){
			try {
				DBManager.getInstance(this).downloadMeteoJSON(downloadHandler);
			} catch (Exception e) {
				e.printStackTrace();
				// A download that fails to start goes through the same failure path as a -1
				// message: the error dialog, then closing the loading dialog.
				isDownloadFailed = true;
				stopLoading();
			}
		}else{
			stopLoading();
		}
	}
	
	private void setMeteo( Meteo meteo ){
		
		adapter = new TrentinoMeteoPagerAdapter(getSupportFragmentManager(), meteo);
		pager.setAdapter(adapter);
		// An empty array, not null, is handed to the list adapter when there is no forecast.
		Meteo.City[] cities = new Meteo.City[0];
		if( meteo != null ){
			cities = meteo.City;
		}
		popupListFragment.setAdapter(new CitiesPopupListAdapter(context, cities));
	}

	@Override
	public void onLocationChanged(Location location) {
		//update the position
		locMan.removeUpdates(this);
		SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Stored as strings because setCloserLocation reads them back with Double.valueOf.
		editor.putString("lat", String.valueOf(location.getLatitude()));
		editor.putString("lon", String.valueOf(location.getLongitude()));
		editor.commit();
	}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
