/*
 * Builds the detail screen for one stage, mostly in code: an image pager, a title strip, then a
 * stack of boxes for the description, a small map, contact details and nearby items and hotels.
 * onCreateView reads the Item, the Stage and an image cursor from DBManager using guid, area_id
 * and stageId, restoring them from the saved bundle when the fragment is recreated, and appends
 * each box to a vertical layout inside a scroll view. The map is not built with the view: a
 * listener registered on the activity's FragmentStack creates it when a transition animation ends
 * and destroys it when the next one starts, with firstStrike and map recording which state it is
 * in. Markers carry a stage number drawn onto a pin bitmap whose text size is fitted to the pin.
 * Phone rows open a call dialog, and item or hotel rows push a new detail fragment onto the
 * activity's stack.
 */
package android.trentino.marketing.home.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.adapter.AdapterUtils;
import android.trentino.marketing.adapter.ListHotelAdapter;
import android.trentino.marketing.adapter.ListItemAdapter;
import android.trentino.marketing.adapter.ViewPagerAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.objects.Item;
import android.trentino.marketing.objects.Stage;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.FragmentStack;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.trentino.marketing.utils.VerticalScrollView;
import android.trentino.marketing.utils.pages.CirclePageIndicator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.sybevia.android.it.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Fragment for a single stage; both back-handling methods of TrentinoBackableFragment return
 * false.
 */
public class TrentinoStagesFragment extends Fragment implements TrentinoBackableFragment {
	/**
	 * Created only in the animation-end callback and set back to null in the animation-start
	 * callback, so it is null whenever no map is attached to the frame.
	 */
	private MapView map;
	/**
	 * True while no map is attached for the current transition; set false right after the map is
	 * added and back to true after it is torn down, so each callback runs its work only once per
	 * cycle.
	 */
	private boolean firstStrike = true;
	/**
	 * Collects every marker position; including the same point again on a later rebuild leaves the
	 * bounds unchanged.
	 */
	private LatLngBounds.Builder bounds = new LatLngBounds.Builder();
	/**
	 * Assigned from the activity in addBoxGeoInfo, so it is only set when the stage has
	 * coordinates and the geo box is built.
	 */
	private FragmentStack stack;
	/**
	 * Together with area_id this picks the Item whose contact fields fill the information box.
	 */
	private String guid;
	private String area_id;
	/**
	 * Picks the Stage row and its images.
	 */
	private String stageId;
	/**
	 * Shown on the map pin as numberOfStage + 1, so a value of 0 draws "1".
	 */
	private int numberOfStage;

	private Stage stage;
	private Item item;
	private Context context;

	/**
	 * Used when the system recreates the fragment; the ids then come from the bundle written in
	 * onSaveInstanceState.
	 */
	public TrentinoStagesFragment() {}

	/**
	 * The ids are kept only in fields, not in an arguments bundle, so they survive recreation
	 * solely through onSaveInstanceState.
	 */
	public TrentinoStagesFragment(String guid, String areaID, String stagesId, int numberOfStage) {
		this.guid = guid;
		area_id = areaID;
		stageId = stagesId;
		this.numberOfStage = numberOfStage;
	}

	
	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) 
	{
		// Kept in a field because every helper method builds its views from it.
		context = getActivity();
		
		// On recreation the fields are empty after the no-arg constructor, so they are reloaded
		// under the same keys onSaveInstanceState writes.
		if (savedInstanceState != null) 
        {
        	guid = savedInstanceState.getString("guid");
        	area_id = savedInstanceState.getString("area_id");
        	stageId = savedInstanceState.getString("stageId");
        	numberOfStage = savedInstanceState.getInt("numberOfStage");
        }
		
		// Stays null if the lookups throw; the exception is only printed and building continues
		// with whatever fields were set.
		Cursor image = null;
		try 
		{
			DBManager manager = DBManager.getInstance(context);			
			item = manager.getItem(guid, area_id);
			stage = manager.getStage(stageId);
			image = manager.getImagesForStages(stageId, area_id);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 
			LinearLayout.LayoutParams.MATCH_PARENT));

		// Blank strip the height of the action bar, so the content starts below it.
		View empy = new View(context);
		empy.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			(int)getResources().getDimension(R.dimen.actionbar_height)));
		layout.addView(empy);

		//COLOR BAR ON THE TOP
		if (getText(R.string.show_color_bar).equals("YES")) {
			ImageView topColorBar = new ImageView(context);
			topColorBar.setImageResource(R.drawable.color_bar);
			topColorBar.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams topbarparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			topColorBar.setLayoutParams(topbarparams);
			layout.addView(topColorBar);
		}

		// Everything below the top strips lives inside this scroll view's single child, sublayout.
		VerticalScrollView scroll = new VerticalScrollView(context);
		scroll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scroll.setBackgroundColor(Color.parseColor("#F3F3F3"));
		layout.addView(scroll);

		LinearLayout sublayout = new LinearLayout(context);
		sublayout.setOrientation(LinearLayout.VERTICAL);
		sublayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scroll.addView(sublayout);

		// Relative layout so the title box can be positioned below the pager by id.
		RelativeLayout webcamlayout = new RelativeLayout(context);
		webcamlayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		sublayout.addView(webcamlayout);
		
		RelativeLayout pagerLayout = new RelativeLayout(context);
		// A fixed id is needed because the title's BELOW rule refers to this view by id.
		pagerLayout.setId(110011);
		RelativeLayout.LayoutParams pagerparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.view_pager_height));
		pagerLayout.setLayoutParams(pagerparams);
		webcamlayout.addView(pagerLayout);

		ViewPager pager = new ViewPager(context);
		pager.setBackgroundColor(Color.BLACK);
		// The pager shows one page per row of the image cursor.
		ViewPagerAdapter adapter = new ViewPagerAdapter(context,image,ViewPagerAdapter.TYPE_STAGE);
		pager.setAdapter(adapter);
		pagerLayout.addView(pager);

		// Page dots are only worth showing when there is more than one image.
		if (image.getCount()>1){
			CirclePageIndicator indicator = new CirclePageIndicator(context);
			indicator.setViewPager(pager);
			RelativeLayout.LayoutParams indicatorparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			indicatorparams.alignWithParent = true;
			indicatorparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			indicatorparams.addRule(RelativeLayout.ALIGN_BOTTOM);
			indicatorparams.bottomMargin = 5;
			indicator.setLayoutParams(indicatorparams);
			pagerLayout.addView(indicator);
		}




		// Places the title box directly under the pager inside webcamlayout.
		RelativeLayout.LayoutParams titoloLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titoloLayoutParams.addRule(RelativeLayout.BELOW, pagerLayout.getId());
		LinearLayout titololayout = new LinearLayout(context);
		titololayout.setLayoutParams(titoloLayoutParams);
		titololayout.setBackgroundResource(R.drawable.back_titolo_dettaglio);
		titololayout.setOrientation(LinearLayout.VERTICAL);
		webcamlayout.addView(titololayout);

		TextView nome = new TextView(context);
		nome.setGravity(Gravity.CENTER_HORIZONTAL);
		nome.setTextColor(Color.WHITE);
		nome.setTextSize(20f);
		
		nome.setText(stage.nome);
		LinearLayout.LayoutParams nomeparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		nomeparam.setMargins(10, 5, 10, 5);
		nome.setLayoutParams(nomeparam);
		titololayout.addView(nome);

		TextView sottotitolo = new TextView(context);
		sottotitolo.setGravity(Gravity.CENTER_HORIZONTAL);
		sottotitolo.setTextSize(16);
		// Shares nomeparam, so the subtitle gets the same 10/5 margins as the name.
		sottotitolo.setLayoutParams(nomeparam);
		sottotitolo.setText(stage.place);
		titololayout.addView(sottotitolo);

		ImageView ombra = new ImageView(context);
		LinearLayout.LayoutParams ombraParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ombraParams.gravity = Gravity.CENTER_HORIZONTAL;
		ombra.setLayoutParams(ombraParams);
		ombra.setImageResource(R.drawable.ombra_titolo);
		ombra.setScaleType(ScaleType.FIT_XY);
		sublayout.addView(ombra);

		//sfondo con logo
		RelativeLayout bottomDataLayout = new RelativeLayout(context);
		bottomDataLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		
		sublayout.addView(bottomDataLayout);
		
		ImageView belen = new ImageView(context);
		belen.setImageResource(R.drawable.logo_sfondo);
		belen.setScaleType(ScaleType.CENTER_INSIDE);
					
		// Logo pinned to the top right corner with a 10 px margin.
		RelativeLayout.LayoutParams belenparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		belenparam.alignWithParent = true;
		belenparam.addRule(RelativeLayout.ALIGN_TOP);
		belenparam.addRule(RelativeLayout.ALIGN_RIGHT);
		
		belenparam.setMargins(10, 10, 10, 10);
		belen.setLayoutParams(belenparam);
		bottomDataLayout.addView(belen);
		
		
		LinearLayout innerlayout = new LinearLayout(context);
		innerlayout.setOrientation(LinearLayout.VERTICAL);
		innerlayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		bottomDataLayout.addView(innerlayout);

		// The description box is added only when the stage has a description.
		if (stage!=null&&stage.descrizione!=null)
			innerlayout.addView(this.addBoxShortDescription(stage.descrizione));		

		// Single-element lists, because addBoxGeoInfo loops over a list of coordinates.
		Vector<String> lat = new Vector<String>();
		Vector<String> lon = new Vector<String>();

		String indirizzo = "";
		String name = "";
		
		// Address and name are copied together only when place and name are both present;
		// otherwise both stay empty and the map link carries "()" after the coordinates.
		if (stage!=null&&stage.place!=null&&stage.nome!=null) {
			indirizzo = stage.place;
			name = stage.nome;
		}

		// The geo box needs both coordinates as non-empty strings, since they are later parsed
		// with Double.parseDouble.
		if (stage.latitude!=null&&stage.longitude!=null&&!stage.latitude.equals("")&&!stage.longitude.equals("")) {
			lat.add(stage.latitude);
			lon.add(stage.longitude);
			innerlayout.addView(this.addBoxGeoInfo(lat,lon,indirizzo,name));
		}

		// The contact box is always added; each field inside it is skipped when null or empty.
		innerlayout.addView(this.addBoxInfo(item.info_companyname, item.info_firstname, item.info_lastname, item.info_number,
				item.info_zipcode, item.info_village, item.info_place,
				item.info_street, item.contact_phonenumber1,
				item.contact_phonenumber2, item.contact_fax,
				item.contact_mailinfo, item.contact_mailbooking,
				item.contact_msn, item.contact_skype, item.urls));

		//POIs
		if (stage.pois!=null&&!stage.pois.equalsIgnoreCase("")) {
			innerlayout.addView(this.addPois(stage.pois,stage.latitude,stage.longitude));
		}

		return layout;
	}

	/**
	 * Returns an empty relative layout when desc is null or empty, so the caller can add the
	 * result without its own check.
	 */
	public View addBoxShortDescription(String desc) {
		LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonparams.setMargins(10, 10, 10, 10);
		RelativeLayout buttonlayout = new RelativeLayout(context);
		buttonlayout.setLayoutParams(buttonparams);
		buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descrparams.setMargins(5, 0, 5, 0);

		if (desc != null&&!desc.equals("")) {
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.LEFT);
			descr.setTextColor(Color.BLACK);
			descr.setId(9);
			// Bold localized heading, a blank line, then the description itself, which is also
			// parsed as HTML.
			descr.setText(Html.fromHtml("<b>" + getText(R.string.descrizione) + "</b>"+ "<br /><br />" + desc));
			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);
		}

		return buttonlayout;

	}


	/**
	 * Builds a white bordered box with a map placeholder, heading and address, and hooks the map's
	 * creation to the stack's animations; empty coordinate lists yield a plain empty View.
	 */
	public View addBoxGeoInfo(Vector<String> lat, Vector<String> lon,
			String indirizzo, String name) {
		// The stack is needed by the listener below, both to register it and to unregister it on
		// teardown.
		TrentinoFragmentActivity tfa = (TrentinoFragmentActivity)getActivity();
		stack = tfa.stack;

		View view;
		if (lat.size() == 0 || lon.size() == 0)
			view = new View(context);
		else 
		{
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutparams.setMargins(10, 10, 10, 10);
			layout.setLayoutParams(layoutparams);
			layout.setBackgroundResource(R.drawable.rounder_white_border);

			RelativeLayout sublayout = new RelativeLayout(context);
			sublayout.setLayoutParams(layoutparams);
			layout.addView(sublayout);

			TextView posizione = new TextView(context);
			posizione.setText(Html.fromHtml("<b>" + context.getText(R.string.posizione) + "</b>"));
			posizione.setTextColor(Color.BLACK);
			posizione.setPadding(0, 0, 0, 10);



			// The display is fetched but the result is not used.
			getActivity().getWindowManager().getDefaultDisplay();
			// Sizes are given in dp and converted: at density 2.0 the 300 dp frame is 600 px tall
			// and each white strip 100 px.
			final float density = getResources().getDisplayMetrics().density;
			int height = (int)(300*density);

			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);

			final RelativeLayout frame = new RelativeLayout(this.getActivity());
			
			
			frame.setLayoutParams(params);
			// Random id in the range 0 to 999.
			frame.setId((int)(Math.random()*1000));
			frame.setBackgroundColor(Color.WHITE);

			sublayout.addView(frame);

			//top blank frame
			View topBlank = new View(this.getActivity());
			topBlank.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(50*density)));
			topBlank.setBackgroundColor(Color.WHITE);
			sublayout.addView(topBlank);

			//bottom blank frame
			RelativeLayout.LayoutParams bottomFrameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(50*density));
			// Covers the bottom 50 dp of the frame; the address text is aligned to the same edge
			// and draws over it.
			bottomFrameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			View bottomBlank = new View(this.getActivity());
			bottomBlank.setLayoutParams(bottomFrameParams);
			bottomBlank.setBackgroundColor(Color.WHITE);
			sublayout.addView(bottomBlank);

			// The map exists only between the end of one stack transition and the start of the
			// next, so it is never present while a fragment animation runs.
			AnimationListener listener = new AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {
					Log.i("Animation", "Start");
					// Teardown runs only if a map was built; it forwards pause and destroy to the
					// MapView, removes it, detaches this listener from the stack and rearms
					// firstStrike.
					if (!firstStrike&&map!=null) {
						map.onPause();
						map.onDestroy();
						frame.removeView(map);
						map = null;
						stack.setAnimationListener(null);
						firstStrike = true;
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					Log.i("Animation", "End");
					// Build runs only once per cycle: firstStrike true with no map.
					if (firstStrike&&map==null) {
						// Maps must be initialized before BitmapDescriptorFactory is used for the
						// marker icons below.
						MapsInitializer.initialize(getActivity());
						map = new MapView(getActivity(),new GoogleMapOptions());
						map.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						// A MapView needs its lifecycle calls forwarded by hand; here they are
						// driven by the animation callbacks instead of the fragment's own
						// lifecycle.
						map.onCreate(null);
						map.onResume();
						// Gestures are off so the small map stays still inside the scroll view;
						// taps still reach the click listeners.
						map.getMap().getUiSettings().setAllGesturesEnabled(false);
						map.getMap().getUiSettings().setZoomControlsEnabled(false);

						String latlongforGmaps = "";
						// Each point is added to bounds, gets a numbered pin and appends a query
						// part, e.g. lat "46.07", lon "11.12", name "Lago" gives
						// "&q=46.07,11.12(Lago)".
						for (int i=0;i<lat.size();i++)
						{
							LatLng point = new LatLng(Double.parseDouble(lat.get(i)), Double.parseDouble(lon.get(i)));
							bounds.include(point);
							MarkerOptions marker = new MarkerOptions();
							marker.position(point);
							marker.icon(BitmapDescriptorFactory.fromBitmap(
								getNumberedMarker(numberOfStage+1, R.drawable.pin_fare_group)));
							map.getMap().addMarker(marker);
							latlongforGmaps += "&q="+lat.get(i)+","+lon.get(i)+"("+name+")";
						}
						// Fitting the camera is deferred to the first camera change, by which time
						// the map has a size, which newLatLngBounds with only a padding needs.
						map.getMap().setOnCameraChangeListener(new OnCameraChangeListener() {

							public void onCameraChange(CameraPosition arg0) {
								if (map!=null&&bounds!=null) {
									map.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), (int)(100*density)));

									// With a single marker the bounds collapse to a point and the
									// fit would zoom in as far as possible, so the zoom is capped
									// at 15.
									if (map.getMap().getCameraPosition().zoom>15.0f)
										map.getMap().moveCamera(CameraUpdateFactory.zoomTo(15.0f));
									// Removing the listener makes the fit run once; later camera
									// moves would otherwise fire it again.
									map.getMap().setOnCameraChangeListener(null);
								}
							}
						});

						final String finallatlongforGmaps = latlongforGmaps;
						map.getMap().setOnMarkerClickListener(new OnMarkerClickListener()	{
							public boolean onMarkerClick(Marker marker) {
								// Example uri: "geo:46.07,11.12?z=16&q=46.07,11.12(Lago)";
								// returning true consumes the click so the map's default marker
								// behaviour does not run.
								String uri = "geo:"+lat.get(0)+","+lon.get(0)+"?z=16"+finallatlongforGmaps;
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
										Uri.parse(uri));
								startActivity(intent);
								return true;
							}
						});

						// A tap anywhere on the map opens the same external geo intent as a marker
						// tap.
						map.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {

							public void onMapClick(LatLng arg0) {
								String uri = "geo:"+lat.get(0)+","+lon.get(0)+"?z=16"+finallatlongforGmaps;
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
										Uri.parse(uri));
								startActivity(intent);

							}

						});

						frame.addView(map);
						firstStrike = false;
					}
				}	
			};

			// Until a stack transition ends, the frame stays white with no map.
			stack.setAnimationListener(listener);



			sublayout.addView(posizione);
			// The address is pinned to the bottom of the box, after a leading newline that moves
			// it down a line.
			if (indirizzo != null&&!indirizzo.equals("")) {
				RelativeLayout.LayoutParams indirparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				indirparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				TextView indir = new TextView(context);
				indir.setLayoutParams(indirparam);
				indir.setTextColor(Color.BLACK);
				indir.setText("\n" + indirizzo);
				sublayout.addView(indir);
			}	
		
			view = layout;
		}

		return view;
	}

	/**
	 * Builds the contact box: a heading, then a row for each non-empty field; first and last name
	 * appear only when both are set, and the house number only follows a street.
	 */
	private View addBoxInfo(String info_companyname, String info_firstname,
			String info_lastname, String info_number, String info_zipcode,
			String info_village, String info_place, String info_street,
			String contact_phonenumber1, String contact_phonenumber2,
			String contact_fax, String contact_mailinfo,
			String contact_mailbooking, String contact_msn,
			String contact_skype, String urls) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(10, 10, 10, 10);
		layout.setLayoutParams(layoutparams);

		TextView posizione = new TextView(context);
		posizione.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		posizione.setTextColor(Color.BLACK);
		posizione.setText(Html.fromHtml("<b>" + getText(R.string.informazioni)
				+ "</b>" + "<br />"));
		layout.addView(posizione);

		if (info_companyname != null&&!info_companyname.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(Html.fromHtml("<b>" + info_companyname + "</b>"));
			layout.addView(info);
		}

		if (info_firstname != null&&!info_firstname .equals("")&&info_lastname != null&&!info_lastname .equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(info_firstname + " " + info_lastname);
			layout.addView(info);

		}

		if (info_street != null&&!info_street .equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			if (info_number != null&&!info_number.equals(""))
				info.setText(info_street + " " + info_number);
			else
				info.setText(info_street);

			layout.addView(info);
		}

		// Joins whatever parts exist, e.g. zip "38100", village "Trento", place "TN" gives "38100
		// Trento (TN)"; with none of them no row is added.
		String indirizzo = "";
		if (info_zipcode != null&&!info_zipcode.equals("")) {
			indirizzo = info_zipcode + " ";
		}
		if (info_village != null&&!info_village.equals("")) {
			indirizzo += info_village + " ";
		}
		
		if (info_place != null&&!info_place.equals("")) {
			indirizzo += "(" + info_place + ")";
		}
		
		if (!indirizzo.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(indirizzo);

			layout.addView(info);
		}

		// 30 px gap between the address lines and the contact rows.
		View empy = new View(context);
		empy.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 30));
		layout.addView(empy);

		// Each contact row repeats one pattern: a relative layout with the icon on the left and
		// the text to its right; ids 10 and 11 repeat across rows but each pair sits in its own
		// layout, so the RIGHT_OF rule resolves within the row.
		if (contact_phonenumber1 != null&&!contact_phonenumber1.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);
			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);

			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			// The anchor only gives link styling; no movement method is set, so the tap is handled
			// by the click listener that opens the call dialog.
			descr.setText(Html.fromHtml("<a href=\"#\">" + contact_phonenumber1
							+ "</a>"));
			descr.setLayoutParams(descrparams);

			descr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showCalling(contact_phonenumber1);
				}
			});

			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.phone);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			// The rule is added after setLayoutParams but to the same params object, so it still
			// applies when the row is laid out.
			descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

			layout.addView(buttonlayout);
		}

		// Same row as the first number, with its own call dialog.
		if (contact_phonenumber2 != null&&!contact_phonenumber2.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);
			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);

			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(Html.fromHtml("<a href=\"#\">" + contact_phonenumber2
							+ "</a>"));
			descr.setLayoutParams(descrparams);

			descr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showCalling(contact_phonenumber2);
				}
			});

			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.phone);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

			layout.addView(buttonlayout);
		}

		// The fax row is plain text and not clickable.
		if (contact_fax != null&&!contact_fax.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);
			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);

			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(contact_fax);
			descr.setLayoutParams(descrparams);

			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.fax);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

			layout.addView(buttonlayout);
		}

		// LinkMovementMethod makes the mailto anchors tappable; when a booking address exists it
		// becomes a second link on its own line.
		if (contact_mailinfo != null&&!contact_mailinfo.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);
			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);

			TextView descr = new TextView(context);
			descr.setGravity(Gravity.LEFT);
			descr.setTextColor(Color.BLACK);
			descr.setMovementMethod(LinkMovementMethod.getInstance());
			descr.setId(11);

			if (contact_mailbooking != null&&!contact_mailbooking.equals("")) {
				descr.setText(Html.fromHtml("<a href=\"mailto:" + contact_mailinfo
								+ "\">" + contact_mailinfo + "</a><br />"
								+ "<a href=\"mailto:" + contact_mailbooking
								+ "\">" + contact_mailbooking + "</a>"));
			} else {
				descr.setText(Html.fromHtml("<a href=\"mailto:" + contact_mailinfo
								+ "\">" + contact_mailinfo + "</a>"));
			}

			descr.setLayoutParams(descrparams);

			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			// The icon aligns to the top rather than the centre, since the text may span two
			// lines.
			arrowparams.addRule(RelativeLayout.ALIGN_TOP);
			arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.mail);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

			layout.addView(buttonlayout);
		}

		// Plain, non-clickable text row with its own icon.
		if (contact_msn != null&&!contact_msn.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);
			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);

			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(contact_msn);
			descr.setLayoutParams(descrparams);

			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.msn);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

			layout.addView(buttonlayout);
		}

		// Plain, non-clickable text row, like the previous one.
		if (contact_skype != null&&!contact_skype.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);
			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);

			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(contact_skype);
			descr.setLayoutParams(descrparams);

			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.skype);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

			layout.addView(buttonlayout);
		}

		// Each comma in urls is replaced with the tag text "<br\>" and the result is parsed as
		// HTML, with LinkMovementMethod so any anchors in it can be tapped.
		if (urls != null&&!urls.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);
			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);

			TextView descr = new TextView(context);
			descr.setGravity(Gravity.LEFT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);

			String s = urls.replace(",", "<br\\>");

			descr.setMovementMethod(LinkMovementMethod.getInstance());
			descr.setText(Html.fromHtml(s));
			descr.setLayoutParams(descrparams);

			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			arrowparams.addRule(RelativeLayout.ALIGN_TOP);
			arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.homepage);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

			layout.addView(buttonlayout);
		}

		return layout;
	}
	
	/**
	 * Shows a confirmation dialog with the number and two buttons: one places the call, the other
	 * just closes the dialog.
	 */
	private void showCalling(final String tel) 
	{	
		final Dialog dialog = new Dialog(getActivity());
    	dialog.setTitle(R.string.chiamare);
    	
    	LinearLayout layout = new LinearLayout(context);
    	layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		
		ImageView topColorBar = new ImageView(context);
		topColorBar.setImageResource(R.drawable.color_bar);
		topColorBar.setScaleType(ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams topbarparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		topColorBar.setLayoutParams(topbarparams);
		layout.addView(topColorBar);
		// When the switch reads "NO" the bar is made invisible rather than removed, so it still
		// takes up its space.
		if(getText(R.string.show_color_bar).equals("NO"))
		{
			topColorBar.setVisibility(View.INVISIBLE);
		}
    	
    	TextView text = new TextView(context);
    	LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textparams.setMargins(30, 30, 30, 30);
		textparams.gravity = Gravity.CENTER;
		text.setGravity(Gravity.CENTER);
    	text.setText("\n" + tel + "\n");
    	text.setTextColor(Color.BLACK);
    	layout.addView(text);

        LinearLayout buttonlayout = new LinearLayout(context);
        buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonsparam.gravity = Gravity.CENTER_HORIZONTAL;
        buttonlayout.setLayoutParams(buttonsparam);
        layout.addView(buttonlayout);

        // okparam has weight 1 and is shared with the cancel button, so the two split the row
        // evenly.
        Button ok =  new Button(context);
        LinearLayout.LayoutParams okparam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        okparam.setMargins(20, 20, 20, 20);
        okparam.weight = 1;
        ok.setLayoutParams(okparam);
        ok.setBackgroundResource(R.drawable.bg_button);
        ok.setPadding(10, 10, 10, 10);
        ok.setTextColor(Color.WHITE);
        ok.setText(R.string.telefona);
        ok.setOnClickListener(new Button.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    			// Keeps only digits, then restores the plus for numbers starting with 39, e.g.
    			// "+39 0461 123456" gives "390461123456" and then "+390461123456", while "0461
    			// 123456" stays "0461123456".
    			String phoneNumber = tel.replaceAll("\\D+","");
    			if(phoneNumber.startsWith("39"))
    				phoneNumber = "+"+phoneNumber;
    			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    			// ACTION_CALL places the call directly instead of opening the dialer, which
    			// requires the CALL_PHONE permission.
    			Intent intent = new Intent(android.content.Intent.ACTION_CALL);
    			Uri uri = Uri.fromParts("tel", phoneNumber, null);
    			intent.setData(uri);
    			getActivity().startActivity(intent);
    		}
    	});
        buttonlayout.addView(ok);
        

        Button cancel =  new Button(context);
        cancel.setLayoutParams(okparam);
        cancel.setBackgroundResource(R.drawable.bg_button);
        cancel.setPadding(10, 10, 10, 10);
        cancel.setTextColor(Color.WHITE);
        cancel.setText(R.string.annulla);
        // Cancel only closes the dialog and hides the soft keyboard.
        cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
        });
        buttonlayout.addView(cancel);
		
		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * The fragment never asks for back-key handling.
	 */
	@Override
	public boolean isRequestingBackManagement() {
		return false;
	}

	/**
	 * Returning false leaves the back press unhandled here.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * Writes the four values that onCreateView reads back under the same keys on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putString("guid", guid);
		icicle.putString("area_id", area_id);
		icicle.putString("stageId", stageId);
		icicle.putInt("numberOfStage", numberOfStage);
	}

	/**
	 * Draws the number onto a copy of the pin drawable and returns the bitmap used as the map
	 * marker icon.
	 */
	private Bitmap getNumberedMarker(int num, int markerDrawable)
	{
		String label = "";
		// Both patterns give two characters below 100: 3 becomes " 3" with a leading space and 12
		// becomes "12"; 100 and above get more digits.
		if (num<10)
		{
			DecimalFormat df = new DecimalFormat(" 0"); 
			label = df.format(num);
		}
		else
		{
			DecimalFormat df = new DecimalFormat("00"); 
			label = df.format(num);
		}
		
		int left = 0;
		int top = 0;
		

		// Purgeable, shareable decoding lets the system reclaim the decoded pixels under memory
		// pressure.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		Bitmap myRefBitmap = BitmapFactory.decodeResource(getResources(),
				markerDrawable, opt);
		
		//Bitmap must be mutable
		Bitmap myWrittenBitmap = Bitmap.createBitmap(myRefBitmap.getWidth(), myRefBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		
		// The canvas draws into the mutable copy, which is the bitmap returned.
		Canvas canvas = new Canvas(myWrittenBitmap);

	    // A box centred on the origin with the pin's size, e.g. a 40x60 pin gives (-20,-30,20,30).
	    Rect bounds = new Rect(-myRefBitmap.getWidth()/2, -myRefBitmap.getHeight()/2, 
	    		myRefBitmap.getWidth()/2, myRefBitmap.getHeight()/2);


		int padding_left = getResources().getDimensionPixelOffset(
				R.dimen.pin_group_padding_left);
		int padding_top = getResources().getDimensionPixelOffset(
				R.dimen.pin_group_padding_top);
		int padding_right = getResources().getDimensionPixelOffset(
				R.dimen.pin_group_padding_right);
		int padding_bottom = getResources().getDimensionPixelOffset(
				R.dimen.pin_group_padding_bottom);

		// The padded box sets how much room the number may take; with paddings 4, 6, 4 and 10 on a
		// 40x60 pin it is 32 px wide and 44 px tall.
		Rect padded_bounds = new Rect(bounds.left + padding_left, bounds.top
				+ padding_top, bounds.right - padding_right, bounds.bottom
				- padding_bottom);

		 // Both boxes move up by half the pin's height, e.g. (-20,-30,20,30) becomes
		 // (-20,-60,20,0); width and height are unchanged.
		 bounds.offset(0, -myRefBitmap.getHeight()/2);
		 padded_bounds.offset(0, -myRefBitmap.getHeight()/2);

		 

		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(0xFFFFFFFF);
		Typeface tf = Typeface.create("fonts/new_century_schoolbook",
				Typeface.NORMAL);
		mTextPaint.setTypeface(tf);
		int mViewWidth = padded_bounds.width();
		int mViewHeight = padded_bounds.height();
		// Sets the paint's text size so the label fits the padded box; the returned rectangle is
		// the label's measured bounds at that size.
		Rect text_bounds = adjustTextSize(label, mTextPaint, mViewWidth,
				mViewHeight);
	
		// draw the pin, then the number centered horizontally on it
		canvas.drawBitmap(myRefBitmap, left, top, null); 
		// With centre alignment x is the pin's middle, and the baseline sits at half the text
		// height plus the bottom padding, e.g. 20 px text and padding 10 give y = 20.
		canvas.drawText(label, left+Math.round((myRefBitmap.getWidth()/2)),
				top + Math.round(text_bounds.height() / 2) + padding_bottom,
				mTextPaint);

		return myWrittenBitmap;
	}
	
	/**
	 * Fits the label by measuring it at size 100 and scaling linearly; the chosen size is left set
	 * on mTextPaint, which the caller then draws with.
	 */
	private Rect adjustTextSize(String label, TextPaint mTextPaint,
			int mViewWidth, int mViewHeight) {
		Rect torect;

		// An empty label returns an empty rectangle and leaves the paint untouched.
		if (label.length() == 0) {
			torect = new Rect();
		} else {
			mTextPaint.setTextSize(100);
			mTextPaint.setTextScaleX(1.f);
			Rect bounds = new Rect();
			mTextPaint.getTextBounds(label, 0, label.length(), bounds);
			int h = (bounds.bottom - bounds.top);
			int w = (bounds.right - bounds.left);
			// Example: at size 100 the label measures 110x70; a 32x44 box gives 44/70*100 = 62.9
			// for height and 32/110*100 = 29.1 for width, and the smaller, 29.1, is used.
			float size4Height = (mViewHeight / (float) h) * 100f;
			float size4Width = (mViewWidth / (float) w) * 100f;
			float size = Math.min(size4Height, size4Width);

			mTextPaint.setTextSize(size);
			torect = new Rect();
			// Re-measures at the final size so the caller gets the real height for vertical
			// placement.
			mTextPaint.getTextBounds(label, 0, label.length(), torect);

		}
		return torect;

	}
	
	/**
	 * Builds the nearby list of items and hotels named by the POI string; any exception yields a
	 * plain empty View instead.
	 */
	private View addPois(String pois, String lat, String lon) {
        try
        {
        
	        ArrayList<String> guid = new ArrayList<String>();
	        ArrayList<String> areaid = new ArrayList<String>();
	        
	    		// Tokens alternate guid then area id, split on commas or semicolons, e.g.
	    		// "g1,a1;g2,a2" gives guids g1, g2 and area ids a1, a2; an odd token count leaves
	    		// one more guid than area id.
	    		StringTokenizer pipeTokenizer = new StringTokenizer(pois,",;");
	        
	        int j = 0;
	        while( pipeTokenizer.hasMoreTokens() )
	        {
	        	    	if (j==0)
	        		guid.add(pipeTokenizer.nextToken());
	        	    else
	        		areaid.add(pipeTokenizer.nextToken());
	        	
	        	    j = (j+1)%2;
	        }
		        
	        String[] poiArray = new String[guid.size()];
	        guid.toArray(poiArray);
	        	
	        DBManager manager = DBManager.getInstance(context);
	
	        // The two cursors stay open after this method returns, because the row click listeners
	        // read from them later.
	        Cursor cursor = manager.getItemByGuidsAndAreaId(guid, areaid);		
	        Cursor cursor2 = manager.getHotelsByGuidsAndAreaId(guid, areaid);
	        
	        LinearLayout layout = new LinearLayout(context);
	        layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	        layout.setOrientation(LinearLayout.VERTICAL);
	        
	        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        rowParams.weight = 1;
	        
	        // The section header is shown only when at least one item or hotel was found.
	        if (cursor.getCount() + cursor2.getCount() != 0)
	        {
	        		LayoutInflater inflater = LayoutInflater.from(context);
	        		View header = inflater.inflate(R.layout.listheader, null);
	        		
	        		AdapterUtils.getAreaID(context,area_id);
	        		( (ImageView) header.findViewById(R.id.list_header_background)).setImageResource(R.drawable.bg_dintorni_da_scoprire);
	        		((ImageView)header.findViewById(R.id.list_header_label)).setImageResource(R.drawable.bar_dintorni_text);
	        		header.findViewById(R.id.list_result_section).setVisibility(View.GONE);
	        		layout.addView(header);
	        		BuggyAndroidFixes.fixBackgroundRepeat(header);
	        }
	        
	        // One downloader serves every row's thumbnail, showing the loading image until each
	        // arrives.
	        ThumbnailDownloader thumbDownloader = new ThumbnailDownloader(context);
			thumbDownloader.setPlaceHolder(R.drawable.loading_image);

	        // Item rows take combined positions 0 to cursor.getCount() - 1.
	        for (int i=0;i<cursor.getCount();i++)
	        {
			View v = ListItemAdapter.getItemView(i, null, null, context, 
					cursor, 0, manager, thumbDownloader,lat,lon);
			v.setLayoutParams(rowParams);            	
	        	
	        	gotoDetail(v,cursor,cursor2,i);
			layout.addView(v);
	        }

			for (int i=0;i<cursor2.getCount();i++){
				// Hotel rows reuse the hotel adapter's row view, drawn against the same shared
				// downloader.
				View v = ListHotelAdapter.getHotelView(i, null, null, context, 
						cursor2, 0, manager, thumbDownloader,true,null);
	        	v.setLayoutParams(rowParams);
	        	
	        	// hotel positions follow the items in the combined list
	        	gotoDetail(v,cursor,cursor2,cursor.getCount()+i);
	        	layout.addView(v);
	        }
	        
	        return layout;
		}
		catch(Exception ex)
		{
			return new View(context);
		}
	}
	
	/**
	 * Attaches a tap handler that maps a combined list position back to the cursor it came from
	 * and opens that entry's detail.
	 */
	private void gotoDetail(View v, final Cursor cursor, final Cursor cursor2, final int position)
	{
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String guid;
				String area_id;
				
				// Positions below the item count read from the item cursor; the rest read from the
				// hotel cursor, e.g. with 3 items position 4 is hotel row 1.
				if (cursor!=null&&position<cursor.getCount()){
					cursor.moveToPosition(position);
					guid = cursor.getString(cursor.getColumnIndex("guid"));
					area_id = cursor.getString(cursor.getColumnIndex("area_id"));
				}else{
					cursor2.moveToPosition(position-cursor.getCount());
					guid = cursor2.getString(cursor2.getColumnIndex("guid"));
					area_id = cursor2.getString(cursor2.getColumnIndex("area_id"));
				}

				// The new detail fragment is pushed onto the activity's stack with the row's guid
				// and area id.
				TrentinoDetailFragment tdf =new TrentinoDetailFragment(guid,area_id,true);
				TrentinoFragmentActivity tfa = (TrentinoFragmentActivity)getActivity();
				tfa.pushStack(tdf);
			}
		});
	}
}
