/*
 * Loads points of interest from the database cursors held by the application object and shows them
 * on a Google map, merging nearby ones into numbered group markers. onCreate builds the screen and
 * wires its listeners. On the first layout pass it shows a progress bar and starts
 * AsyncGeoPointLoader. The loader reads the cursors in the background, sorts the points by type
 * and widens the shared camera bounds. Its onPostExecute builds one ScalableMatrixForNewMap per
 * type, draws the markers, fits the camera and only then installs the camera listener that redraws
 * on every zoom or pan. Single markers are tracked by id in pois, so a tap can open the detail
 * screen, while onStop sets onExit to cut a running load short.
 */
package android.trentino.marketing.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.map.Poi;
import android.trentino.marketing.map.ScalableMatrixForNewMap;
import android.trentino.marketing.map.TrentinoGeoPoint;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.sybevia.android.it.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrentinoMappaFragmentGroupActivity extends TrentinoFragmentActivity {

	/**
	 * Set true in onStop and false in onStart; the loader checks it between cursors and rows, and
	 * onPostExecute skips all drawing when it is set.
	 */
	private boolean onExit = false;
	/**
	 * Holds the "type" extra read at the end of onCreate; the list button only finishes, without
	 * opening the around-me screen, when it equals "list" ignoring case.
	 */
	private String from = "";
	/**
	 * Maps the id of each single marker added by addPoiToMap to its Poi; group markers are never
	 * put here, which is how both click listeners tell the two kinds apart.
	 */
	private HashMap<String, Poi> pois = new HashMap<String, Poi>();
	/**
	 * One matrix per point type that has points; null until the first load finishes, and the
	 * camera listener does nothing while it is null.
	 */
	private ArrayList<ScalableMatrixForNewMap> matrices = null;
	/**
	 * Last zoom seen by the camera listener, compared with the current zoom to tell a zoom from a
	 * pan; group-marker clicks zoom to this value plus 2.
	 */
	private float zoomLevel = -1;

	/**
	 * Used by the loader to fetch the coordinate rows of non-hotel items; if getInstance throws,
	 * onCreate returns before any load is scheduled.
	 */
	private DBManager man;

	/**
	 * The activity itself, used as the Context for progress views and TrentinoGeoPoint objects;
	 * assigned in onCreate before the first load can start.
	 */
	private Context _this;
	// google map view
	private GoogleMap map;
	// map bounds for adjust map 
	private LatLngBounds.Builder bounds = new LatLngBounds.Builder();

	/**
	 * Rebuilt on each showProgressDialog call; hideProgressDialog removes only the one referenced
	 * here.
	 */
	private LinearLayout progressLayout;
	private ProgressBar loadingbar;
	
	/**
	 * Root view: the inflated map screen, with the progress overlay stacked above it while
	 * loading.
	 */
	private FrameLayout layout;
	
	/**
	 * Filled from intent extras; they only decide which analytics event name is logged when an
	 * info window is tapped.
	 */
	private boolean isItinerari = false;
	private boolean isSearchAndBook = false;
	private boolean isAroundMe = false;
	
	//Dati per decidere cosa scaricare
    private static final String appName = "inserire.nome.qui";
	/**
	 * Its label is reset in onStart according to whether the appName package is installed.
	 */
	private Button buttonAR;
	/**
	 * Shown only in landscape, through showAR.
	 */
	private View screenAR;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The current field values are passed as defaults, so a missing key leaves the flag false.
		if (getIntent().getExtras() != null) {
			isItinerari = getIntent().getBooleanExtra("isItinerari", isItinerari);
			isSearchAndBook = getIntent().getBooleanExtra("isSearchAndBook", isSearchAndBook);
			isAroundMe = getIntent().getBooleanExtra("isAroundMe", isAroundMe);
		}

		layout = new FrameLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View v = getLayoutInflater().inflate(R.layout.fragmentmap_group_activity, null);
		
		//Bottone per l'AR
		buttonAR = (Button) v.findViewById(R.id.arbutton);
		
		screenAR = v.findViewById(R.id.layout_ar);
		
		buttonAR.setOnClickListener(new View.OnClickListener() {

	  	@Override
		  public void onClick(View v) {

				// An installed package is launched directly; otherwise its store page opens,
				// falling back to the web store URL when no activity handles the market: scheme.
				if(isInstalled(appName)){
	        //Applicazione gia installata
					Intent appStartIntent = getPackageManager().getLaunchIntentForPackage(appName);
					appStartIntent.setAction(Intent.ACTION_MAIN);
					startActivity(appStartIntent);
					TrentinoAndroidFlurry.logEvent(TrentinoMappaFragmentGroupActivity.this, "Open App ARoundTrentino");
	
	  		} else{
	        //Applicazione non ancora installata
	  			try {
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+appName)));
					} 
						//Nemmeno il PlayStore è istallato (quindi abbiamo un browser)
					catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+appName)));
					}
					TrentinoAndroidFlurry.logEvent(TrentinoMappaFragmentGroupActivity.this, "Download App ARoundTrentino");
				}
			}
			
		});

		// Sets the AR panel for the starting orientation; onConfigurationChanged keeps it in step
		// afterwards.
		showAR(getResources().getConfiguration().orientation);

		map = ((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Recorded here so a group-marker click has a base zoom before any camera change happens.
		zoomLevel = map.getCameraPosition().zoom;

		// marker window listener
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
		        // Group markers are not in pois, so tapping their info window does nothing.
		        Poi p = pois.get(marker.getId());
		        if (p != null) {
					Intent intent = new Intent(getApplicationContext(), TrentinoDetailActivity.class);
					intent.putExtra("guid", p.getId());
					intent.putExtra("areaID", p.getAreaID());
					
					startActivity(intent);
					
					// The section ids for each category are read from shared preferences and
					// compared with the point's area id in the order below, so the first match
					// picks the event. Example: an area id equal to the doveStare value logs
					// "Select ToSleep Item" with fromSearchAndBook added. isAroundMe overrides
					// every section, and when nothing matches no event is logged.
					SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
					String cosaFare = settings.getString("cosaFare", "");
					String cosaVedere = settings.getString("cosaVedere", "");
					String doveMangiare = settings.getString("doveMangiare", "");
					String doveStare = settings.getString("doveStare", "");
					String trovaUnEvento = settings.getString("trovaUnEvento","");
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("itemID", p.getId());
					String section = p.getAreaID();
					String event = null;
					if (isAroundMe) {
						event = "Open Item By AroundMe";
					} else if (section.equalsIgnoreCase(trovaUnEvento)) {
						event = "Select Event Item";
					} else if (section.equalsIgnoreCase(doveStare)) {
						event = "Select ToSleep Item";
						params.put("fromSearchAndBook", String.valueOf(isSearchAndBook));
					} else if (section.equalsIgnoreCase(doveMangiare)) {
						event = "Select ToEat Item";
					} else if (section.equalsIgnoreCase(cosaVedere)) {
						event = "Select ToSee Item";
					} else if (section.equalsIgnoreCase(cosaFare)) {
						if (isItinerari) {
							event = "Select Itineraries Item";
						} else {
							event = "Select ToDo Item";
						}
					}
					if (event != null)
						TrentinoAndroidFlurry.logEventWithParameter(TrentinoMappaFragmentGroupActivity.this, event, params);
		        }
			}
		});
		
		// marker click listener: zoom in on groups
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
		        // A marker missing from pois is a group: the camera zooms two levels past the last
		        // recorded zoom, centred on it, and true consumes the click so no info window
		        // opens. Returning false for a single point keeps the default behaviour.
		        Poi p = pois.get(marker.getId());
		        if (p == null) {
		            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoomLevel+2));
		            return true;
		        }
		        return false;
			}
		});

		// google map default ui
		map.getUiSettings().setAllGesturesEnabled(true);
		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		
		// The colour bar stays only when the string resource is exactly "YES".
		if (!getText(R.string.show_color_bar).equals("YES")) {
			// remove color bar
			v.findViewById(R.id.map_color_bar).setVisibility(View.GONE);
		}

		// add the map view to the FrameLayout that will also contain progress's status
	    layout.addView(v);
	    
	    // fix graphic bug when animating some drawables
	    BuggyAndroidFixes.fixBackgroundRepeat(v);

	    // finally change the given layout to be the app's content
		setContentView(layout);

		// Must be set before the loader runs, since the progress views and TrentinoGeoPoint
		// objects use it.
		_this = this;

		//get result from db
		try {
			// On failure onCreate stops here, so the load, the list and refresh buttons and the
			// type-based bottom bar are never set up.
			man = DBManager.getInstance(_this);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}

		// do rendering
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Loading waits for the first layout pass, so the map has its size when the camera
				// is later fitted to the bounds. The listener removes itself so later layout
				// passes do not start another load.
				showProgressDialog();
				new AsyncGeoPointLoader().execute();
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		ImageButton list = (ImageButton) findViewById(R.id.map_list_button);
		list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// When the screen was opened from the list, finishing returns to it; otherwise the
				// around-me screen is started.
				if (!from.equalsIgnoreCase("list")) {
					Intent i = new Intent(getApplicationContext(), TrentinoAroundMeActivity.class);
					startActivity(i);
				}
			}
			
		});

		ImageButton refresh = (ImageButton) findViewById(R.id.map_refresh_button);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				DBManager manager;
				try {
					manager = DBManager.getInstance(getApplicationContext());
				} catch(Exception e) {
					e.printStackTrace();
					return;
				}
				// The distance queries are re-run. If together they have any rows, they replace
				// the application's shared cursors before a new loader is built, because its
				// constructor reads them from there. Example: 3 hotels and 0 items give a count of
				// 3 and a reload. With no rows at all, both cursors are closed and the around-me
				// screen is shown instead.
				Cursor cursor1 = manager.getHotelsByDistance();
				Cursor cursor2 = manager.getItemsByDistance();
				int count = cursor1.getCount()+cursor2.getCount();
				if(count>0){
					TrentinoMobileApplication application = TrentinoMobileApplication.getInstance();
					application.removeAllSharedCursors();
					application.addSharedCursor(cursor1);
					application.addSharedCursor(cursor2);
					showProgressDialog();
					new AsyncGeoPointLoader().execute();
				} else {
					cursor1.close();
					cursor2.close();
					finish();
					Intent i = new  Intent(getApplicationContext(), TrentinoAroundMeActivity.class);
					startActivity(i);
				}
			}
		});
		
		
		try {
			// With no extras the call throws and the catch leaves from unchanged. Any non-empty
			// type shows the bottom bar and disables the around-me action-bar button.
			from = getIntent().getExtras().getString("type");
			if (from != null && !from.equalsIgnoreCase("")) {			
				RelativeLayout bar = (RelativeLayout) findViewById(R.id.map_bottom_bar);
				bar.setVisibility(View.VISIBLE);
				
				View actionbar = findViewById(R.id.map_actionbar);
				View aroundMeButton = actionbar.findViewById(R.id.actionbar_aroundme_button);
				aroundMeButton.setEnabled(false);
			}
		} catch (Exception e) {
			// nothing to catch, empty value!
		}		
		
	}

	@Override
	public void onStart () { 
		super.onStart();
		// Cleared so a load started after returning is not cut short; the AR label is refreshed on
		// each start.
		onExit = false;
		
		//Imposta il nome e la stampa del bottone
        setTextButton(buttonAR);
	}
	
	private void onClickFinish() {
		if (!this.getClass().equals(TrentinoHomeActivity.class))
			finish();
	}

	@Override
	public void onClickHome(View v) {
		onClickFinish();
	}

	@Override
	public void onClickAroundMe(View v) {
		// Same query check as the refresh button, but this activity finishes first. When rows
		// exist, a new map activity is started with type "on", so it shows the bottom bar.
		if (!this.getClass().equals(TrentinoAroundMeActivity.class)) {
			logSectionOnFlurry("aroundMe");
			onClickFinish();
			DBManager manager;
			try {
				manager = DBManager.getInstance(getApplicationContext());
			} catch(Exception e) {
				e.printStackTrace();
				return;
			}
			Cursor cursor1 = manager.getHotelsByDistance();
			Cursor cursor2 = manager.getItemsByDistance();
			int count = cursor1.getCount()+cursor2.getCount();
			if(count>0){
				TrentinoMobileApplication application = TrentinoMobileApplication.getInstance();
				application.removeAllSharedCursors();
				application.addSharedCursor(cursor1);
				application.addSharedCursor(cursor2);
				Intent i = new  Intent(getApplicationContext(), TrentinoMappaFragmentGroupActivity.class);
				i.putExtra("type", "on");
				startActivity(i);
			} else {
				cursor1.close();
				cursor2.close();
				Intent i = new  Intent(getApplicationContext(), TrentinoAroundMeActivity.class);
				startActivity(i);
			}
		}
	}

	@Override
	public void onClickMeteo(View v) {
		if (!this.getClass().equals(TrentinoMeteoActivity.class)) {
			logSectionOnFlurry("forecasts");					
			onClickFinish();
			Intent i = new Intent(getApplicationContext(), TrentinoMeteoActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onClickMyTrentino(View v) {
		if (!this.getClass().equals(TrentinoMyTrentinoActivity.class)) {
			logSectionOnFlurry("myTrentino");					
			onClickFinish();
			Intent i = new Intent(getApplicationContext(), TrentinoMyTrentinoActivity.class);
			startActivity(i);
		}
	}

	@Override
	public void onClickCerca(View v) {
		if (!this.getClass().equals(TrentinoCercaActivity.class)) {
			logSectionOnFlurry("search");					
			onClickFinish();
			Intent i = new Intent(getApplicationContext(), TrentinoCercaActivity.class);
			startActivity(i);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Read by the loader and by onPostExecute to stop work once the screen is no longer
		// visible.
		onExit = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showAR(newConfig.orientation);
		// Rotating to landscape both reveals the AR panel and logs the event.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			TrentinoAndroidFlurry.logEvent(this, "Rotate Phone For AR");
	}
    
    private void showAR (int orientation) {
    	screenAR.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
    }

	private void showProgressDialog() {
		// Builds a new overlay and adds it to layout on each call; only the latest one is
		// referenced, and hideProgressDialog in onPostExecute removes it.
		progressLayout = new LinearLayout(_this);
		// progress layout params
		FrameLayout.LayoutParams progressLayoutparam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		progressLayoutparam.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		// Raw pixels, not density-independent units.
		progressLayoutparam.bottomMargin=100;
		
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		progressLayout.setLayoutParams(progressLayoutparam);
		progressLayout.setBackgroundDrawable(_this.getResources().getDrawable(R.drawable.round_corners));

		layout.addView(progressLayout);
		
		// A determinate horizontal bar; setProgressPercent fills it using the bar's default
		// maximum of 100.
		loadingbar = new ProgressBar(_this, null, android.R.attr.progressBarStyleHorizontal);
		loadingbar.setIndeterminate(false);
		loadingbar.setProgress(0);
		// loading bar layout params
		LinearLayout.LayoutParams loadingbarparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		loadingbarparams.gravity = Gravity.CENTER;
		loadingbarparams.weight = 1;
		loadingbarparams.setMargins(10, 10, 10, 10);
		
		loadingbar.setLayoutParams(loadingbarparams);
		progressLayout.addView(loadingbar);
		
		TextView text = new TextView(_this);
		text.setText(R.string.loading);
		
		LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textparams.gravity = Gravity.CENTER;
		textparams.weight = 1;
		textparams.setMargins(10, 10, 10, 10);
		
		text.setLayoutParams(textparams);
		text.setTextSize(20);
		text.setTextColor(Color.WHITE);
		text.setTypeface(Typeface.DEFAULT_BOLD);
		
		progressLayout.addView(text);
	}

	private void setProgressPercent(int progress) {		
		loadingbar.setProgress(progress);
	}

	private void hideProgressDialog() {
		layout.removeView(progressLayout);
	}

	private void initMapChangeListener() {
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			  @Override
			  public void onCameraChange(CameraPosition position) {
				  // Every camera change clears the map and redraws all layers. After a zoom, each
				  // matrix recomputes its cells over the visible region's farLeft and nearRight
				  // corners. After a pan, it recomputes around the new camera target. Layer i is
				  // given level id i*2.
				  if (matrices != null) {
					// check whether zoom is different horizontal or vertical scroll is done!
					if (zoomLevel != map.getCameraPosition().zoom) {
						zoomLevel = map.getCameraPosition().zoom;
						map.clear();
						for (int i=0;i<matrices.size();i++) {
							matrices.get(i).clean();
							matrices.get(i).computeMatrixOnZoom(map.getProjection().getVisibleRegion().farLeft, map.getProjection().getVisibleRegion().nearRight);
							populateScalableLayer(matrices.get(i).getMarkerID(),matrices.get(i).getMarkerGroupID(),i*2,matrices.get(i));
						}
					} else {
						map.clear();
						for (int i=0;i<matrices.size();i++) {
							matrices.get(i).clean();
							matrices.get(i).computeMatrixOnPan(map.getCameraPosition().target);
							populateScalableLayer(matrices.get(i).getMarkerID(),matrices.get(i).getMarkerGroupID(),i*2,matrices.get(i));
						}
					}
				  }
			  }
			});
	}

	private void computeMatrices(HashMap<Integer, ArrayList<Poi>> overlays) {
		// One matrix per type with at least one point. Its single and group icons come from the
		// first point in the list, so every point of that type is drawn with those icons. Example:
		// {1:[a,b], 2:[]} yields one matrix. Matrix order follows HashMap iteration.
		matrices = new ArrayList<ScalableMatrixForNewMap>();
		
		for (Map.Entry<Integer, ArrayList<Poi>> entry : overlays.entrySet()) {
			if (entry.getValue().size() > 0) {
				Poi first = entry.getValue().get(0);
			    ScalableMatrixForNewMap matrix = new ScalableMatrixForNewMap(map, entry.getValue());
			    matrix.setMarkerID(first.getMarkerResource());
			    matrix.setMarkerGroupID(first.getMarkerGroupResource());
			    matrices.add(matrix);
			}
		}

	}

	private void populateScalableLayer(int drawablePoi, int drawableGroup, int levelID, ScalableMatrixForNewMap matrix) {
		// Below zoom 19, a cell with more than one point becomes one numbered group marker at the
		// cell's flag point. At zoom 19 or more, every point in a non-empty cell is drawn on its
		// own. Below 19, a one-point cell with a flag gets a single marker. Example: a 4-point
		// cell shows "4" at zoom 15 and four markers at zoom 19.
		Iterator<ArrayList<ScalableMatrixForNewMap.Cell>> iterator_y = matrix.getMatrixIterator();
		
		while(iterator_y.hasNext()) {
			Iterator<ScalableMatrixForNewMap.Cell> iterator_x = iterator_y.next().iterator();
		
			while (iterator_x.hasNext() ) {
	        	ScalableMatrixForNewMap.Cell cell = iterator_x.next();
	        	Poi p = cell.getFlag();
	    		ArrayList<Poi> esploso = cell.getAllPoiInCell(); 
				if (map.getCameraPosition().zoom < 19 && cell.getSize()>1) {
					addGroupToMap(p,drawableGroup, cell.getSize());
				} else if (map.getCameraPosition().zoom >= 19 && cell.getSize()>0) {
			    	for (int i=0;i<esploso.size();i++) {
			    		addPoiToMap(esploso.get(i));
			    	}
				} else if (cell.getSize() == 1 && p != null) {
					addPoiToMap(p);
				}
			}	
		}

	}

	/**
	 * The title is what the info window shows; the returned marker id is stored in pois so clicks
	 * can find the point.
	 */
	private void addPoiToMap(Poi poi) {
		MarkerOptions marker = new MarkerOptions();
		marker.position(new LatLng(poi.getLatitude(), poi.getLongitude()));
		marker.title(poi.getName());

		marker.icon(BitmapDescriptorFactory.fromResource(poi.getMarkerResource()));

		String markerId = map.addMarker(marker).getId();
		pois.put(markerId, poi);
	}

	/**
	 * Has no title and is not stored in pois, so the marker-click listener zooms in instead of
	 * opening details.
	 */
	private void addGroupToMap(Poi poi, int markerDrawable, int count) {
		MarkerOptions marker = new MarkerOptions();
		marker.position(new LatLng(poi.getLatitude(), poi.getLongitude()));
		marker.icon(BitmapDescriptorFactory.fromBitmap(getNumberedMarker(count, markerDrawable)));
		map.addMarker(marker);
	}

	/**
	 * Async task that transforms cursor to geo point and set it in the overlay
	 * */
	private class AsyncGeoPointLoader extends AsyncTask<Void, Integer, Void> {
		private int total = 0;
		private int progress = 0;

		/**
		 * Runs on the calling thread and takes the application's shared cursors at that moment.
		 * total is the sum of their row counts. Progress, however, counts points added, which
		 * differs when an item has several locations or invalid coordinates.
		 */
		protected AsyncGeoPointLoader() {
			TrentinoMobileApplication application = TrentinoMobileApplication.getInstance();
			cursors = new Cursor[application.getSharedCursorCount()];
			for (int i = 0; i < cursors.length; i++) {
				cursors[i] = application.getSharedCursor(i);
				this.total += cursors[i].getCount();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			// Example: progress 30 of total 120 gives 0.25 × 100 = 25.
			setProgressPercent((int)(((float)progress[0]/total) * 100));

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// send all latitude points to current overlays
				overlays = new HashMap<Integer, ArrayList<Poi>>();
				for (Cursor cursor : this.cursors) {	// multiple cursors supports!
					// Checked before each cursor here and after each row in parseCursor.
					if(onExit) {
						return null;
					}
					parseCursor(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private void addPoi(final Poi poi) {
			// Points are grouped by type, and the first point of a type creates its list. The
			// activity-wide bounds builder is widened by each point and never replaced, so later
			// loads only enlarge the area the camera fits.
			Integer type = poi.getType();
			ArrayList<Poi> overlay = overlays.get(type);
			if (overlay == null) {
				overlay = new ArrayList<Poi>();
				overlays.put(type, overlay);
			}
			overlay.add(poi);
	    	bounds.include(new LatLng(poi.getLatitude(), poi.getLongitude()));
			// One progress step per point added, delivered to onProgressUpdate on the UI thread.
			publishProgress(++progress);
		}
		
		private HashMap<Integer, ArrayList<Poi>> overlays;
		private Cursor[] cursors;
		
		private void addItem(TrentinoGeoPoint poi, Cursor cursor) {
			// Non-hotel locations come from a separate query per item. Each row yields a clone of
			// the point with that row's coordinates, so an item with three locations becomes three
			// points. Rows with invalid coordinates are dropped, and the cursor is closed even
			// when it has no rows.
			Cursor llCursor = man.getLatLonOfItems(poi.getId(), poi.getAreaID());
			if(llCursor.moveToFirst()) {
				do {
					final TrentinoGeoPoint clone = poi.clone();
					clone.setLatitude(llCursor.getString(llCursor.getColumnIndex("lat")));
					clone.setLongitude(llCursor.getString(llCursor.getColumnIndex("lon")));
					if (clone.hasValidCoordinates())
						addPoi(clone);
				} while(llCursor.moveToNext());
			}
			llCursor.close();
		}
		
		private void addHotelItem(TrentinoGeoPoint poi, Cursor cursor) {
			// Hotel coordinates come from the latitude and longitude columns of the list row
			// itself.
			poi.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
			poi.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
			if (poi.hasValidCoordinates())
				addPoi(poi);
		}
		
		private void parseCursor(Cursor cursor) {
			// A null or empty cursor is skipped. moveToFirst also rewinds a shared cursor already
			// read by an earlier load.
			if(cursor == null || !cursor.moveToFirst()) {
				return;
			}
			
	        do {
		    final TrentinoGeoPoint poi = new TrentinoGeoPoint(_this);
		    poi.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
	            poi.setName(cursor.getString(cursor.getColumnIndex("name")));
	            poi.setAreaID(cursor.getString(cursor.getColumnIndex("area_id")));
	
	            // The point's type, decided from the fields just set, picks the source of its
	            // coordinates.
	            if (poi.isHotelType()) {
	            	addHotelItem(poi, cursor);
			} else {
	            	addItem(poi, cursor);
			}
			// cancel subsequent cycles if activity now is not running!
	        } while(cursor.moveToNext() && !onExit);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Once stopped, the progress overlay is left in place, nothing is drawn and the camera
			// listener is not installed.
			if (onExit)
				return;

			hideProgressDialog();
			computeMatrices(overlays);

			map.clear();

			if (matrices != null)
				for (int i=0;i<matrices.size();i++) {
					populateScalableLayer(matrices.get(i).getMarkerID(),matrices.get(i).getMarkerGroupID(),i*2,matrices.get(i));
				}

			// The new matrices have no cells yet: the next camera change computes them on zoom,
			// also when a refresh leaves the zoom as it was.
			zoomLevel = -1;
			try {
				  // build() throws when no point was included, for example when every cursor was
				  // empty; the error is logged and the camera stays put. The padding is 100
				  // pixels.
				  map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
				} catch(Exception e) {
				  Log.e("Debug", "animateCamera has failed!", e);
				}

			initMapChangeListener();
		} // end onPostExecute
	}

	/**
	 * Draws the group drawable and writes the count centred on it, sized to fit a box inset by the
	 * pin_group padding resources. Example: num 12 gives the label "12".
	 */
	private Bitmap getNumberedMarker(int num, int markerDrawable) {
		int left = 0;
		int top = 0;
		
		String label;
		
		DecimalFormat df = new DecimalFormat("0");
		label = df.format(num);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inInputShareable = true;
		opt.inPurgeable = true;

		Bitmap myRefBitmap = BitmapFactory.decodeResource(getResources(), markerDrawable, opt);
		Bitmap myWrittenBitmap = Bitmap.createBitmap(myRefBitmap.getWidth(), myRefBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(myWrittenBitmap);
		
		// A rectangle the size of the bitmap, centred on the origin, then shrunk by the paddings.
		// Only the widths and heights are read afterwards, and the offsets below do not change
		// them.
		Rect bounds = new Rect(-myRefBitmap.getWidth()/2, -myRefBitmap.getHeight()/2, myRefBitmap.getWidth()/2, myRefBitmap.getHeight()/2);
		int padding_left = getResources().getDimensionPixelOffset(R.dimen.pin_group_padding_left);
		int padding_top = getResources().getDimensionPixelOffset(R.dimen.pin_group_padding_top);
		int padding_right = getResources().getDimensionPixelOffset(R.dimen.pin_group_padding_right);
		int padding_bottom = getResources().getDimensionPixelOffset(R.dimen.pin_group_padding_bottom);
		Rect padded_bounds = new Rect(bounds.left + padding_left, bounds.top + padding_top, bounds.right - padding_right, bounds.bottom - padding_bottom);
		
		bounds.offset(0, -myRefBitmap.getHeight()/2);
		padded_bounds.offset(0, -myRefBitmap.getHeight()/2);

		TextPaint mTextPaint = new TextPaint();
		
		// sets the text alignment to the center of the specified coordinates
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// sets the text rendering flags to make it look pretty	
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		// set the desired typeface
		Typeface tf = Typeface.create("fonts/new_century_schoolbook", Typeface.NORMAL);
		mTextPaint.setTypeface(tf);
		
		int mViewWidth = padded_bounds.width();
		int mViewHeight = padded_bounds.height();

		Rect text_bounds = adjustTextSize(label, mTextPaint, mViewWidth, mViewHeight);

		canvas.drawBitmap(myRefBitmap, left, top, null);
		
		// With Align.CENTER the text is centred on x, half the bitmap width after integer
		// division, for example 20 for a width of 41. The baseline sits half the text height plus
		// the bottom padding below the top.
		canvas.drawText(label, left+Math.round(myRefBitmap.getWidth()/2), top + Math.round(text_bounds.height()/2) + padding_bottom, mTextPaint);

		return myWrittenBitmap;
	}

	/**
	 * Measures the label at size 100, then scales it linearly: size = 100 × the smaller of
	 * boxH/textH and boxW/textW. Example: a 40×30 box and text of 120×70 at size 100 give
	 * min(42.9, 33.3), so size 33.3. Returns the text bounds at the new size; an empty label
	 * returns an empty rectangle and leaves the size as it was.
	 */
	private Rect adjustTextSize(String label, TextPaint mTextPaint, int mViewWidth, int mViewHeight) {
		Rect torect;
		
		if(label.length() == 0) {
			torect = new Rect();
		} else {
			// The horizontal scale is reset so the measurement at size 100 is unscaled.
			mTextPaint.setTextSize(100);
			mTextPaint.setTextScaleX(1.0f);
			Rect bounds = new Rect();
			mTextPaint.getTextBounds(label, 0, label.length(), bounds);
			int h = bounds.bottom - bounds.top;
			int w = bounds.right - bounds.left;
			float size4Height = mViewHeight / (float)h * 100f;
			float size4Width = mViewWidth / (float)w * 100f;
			float size = Math.min(size4Height, size4Width);
			mTextPaint.setTextSize(size);
	
			torect = new Rect();
			mTextPaint.getTextBounds(label, 0, label.length(), torect);
		}
		
		return torect;
	}
	
	private boolean isInstalled(String appName) {
	    PackageInfo info = null;
	    
		try { 
			// getPackageInfo throws NameNotFoundException for a package that is not installed;
			// info then stays null and the result is false.
			info = getPackageManager().getPackageInfo(appName, 0);
		} catch (PackageManager.NameNotFoundException e) { 
		    // Application not installed
		}
	    
	    return info != null;
	}
	
	private void setTextButton (Button b) {
		// Bold label: one string when the package is installed, the other when it is not.
		b.setText(Html.fromHtml("<b>" + getString(isInstalled(appName) ? R.string.skybutton : R.string.scarica) + "</b>"));
	}
}
