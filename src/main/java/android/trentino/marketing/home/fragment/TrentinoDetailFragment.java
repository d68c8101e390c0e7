/*
 * Builds, entirely in code, a scrolling detail screen for one hotel or one other listing, such as
 * a place, activity, restaurant or event, loaded from the local database through DBManager. The
 * area id is matched against section ids kept in shared preferences to pick which record to load
 * and which boxes to show. onCreateView stacks a header and then a fixed sequence of addBox*
 * builders, each returning a view or an empty placeholder. The geo box builds its map only when
 * the activity's FragmentStack reports an animation end. Taps push further fragments onto the host
 * activity's stack and log analytics events, while the note and MyTrentino controls write back
 * through DBManager.
 */
package android.trentino.marketing.home.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.trentino.marketing.activity.TrentinoAroundMeActivity;
import android.trentino.marketing.activity.TrentinoCercaActivity;
import android.trentino.marketing.activity.TrentinoDetailActivity;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoMyTrentinoActivity;
import android.trentino.marketing.adapter.ViewPagerAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.objects.Hotel;
import android.trentino.marketing.objects.Item;
import android.trentino.marketing.objects.Room;
import android.trentino.marketing.objects.Stage;
import android.trentino.marketing.sharing.TrentinoSharingItem;
import android.trentino.marketing.sharing.TrentinoSharingItemFactory;
import android.trentino.marketing.sharing.TrentinoSocialSharingActivity;
import android.trentino.marketing.utils.FragmentStack;
import android.trentino.marketing.utils.SafeParsing;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.trentino.marketing.utils.VerticalScrollView;
import android.trentino.marketing.utils.pages.CirclePageIndicator;
import android.trentino.marketing.view.JellyBeanSpanFixTextView;
import android.trentino.marketing.view.LinearLayoutPreIme;
import android.trentino.marketing.view.SimpleOKDialog;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Detail screen fragment. Implementing TrentinoBackableFragment lets the host ask through
 * isRequestingBackManagement whether the back key should close the note dialog before doing
 * anything else.
 */
public class TrentinoDetailFragment extends Fragment implements
		TrentinoBackableFragment {

	/**
	 * Set from getActivity() at the start of onCreateView. Every box builder, getAreaID and
	 * isOnline read it, so none of them may run before onCreateView has started.
	 */
	private Context context;
	/**
	 * Primary key of the hotel or item shown. It is also the key for note, MyTrentino, stage and
	 * facility lookups, and the itemID sent with analytics events.
	 */
	private String guid;
	/**
	 * Section id string as stored in shared preferences. It is never cached as a code: getAreaID
	 * resolves it again on each use, including inside click handlers.
	 */
	private String area_id;
	/**
	 * Loaded only when the area does not resolve to doveStare. It stays null for hotels and when
	 * the database read throws.
	 */
	private Item item;
	/**
	 * Loaded only when the area resolves to doveStare, otherwise null. Most hotel boxes read its
	 * fields directly.
	 */
	private Hotel hotel;
	/**
	 * Root scroll container of the detail body. It is assigned once in onCreateView and holds
	 * sublayout.
	 */
	private VerticalScrollView scroll;
	/**
	 * MapView of the geo box. The animation listener in addBoxGeoInfo creates it lazily and
	 * destroys it at the next animation start, so it is null whenever no map is attached.
	 */
	private MapView map;
	/**
	 * MyTrentino toggle built last by addBoxSharing. Its view id doubles as the membership flag, 0
	 * or 1, which createInsertNote and createAddMyTrentino read to decide whether to offer adding
	 * the record.
	 */
	private ImageView myrtrentinoButton;

	/**
	 * Codes returned by getAreaID.
	 */
	private final int doveStare = 1;
	/**
	 * getAreaID returns 0, which is none of these codes, for a null or unmatched area. Every box
	 * guarded by an area check is then skipped.
	 */
	private final int trovaUnEvento = 2;
	private final int doveMangiare = 3;
	private final int cosaVedere = 4;
	private final int cosaFare = 5;

	/**
	 * Text saved by the last non-empty note edit. The note button prefers it over the nota
	 * captured when the box was built, so reopening shows the latest save.
	 */
	private String notetext = "";
	/**
	 * Non-null from the moment a note dialog is shown until a non-empty note is saved.
	 * isRequestingBackManagement checks it together with isShowing.
	 */
	private Dialog noteDialog = null;

	/**
	 * FragmentStack of the host activity, fetched in addBoxGeoInfo. Its animation listener is what
	 * triggers map creation and teardown.
	 */
	private FragmentStack stack;
	/**
	 * When false, the hotel's own starting-price badge is hidden; it has no effect on a price from
	 * a remote search. It is saved and restored with the instance state.
	 */
	private boolean showPrice = true;
	/**
	 * True only after the guid-and-area constructor. It makes addBoxGeoInfo build the map at once
	 * rather than waiting for a stack animation to end.
	 */
	private boolean showMap = false;
	/**
	 * Room guid to search price. When non-null, addBoxRooms switches to booking cells, lists only
	 * priced rooms, and is placed above the description instead of below the timetable.
	 */
	private HashMap<String, Float> roomPrices;
	/**
	 * Room guid to meal code from a search. getTrattamentoText turns the code into a display name
	 * through DBManager.
	 */
	private HashMap<String, String> meals;
	/**
	 * Map marker id to the zero-based number used both for the marker label and for the stage
	 * lookup on click. It is filled as markers are added.
	 */
	private HashMap<String, Integer> markers = new HashMap<String, Integer>();
	/**
	 * Guest counts from a search. -1 means not given, and the period-and-persons box appears only
	 * when both counts and both dates are set.
	 */
	private int adults = -1;
	private int children = -1;
	private Date checkIn = null;
	private Date checkOut = null;
	/**
	 * Ages from the search, passed unchanged to each TrentinoRoomDetailFragment.
	 */
	private String[] childrenAge = null;
	/**
	 * Total stay price from a remote search. When non-null it replaces the hotel's own starting
	 * price in the header badge, which is drawn only if its integer part is above 0.
	 */
	private Float hotelPriceFromRemoteSearch = null;
	/**
	 * Only reported, as a string, in the Show Room analytics parameters.
	 */
	private boolean isFromSearchAndBook = false;

	/**
	 * Constructor the framework uses when it re-creates the fragment. guid, area_id and showPrice
	 * then come from savedInstanceState in onCreateView.
	 */
	public TrentinoDetailFragment() {
		super();
	}

	/**
	 * Leaves area_id null, so getAreaID returns 0 and only the boxes without an area check are
	 * built.
	 */
	public TrentinoDetailFragment(String guid) {
		this.guid = guid;
	}

	/**
	 * The only constructor that sets showMap, so the map in the geo box is built as soon as the
	 * view is created.
	 */
	public TrentinoDetailFragment(String guid, String areaID) {
		this.guid = guid;
		this.area_id = areaID;
		showMap = true;
	}

	/**
	 * Lets the caller hide the hotel's starting-price badge; showMap stays false.
	 */
	public TrentinoDetailFragment(String guid, String areaID, boolean showPrice) {
		this.guid = guid;
		this.area_id = areaID;
		this.showPrice = showPrice;
	}

	/**
	 * Used after a hotel search. The price maps, guest counts, dates and ages turn on the period
	 * box and the booking-mode room list, and they are forwarded to room detail screens.
	 */
	public TrentinoDetailFragment(String guid, String areaID, boolean showPrice,
			HashMap<String, Float> roomPrices, HashMap<String, String> meals,
			int adults, int children, Date checkIn, Date checkOut,
			String[] childrenage, Float hotelPriceFromRemoteSearch,
			boolean isFromSearchAndBook) {
		this.guid = guid;
		this.area_id = areaID;
		this.showPrice = showPrice;
		this.roomPrices = roomPrices;
		this.meals = meals;
		this.adults = adults;
		this.children = children;
		this.checkIn = checkIn;
		this.checkOut = checkOut;
		this.childrenAge = childrenage;
		this.hotelPriceFromRemoteSearch = hotelPriceFromRemoteSearch;
		this.isFromSearchAndBook = isFromSearchAndBook;
	}

	/**
	 * Full-string match against the platform e-mail pattern. The check-availability button is
	 * created only when this passes.
	 */
	private boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Full-string match against the platform phone pattern. The call-for-info button is created
	 * only when this passes.
	 */
	private boolean checkTelephone(String telephone) {
		return Patterns.PHONE.matcher(telephone).matches();
	}

	/**
	 * Restores the three saved keys, loads the record and then its image cursor, and builds the
	 * view tree: an action-bar spacer, an optional colour bar, and a scroll view. The scroll view
	 * holds the header (image pager, price badge, title, season, stars, event date, webcam) and
	 * then the boxes in a fixed order. The returned FrameLayout has a transparent frame over the
	 * content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must come first: getAreaID and every builder below read context.
		context = getActivity();
		// Keeps the soft keyboard closed when the screen opens. createInsertNote opens it only for
		// the note editor.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Keys match onSaveInstanceState. Search data such as roomPrices, meals, guests and dates
		// is not saved, so it is restored only if the retained instance survives.
		if (savedInstanceState != null) {
			guid = savedInstanceState.getString("guid");
			area_id = savedInstanceState.getString("area_id");
			showPrice = savedInstanceState.getBoolean("showPrice");
		}

		Cursor image = null;
		DBManager database = null;
		// Any exception is printed and leaves hotel and item as they were, null on a fresh
		// fragment.
		try {
			database = DBManager.getInstance(context);
			int thisDetailViewType = getAreaID(area_id);
			if (thisDetailViewType == doveStare) {
				hotel = database.getHotel(guid);
			} else {
				item = database.getItem(guid, area_id);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Area code is recomputed here. The image cursor loaded next is handed to ViewPagerAdapter
		// and to addBoxShortDescription, and this method does not close it.
		int thisDetailViewType = getAreaID(area_id);
		database = null;
		try {
			database = DBManager.getInstance(context);
			if (thisDetailViewType == doveStare) {
				image = database.getImagesForHotel(guid);
			} else {
				image = database.getImagesForItem(guid, area_id);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// Spacer one action-bar height tall, so the content starts below the height reserved for
		// the action bar.
		View empy = new View(context);
		int actionBarHeight = (int) getResources().getDimension(
				R.dimen.actionbar_height);
		empy.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				actionBarHeight));
		layout.addView(empy);

		// Color bar
		if (getText(R.string.show_color_bar).equals("YES")) {
			ImageView topColorBar = new ImageView(context);
			topColorBar.setImageResource(R.drawable.color_bar);
			topColorBar.setScaleType(ScaleType.CENTER_CROP);
			LayoutParams topbarparams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			topColorBar.setLayoutParams(topbarparams);
			layout.addView(topColorBar);
		}

		// Fixed light grey background; sublayout below holds the whole body.
		scroll = new VerticalScrollView(context);
		scroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		scroll.setBackgroundColor(Color.parseColor("#F3F3F3"));
		layout.addView(scroll);

		LinearLayout sublayout = new LinearLayout(context);
		sublayout.setOrientation(LinearLayout.VERTICAL);
		sublayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		scroll.addView(sublayout);

		// Header
		RelativeLayout webcamlayout = new RelativeLayout(context);
		webcamlayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		sublayout.addView(webcamlayout);

		RelativeLayout pagerLayout = new RelativeLayout(context);
		// Fixed id so titoloLayoutParams can place the title BELOW it and webcamparam can
		// ALIGN_BOTTOM to it.
		pagerLayout.setId(110011);
		int pagerHeight = (int) getResources().getDimension(
				R.dimen.view_pager_height);
		RelativeLayout.LayoutParams pagerparams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, pagerHeight);
		pagerLayout.setLayoutParams(pagerparams);
		webcamlayout.addView(pagerLayout);

		ViewPager pager = new ViewPager(context);
		pager.setBackgroundColor(Color.BLACK);
		// hotel images or item images
		ViewPagerAdapter adapter = new ViewPagerAdapter(context, image,
				thisDetailViewType == doveStare ? ViewPagerAdapter.TYPE_HOTEL
						: ViewPagerAdapter.TYPE_ITEM);
		pager.setAdapter(adapter);
		pagerLayout.addView(pager);

		// Page dots only with two or more images, at the bottom of the pager.
		if (image.getCount() > 1) {
			CirclePageIndicator indicator = new CirclePageIndicator(context);
			indicator.setViewPager(pager);
			RelativeLayout.LayoutParams indicatorparams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			indicatorparams.alignWithParent = true;
			indicatorparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			indicatorparams.addRule(RelativeLayout.ALIGN_BOTTOM);
			indicatorparams.bottomMargin = 5;
			indicator.setLayoutParams(indicatorparams);
			pagerLayout.addView(indicator);
		}

		// A remote search price wins over the hotel's own one. intValue truncates, so 412.8 shows
		// as 412€, while 0.6 truncates to 0 and no badge is drawn.
		if (hotelPriceFromRemoteSearch != null) {
			int pr = hotelPriceFromRemoteSearch.intValue();
			if (pr > 0) {
				LinearLayout prezzolayout = new LinearLayout(context);
				RelativeLayout.LayoutParams prezzoparams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				prezzoparams.alignWithParent = true;
				prezzoparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				prezzoparams.addRule(RelativeLayout.ALIGN_TOP);
				prezzoparams.topMargin = 15;
				prezzolayout.setLayoutParams(prezzoparams);
				prezzolayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				prezzolayout.setBackgroundResource(R.drawable.a_partire_da);
				prezzolayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams prezzoparam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				prezzoparam.setMargins(15, 0, 15, 0);

				TextView prezzoLabel = new TextView(context);
				prezzoLabel.setLayoutParams(prezzoparam);
				prezzoLabel.setGravity(Gravity.RIGHT);
				prezzoLabel.setTextColor(Color.BLACK);
				prezzoLabel.setText(Html.fromHtml("<b>"
						+ getString(R.string.totale_soggiorno) + "</b>"));
				prezzoLabel.setTextSize(12);
				prezzolayout.addView(prezzoLabel);

				TextView aPartireDa = new TextView(context);
				aPartireDa.setLayoutParams(prezzoparam);
				aPartireDa.setGravity(Gravity.RIGHT);
				aPartireDa.setTextColor(Color.BLACK);
				aPartireDa.setText(Html.fromHtml("<b>" + pr + "€" + "</b>"));
				aPartireDa.setTextSize(20);
				prezzolayout.addView(aPartireDa);

				pagerLayout.addView(prezzolayout);
			}
		} else if (thisDetailViewType == doveStare) {
			if (hotel.a_partire_da_prezzo != null
					&& !hotel.a_partire_da_prezzo.equals("") && showPrice) {
				LinearLayout prezzolayout = new LinearLayout(context);
				RelativeLayout.LayoutParams prezzoparams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				prezzoparams.alignWithParent = true;
				prezzoparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				prezzoparams.addRule(RelativeLayout.ALIGN_TOP);
				prezzoparams.topMargin = 15;
				prezzolayout.setLayoutParams(prezzoparams);
				prezzolayout.setBackgroundResource(R.drawable.a_partire_da);

				prezzolayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams partiredaparam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				partiredaparam.setMargins(15, 5, 15, 5);
				partiredaparam.gravity = Gravity.CENTER_HORIZONTAL;

				TextView aPartireDa = new TextView(context);
				aPartireDa.setLayoutParams(partiredaparam);
				aPartireDa.setGravity(Gravity.RIGHT);
				aPartireDa.setTextColor(Color.BLACK);
				aPartireDa.setText(Html.fromHtml(getText(R.string.da) + " "
						+ "<b>" + getEuro(hotel.a_partire_da_prezzo) + "€"
						+ "</b>"));

				prezzolayout.addView(aPartireDa);

				if (hotel.a_partire_da_persona != null
						&& !hotel.a_partire_da_persona.equals("")) {
					TextView personaNotte = new TextView(context);
					personaNotte.setLayoutParams(partiredaparam);
					personaNotte.setTextColor(Color.BLACK);
					personaNotte.setGravity(Gravity.RIGHT);
					personaNotte.setText(Html.fromHtml("<b>"
							+ hotel.a_partire_da_persona + " /" + "<br />"
							+ hotel.a_partire_da_tempo + "</b>"));

					prezzolayout.addView(personaNotte);
				}

				pagerLayout.addView(prezzolayout);
			}
		}

		// Title block placed below the pager through the pager layout's id.
		RelativeLayout.LayoutParams titoloLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titoloLayoutParams.addRule(RelativeLayout.BELOW, pagerLayout.getId());
		LinearLayout titololayout = new LinearLayout(context);
		titololayout.setLayoutParams(titoloLayoutParams);
		titololayout.setBackgroundResource(R.drawable.back_titolo_dettaglio);
		titololayout.setOrientation(LinearLayout.VERTICAL);
		webcamlayout.addView(titololayout);

		// Titolo
		TextView nome = new TextView(context);
		nome.setGravity(Gravity.CENTER_HORIZONTAL);
		nome.setTextColor(Color.WHITE);
		nome.setTextSize(20);

		// The heading uses the hotel or item name. The same string is later passed to the
		// description fragment.
		String nomestr = "";
		if (thisDetailViewType == doveStare) {
			nomestr = hotel.name;
		} else {
			nomestr = item.name;
		}

		nome.setText(nomestr);
		LinearLayout.LayoutParams nomeparam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		nomeparam.setMargins(10, 5, 10, 5);
		nome.setLayoutParams(nomeparam);
		titololayout.addView(nome);

		TextView sottotitolo = new TextView(context);
		sottotitolo.setGravity(Gravity.CENTER_HORIZONTAL);
		sottotitolo.setTextSize(16);
		sottotitolo.setLayoutParams(nomeparam);
		String subtitlestr = "";

		// Hotels show their town. Items join info_place and location_place when both are set and
		// differ ignoring case, so "Trento" and "Povo" give "Trento - Povo"; otherwise info_place
		// wins, checked last, and location_place is the fallback.
		if (thisDetailViewType == doveStare) {
			subtitlestr = hotel.address_town;
		} else {
			String loc1 = item.info_place;
			String loc2 = item.location_place;

			String loc = "";
			if (loc1 != null && loc2 != null && !loc1.equals("")
					&& !loc2.equals("") && !loc1.equalsIgnoreCase(loc2)) {
				loc = loc1 + " - " + loc2;
			} else {
				if (loc2 != null && !loc2.equals("")) {
					loc = loc2;
				}
				if (loc1 != null && !loc1.equals("")) {
					loc = loc1;
				}
			}

			subtitlestr = loc;
		}
		sottotitolo.setText(subtitlestr);
		titololayout.addView(sottotitolo);

		// Season row only for items with a non-empty stages field. The subtitle is also shrunk to
		// 14 here.
		if (item != null && item.stages != null && !item.stages.equals("")) {

			LinearLayout seasonLayout = new LinearLayout(context);
			LayoutParams seasonParam = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			seasonParam.setMargins(getDip(5), getDip(5), getDip(5), getDip(5));
			seasonLayout.setGravity(Gravity.CENTER);
			seasonLayout.setLayoutParams(seasonParam);
			seasonLayout.setOrientation(LinearLayout.HORIZONTAL);

			int dip = getDip(21);
			LayoutParams imageParam = new LayoutParams(
					LayoutParams.WRAP_CONTENT, dip);

			ImageView summer = new ImageView(context);
			summer.setImageResource(R.drawable.estate_dettaglio);
			summer.setScaleType(ScaleType.CENTER_INSIDE);
			summer.setLayoutParams(imageParam);

			ImageView sep = new ImageView(context);
			sep.setImageResource(R.drawable.inverno_estate_separator);
			sep.setScaleType(ScaleType.CENTER_INSIDE);
			sep.setLayoutParams(imageParam);

			ImageView winter = new ImageView(context);
			winter.setImageResource(R.drawable.inverno_dettaglio);
			winter.setScaleType(ScaleType.CENTER_INSIDE);
			winter.setLayoutParams(imageParam);

			TextView seasonDesc = new TextView(context);
			LayoutParams descParam = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			seasonDesc.setLayoutParams(descParam);
			seasonDesc.setGravity(Gravity.CENTER);
			seasonDesc.setEllipsize(TextUtils.TruncateAt.END);
			seasonDesc.setLines(1);
			seasonDesc.setSingleLine();
			seasonDesc.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
			sottotitolo.setTextSize(14);

			// Empty season shows summer, separator and winter; "E" shows summer and "I" shows
			// winter. Any other code adds no icons and leaves seasonDesc without text, though both
			// views are still added.
			if (item.season == null || item.season.equals("")) {
				seasonLayout.addView(summer);
				seasonLayout.addView(sep);
				seasonLayout.addView(winter);
				seasonDesc.setText(R.string.season_entrambe);
			} else if (item.season.equals("E")) {
				seasonLayout.addView(summer);
				seasonDesc.setText(R.string.season_estate);
			} else if (item.season.equals("I")) {
				seasonLayout.addView(winter);
				seasonDesc.setText(R.string.season_inverno);
			}

			titololayout.addView(seasonLayout);
			titololayout.addView(seasonDesc);
		}

		if (thisDetailViewType == doveStare) {
			if (hotel.stars_value != null && !hotel.stars_value.equals("")) {
				try {
					LinearLayout starlayout = new LinearLayout(context);
					LinearLayout.LayoutParams starparam = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					starparam.gravity = Gravity.CENTER_HORIZONTAL;
					starlayout.setLayoutParams(starparam);
					// Integer.valueOf("4") adds four star images. A non-numeric value throws, the
					// exception is swallowed, and no star row is added.
					int stars = Integer.valueOf(hotel.stars_value);
					for (int i = 0; i < stars; i++) {
						ImageView star = new ImageView(context);
						star.setImageResource(R.drawable.star_detail);
						star.setPadding(3, 0, 3, 0);
						starlayout.addView(star);
					}
					titololayout.addView(starlayout);
				} catch (Exception e) {
				}
			}
		}

		// Event dates for trovaUnEvento. Start "1/5" and end "3/5" give "1/5 - 3/5"; an end equal
		// to the start ignoring case is dropped; only an end gives the end alone.
		String eventdate = "";
		if (thisDetailViewType == trovaUnEvento) {
			if (item.event_startd_txt != null
					&& !item.event_startd_txt.equals("")) {
				eventdate = item.event_startd_txt;
			}

			if (item.event_endd_txt != null && !item.event_endd_txt.equals("")
					&& !eventdate.equalsIgnoreCase(item.event_endd_txt)) {
				if (eventdate.equals(""))
					eventdate = item.event_endd_txt;
				else
					eventdate = eventdate + " - " + item.event_endd_txt;
			}

			if (!eventdate.equals("")) {
				TextView event = new TextView(context);
				LinearLayout.LayoutParams eventparam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				event.setLayoutParams(eventparam);
				event.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				event.setTextSize(13);
				event.setText(eventdate);
				titololayout.addView(event);
			}
		}

		// Webcam ids come from the item or the hotel. The hotel value is checked last, so it wins
		// if both are set.
		String cam = "";
		if (item != null && item.cam != null && !item.cam.equals("")) {
			cam = item.cam;
		}
		if (hotel != null && hotel.cam != null && !hotel.cam.equals("")) {
			cam = hotel.cam;
		}
		if (!cam.equals("")) {
			// Webcam

			RelativeLayout.LayoutParams webcamparam = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			webcamparam.addRule(RelativeLayout.ALIGN_BOTTOM, pagerLayout.getId());
			webcamparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			webcamparam.setMargins(0, 0, 0, (int) getResources().getDimension(
					R.dimen.webcams_bottom_margin));

			ImageView webcam = new ImageView(context);
			webcam.setLayoutParams(webcamparam);
			webcam.setImageResource(R.drawable.webcam);
			webcam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cam holds comma-separated webcam ids. One id is resolved to a URL through
					// getWebcamURL and opens TrentinoWebcamImageFragment. Several open a
					// TrentinoListFragment titled "<webcam> - <name>" with the stored galleryMedia
					// value. Any failure is printed and nothing is pushed.
					try {
						ArrayList<String> cam = new ArrayList<String>();
						StringTokenizer pipeTokenizer;
						String father = "";
						if (item != null) {
							pipeTokenizer = new StringTokenizer(item.cam, ",");
							father = item.name;
						} else {
							pipeTokenizer = new StringTokenizer(hotel.cam, ",");
							father = hotel.name;
						}
						father = getText(R.string.webcam).toString() + " - "
								+ father;
						// StringTokenizer skips empty tokens, so "12,,15" yields two ids and an
						// all-comma string yields none, in which case nothing opens.
						while (pipeTokenizer.hasMoreTokens()) {
							cam.add(pipeTokenizer.nextToken());
						}
						if (cam.size() > 0) {
							if (cam.size() == 1) {
								DBManager mg = DBManager.getInstance(context);
								String url = mg.getWebcamURL(cam.get(0));
								TrentinoWebcamImageFragment twif = new TrentinoWebcamImageFragment(
										url);
								TrentinoFragmentActivity tfa = (TrentinoFragmentActivity) getActivity();
								tfa.pushStack(twif);
							} else {
								String[] cams = new String[cam.size()];
								for (int i = 0; i < cam.size(); i++) {
									cams[i] = cam.get(i);
								}
								SharedPreferences settings = context
										.getSharedPreferences(
												DBManager.SHARED_APP,
												Context.MODE_PRIVATE);
								String galleryMedia = settings.getString(
										"galleryMedia", "");
								TrentinoListFragment tlf = new TrentinoListFragment(
										context, cams, galleryMedia, true, "", father);
								TrentinoFragmentActivity tfa = (TrentinoFragmentActivity) getActivity();
								tfa.pushStack(tlf);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			webcamlayout.addView(webcam);

		}

		// Shadow strip under the header, stretched to full width.
		ImageView ombra = new ImageView(context);
		LinearLayout.LayoutParams ombraParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ombraParams.gravity = Gravity.CENTER_HORIZONTAL;
		ombra.setLayoutParams(ombraParams);
		ombra.setImageResource(R.drawable.ombra_titolo);
		ombra.setScaleType(ScaleType.FIT_XY);
		sublayout.addView(ombra);

		// Inizio
		RelativeLayout bottomDataLayout = new RelativeLayout(context);
		bottomDataLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		sublayout.addView(bottomDataLayout);

		ImageView belen = new ImageView(context);
		belen.setImageResource(R.drawable.logo_sfondo);
		belen.setScaleType(ScaleType.CENTER_INSIDE);

		RelativeLayout.LayoutParams belenparam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		belenparam.alignWithParent = true;
		belenparam.addRule(RelativeLayout.ALIGN_TOP);
		belenparam.addRule(RelativeLayout.ALIGN_RIGHT);
		belenparam.setMargins(10, 10, 10, 10);
		belen.setLayoutParams(belenparam);
		bottomDataLayout.addView(belen);

		LinearLayout innerlayout = new LinearLayout(context);
		innerlayout.setOrientation(LinearLayout.VERTICAL);
		innerlayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		bottomDataLayout.addView(innerlayout);

		// Restaurants get a single call button using the first non-empty of the two contact
		// numbers; the number is not pattern-checked here.
		if (thisDetailViewType == doveMangiare) {
			if (item.contact_phonenumber1 != null
					&& !item.contact_phonenumber1.equals("")) {
				innerlayout
						.addView(addBoxCallForInfoButton(item.contact_phonenumber1));
			} else if (item.contact_phonenumber2 != null
					&& !item.contact_phonenumber2.equals("")) {
				innerlayout
						.addView(addBoxCallForInfoButton(item.contact_phonenumber2));
			}
		}

		// Hotels get call and availability buttons, each only when its phone or e-mail passes the
		// pattern check.
		if (thisDetailViewType == doveStare) {
			innerlayout.addView(addBoxCallForInfoAndCheckAvailabilityButtons(
					hotel.address_phone, hotel.address_email, hotel.name,
					hotel.address_town));
		}

		// Period box only when a search supplied both counts and both dates.
		if (thisDetailViewType == doveStare && adults != -1 && children != -1
				&& checkIn != null && checkOut != null) {
			innerlayout.addView(addPeriodoEpersone(adults, children, checkIn,
					checkOut));
		}

		// In booking mode the rooms come first, right after the period box; the plain room list is
		// added further down instead.
		if (thisDetailViewType == doveStare && roomPrices != null) {
			innerlayout.addView(addBoxRooms(hotel.guid));
		}

		// Hotels pass only description_text, so they never get the arrow that opens the full
		// description. Items pass both texts, the title, the subtitle and the event date for the
		// full description screen.
		if (thisDetailViewType == cosaVedere
				|| thisDetailViewType == cosaFare
				|| thisDetailViewType == doveMangiare
				|| thisDetailViewType == trovaUnEvento
				|| thisDetailViewType == doveStare) {
			if (thisDetailViewType == doveStare) {
				innerlayout.addView(addBoxShortDescription(
						hotel.description_text, null, null, null,
						thisDetailViewType, image, null));
			} else {
				innerlayout.addView(addBoxShortDescription(item.descrshort,
						item.descrbig, nomestr, subtitlestr, thisDetailViewType,
						image, eventdate));
			}
		}

		// Restaurants list the signs that recommend them.
		if (thisDetailViewType == doveMangiare) {
			innerlayout.addView(addBoxSegnalatoDa(item.segnalatoda));
		}

		// Position box. Hotels give one point. Items with stages take their points from the stage
		// table; other items take them from the item positions. Rows with an empty latitude or
		// longitude are dropped; order keeps the stage position of each point that stays.
		if (thisDetailViewType == cosaVedere || thisDetailViewType == cosaFare
				|| thisDetailViewType == doveMangiare
				|| thisDetailViewType == trovaUnEvento
				|| thisDetailViewType == doveStare) {

			// lat and lon are parallel lists. order is filled only for stage points and keeps, for
			// each kept point, its row position in the stage cursor.
			Vector<String> lat = new Vector<String>();
			Vector<String> lon = new Vector<String>();
			Vector<Integer> order = new Vector<Integer>();
			String indirizzo = "";

			String name = "";
			// A hotel gives at most one point, and only when both coordinates are non-empty; name
			// stays empty otherwise, and the geo box then returns a placeholder.
			if (thisDetailViewType == doveStare) {
				if (hotel.latitude != null && hotel.longitude != null
						&& !hotel.latitude.equals("")
						&& !hotel.longitude.equals("")) {
					lat.add(hotel.latitude);
					lon.add(hotel.longitude);
					name = hotel.name;
				}
			} else {
				name = item.name;
				if (item.stages != null && item.stages.length() > 0) {
					Cursor poscursor = database.getLatLonOfStages(item.guid);
					for (int i = 0; i < poscursor.getCount(); i++) {
						poscursor.moveToPosition(i);
						String latitude = poscursor.getString(poscursor
								.getColumnIndex("lat"));
						String longitude = poscursor.getString(poscursor
								.getColumnIndex("lon"));

						if (latitude != null && longitude != null
								&& !latitude.equals("")
								&& !longitude.equals("")) {
							lat.add(latitude);
							lon.add(longitude);
							order.add(i);
						}
					}
					poscursor.close();
				} else {
					Cursor poscursor = database.getLatLonOfItems(item.guid,
							area_id);
					for (int i = 0; i < poscursor.getCount(); i++) {
						poscursor.moveToPosition(i);
						String latitude = poscursor.getString(poscursor
								.getColumnIndex("lat"));
						String longitude = poscursor.getString(poscursor
								.getColumnIndex("lon"));

						if (latitude != null && longitude != null
								&& !latitude.equals("")
								&& !longitude.equals("")) {
							lat.add(latitude);
							lon.add(longitude);
						}
					}
					poscursor.close();
				}

				// Address lines for items. Street "Via Roma", number "5", zip "38100", village
				// "Povo" and place "Trento" give "Via Roma, 5\n38100, Povo Trento". The number is
				// kept only with a street, and the first of zip or village starts a new line.
				if (item.location_street != null
						&& !item.location_street.equals("")) {
					indirizzo = item.location_street;
				}

				if (!indirizzo.equals("") && item.location_number != null
						&& !item.location_number.equals(""))
					indirizzo = indirizzo + ", " + item.location_number;

				boolean newline = false;
				if (item.location_zipcode != null
						&& !item.location_zipcode.equals("")) {
					newline = true;
					indirizzo = indirizzo + "\n" + item.location_zipcode;
				}

				if (item.location_village != null
						&& !item.location_village.equals("")) {
					if (newline) {
						indirizzo = indirizzo + ", " + item.location_village;
					} else {
						newline = true;
						indirizzo = indirizzo + "\n" + item.location_village;
					}
				}

				if (item.location_place != null
						&& !item.location_place.equals("")) {
					if (newline) {
						indirizzo = indirizzo + " " + item.location_place;
					} else {
						indirizzo = indirizzo + "\n" + item.location_place;
					}
				}
			}
			// Marks the itinerary case, which turns on numbered group pins and stage navigation
			// from the markers.
			boolean stages = false;
			if (item != null && item.stages != null && item.stages.length() > 0) {
				stages = true;
			}
			innerlayout.addView(addBoxGeoInfo(lat, lon, order, thisDetailViewType,
					indirizzo, name, showMap, stages));
		}

		// Stage list for items that have stages. The repeated null test changes nothing.
		if (item != null && item.stages != null && item.stages.length() > 0
				&& item.stages != null && !item.stages.equalsIgnoreCase("")) {
			innerlayout.addView(addBoxStages(item.guid));
		}

		// Contact box for non-hotel areas.
		if (thisDetailViewType == cosaVedere || thisDetailViewType == cosaFare
				|| thisDetailViewType == doveMangiare
				|| thisDetailViewType == trovaUnEvento) {
			innerlayout.addView(addBoxInfo(item.info_companyname,
					item.info_firstname, item.info_lastname, item.info_number,
					item.info_zipcode, item.info_village, item.info_place,
					item.info_street, item.contact_phonenumber1,
					item.contact_phonenumber2, item.contact_fax,
					item.contact_mailinfo, item.contact_mailbooking,
					item.contact_msn, item.contact_skype, item.urls));
		}

		// Empty strings rather than nulls are passed, because addBoxOrarioPrezzo calls equals on
		// both without a null check.
		if (thisDetailViewType == cosaVedere || thisDetailViewType == cosaFare
				|| thisDetailViewType == doveMangiare
				|| thisDetailViewType == trovaUnEvento) {
			String timetable = "";
			String prices = "";
			if (item.timetable != null && !item.timetable.equals("")) {
				timetable = item.timetable;
			}
			if (item.prices != null && !item.prices.equals("")) {
				prices = item.prices;
			}
			innerlayout.addView(addBoxOrarioPrezzo(timetable, prices));
		}

		// Plain room list for hotels outside a search, after the timetable position.
		if (thisDetailViewType == doveStare && roomPrices == null) {
			innerlayout.addView(addBoxRooms(hotel.guid));
		}

		if (thisDetailViewType == doveStare) {
			innerlayout.addView(addBoxFaclities(hotel.facilities));
		}

		if (thisDetailViewType == doveStare) {
			innerlayout.addView(addBoxInfoHotel(hotel.name,
					hotel.marketinggroups, hotel.address_firstname,
					hotel.address_lastname, hotel.address_title,
					hotel.address_addressline1, hotel.address_addressline2,
					hotel.address_zipcode, hotel.address_town,
					hotel.address_phone, hotel.address_mobile,
					hotel.address_fax, hotel.address_email, hotel.address_url));
		}

		// Ratings box only when rating_count parses to a positive integer through SafeParsing.
		if (thisDetailViewType == doveStare
				&& SafeParsing.safeParseInt(hotel.rating_count) > 0) {
			innerlayout.addView(addBoxRatings(hotel.rating_count,
					hotel.rating_average));
		}
		if (thisDetailViewType == doveStare) {
			innerlayout.addView(addBoxCreditCards(hotel.cc));
		}

		// For items, the share thumbnail is image_base_url + "items/iphone/" + the stored
		// thumbnail reference. With no reference, a fixed placeholder image address is used.
		// Hotels pass no link, name or thumbnail.
		if (thisDetailViewType == trovaUnEvento || thisDetailViewType == cosaFare
				|| thisDetailViewType == cosaVedere
				|| thisDetailViewType == doveStare
				|| thisDetailViewType == doveMangiare) {
			// Sharing mytrentino
			String img_ref = null;
			String imgurl = "";
			if (thisDetailViewType != doveStare) {
				img_ref = database.getThumbImageForItem(item.guid, item.area_id);
				if (img_ref != null && !img_ref.equals("")) {
					SharedPreferences settings = context
							.getSharedPreferences(DBManager.SHARED_APP,
									Context.MODE_PRIVATE);
					imgurl = settings.getString("image_base_url", "");
					imgurl += "items/iphone/" + img_ref;
				} else
					imgurl = "http://images.example/get_image/placeholder/iphone/fiorellini_144x144.jpg";
			}

			if (thisDetailViewType != doveStare) {
				innerlayout.addView(addBoxSharing(item.guid, item.area_id,
						item.name, item.link, imgurl, item.mytrentino, false,
						item.nota));
			} else
				innerlayout.addView(addBoxSharing(hotel.guid, hotel.area_id,
						null, null, null, hotel.mytrentino, true, hotel.nota));
		}

		// Root returned to the framework. The transparent frame is added after the content, so it
		// lies on top of it.
		FrameLayout superContainer = new FrameLayout(context);
		superContainer.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		superContainer.addView(layout);

		addTransparentFrame(superContainer);

		return superContainer;
	}

	/**
	 * The retained instance keeps the fields, including search data, across activity re-creation
	 * such as rotation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Reads the five section ids from shared preferences and compares case-insensitively in a
	 * fixed order: trovaUnEvento, doveStare, doveMangiare, cosaVedere, cosaFare. The first match
	 * wins, and null or no match gives 0.
	 */
	private int getAreaID(String sec) {
		int ret = 0;
		if (sec != null) {
			SharedPreferences settings = context.getSharedPreferences(
					DBManager.SHARED_APP, Context.MODE_PRIVATE);
			String cosaFare = settings.getString("cosaFare", "");
			String cosaVedere = settings.getString("cosaVedere", "");
			String doveMangiare = settings.getString("doveMangiare", "");
			String doveStare = settings.getString("doveStare", "");
			String trovaUnEvento = settings.getString("trovaUnEvento", "");

			if (sec.equalsIgnoreCase(trovaUnEvento)) {
				ret = this.trovaUnEvento;
			} else if (sec.equalsIgnoreCase(doveStare)) {
				ret = this.doveStare;
			} else if (sec.equalsIgnoreCase(doveMangiare)) {
				ret = this.doveMangiare;
			} else if (sec.equalsIgnoreCase(cosaVedere)) {
				ret = this.cosaVedere;
			} else if (sec.equalsIgnoreCase(cosaFare)) {
				ret = this.cosaFare;
			}
		}
		return ret;
	}

	/**
	 * Full-width image button. A tap logs a callInfo action, then opens the confirmation dialog of
	 * showCalling.
	 */
	private View addBoxCallForInfoButton(final String itemPhone) {
		LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		buttonparams.setMargins(10, 5, 10, 5);
		buttonparams.gravity = Gravity.CENTER_HORIZONTAL;

		ImageButton callButton = new ImageButton(context);
		callButton.setLayoutParams(buttonparams);
		callButton.setImageResource(R.drawable.chiama);
		callButton.setBackgroundColor(Color.TRANSPARENT);
		callButton.setScaleType(ScaleType.CENTER_INSIDE);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logPhoneCallFlurry(true);
				showCalling(itemPhone);
			}
		});

		return callButton;
	}

	/**
	 * Returns a horizontal row holding zero, one or two buttons. Both share weight 1, so two
	 * buttons split the width evenly.
	 */
	private View addBoxCallForInfoAndCheckAvailabilityButtons(
			final String telephone, final String email, final String nome,
			final String location) {
		// Chiama per info
		LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonparams.setMargins(10, 5, 5, 10);
		buttonparams.weight = 1.0f;
		buttonparams.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout buttonlayout = new LinearLayout(context);
		buttonlayout.setOrientation(LinearLayout.HORIZONTAL);

		if (telephone != null && !telephone.equals("")
				&& checkTelephone(telephone)) {
			ImageButton callButton = new ImageButton(context);
			callButton.setLayoutParams(buttonparams);
			callButton.setImageResource(R.drawable.call_for_info);
			callButton.setBackgroundColor(Color.TRANSPARENT);
			callButton.setScaleType(ScaleType.CENTER_INSIDE);
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logPhoneCallFlurry(true);
					showCalling(telephone);
				}
			});

			buttonlayout.addView(callButton);
		}

		// Disponibilita
		if (email != null && !email.equals("") && checkEmail(email)) {
			ImageButton emailButton = new ImageButton(context);
			emailButton.setLayoutParams(buttonparams);
			emailButton.setImageResource(R.drawable.check_availability);
			emailButton.setBackgroundColor(Color.TRANSPARENT);
			emailButton.setScaleType(ScaleType.CENTER_INSIDE);
			emailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// ACTION_SEND with EXTRA_EMAIL as an array. The subject is the request string,
					// the hotel name and the town in brackets, e.g. "... Hotel Alpino (Trento)";
					// the body is built from three strings. A checkAvail action is logged after
					// the chooser is started.
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { email });
					emailIntent
							.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									getText(R.string.richiesta_disponibilita)
											+ " " + nome + " (" + location
											+ ")");
					String msg = getText(R.string.inviato_con) + " "
							+ getText(R.string.app_name) + " "
							+ getText(R.string.da_android);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							msg);

					startActivity(emailIntent);

					Map<String, String> params = new HashMap<String, String>();
					params.put("action", "checkAvail");
					TrentinoAndroidFlurry.logEventWithParameter(
							getActivity(), "Perform ToSleep Action", params);
				}
			});
			buttonlayout.addView(emailButton);
		}

		return buttonlayout;
	}

	/**
	 * Description box: shows the short text if present, otherwise the long one. The arrow and the
	 * tap to TrentinoDescriptionFragment appear only when both texts exist. With neither text it
	 * returns an empty RelativeLayout with margins.
	 */
	public View addBoxShortDescription(final String descrshort,
			final String descrbig, final String nome, final String subnome,
			final int type, final Cursor img, final String eventdate) {
		LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonparams.setMargins(10, 10, 10, 10);

		RelativeLayout buttonlayout = new RelativeLayout(context);
		buttonlayout.setLayoutParams(buttonparams);
		buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descrparams.setMargins(5, 0, 5, 0);
		String desc = "";
		if (descrshort != null && !descrshort.equals("")) {
			desc = descrshort;
		} else if (descrbig != null && !descrbig.equals("")) {
			desc = descrbig;
		}

		if (!desc.equals("")) {
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.LEFT);
			descr.setTextColor(Color.BLACK);
			descr.setId(9);
			descr.setText(Html.fromHtml("<b>" + getText(R.string.descrizione)
					+ "</b><br /><br />" + desc));
			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);

			if (descrshort != null && !descrshort.equals("") && descrbig != null
					&& !descrbig.equals("")) {
				RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arrowparams.alignWithParent = true;
				arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
				arrowparams.addRule(RelativeLayout.ALIGN_RIGHT);
				ImageView arrow = new ImageView(context);
				arrow.setImageResource(R.drawable.arrow_list);
				arrow.setLayoutParams(arrowparams);
				arrow.setId(10);
				buttonlayout.addView(arrow);

				// The rule is added to the same params object already set on descr, so it still
				// applies at layout and keeps the text clear of the arrow.
				descrparams.addRule(RelativeLayout.LEFT_OF, arrow.getId());

				buttonlayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The full-description screen gets the long text, title, subtitle, area
						// code, guid, area id and event date. A viewDesc action follows under the
						// event name for the area.
						TrentinoDescriptionFragment tdf = new TrentinoDescriptionFragment(
								nome, subnome, descrbig, type, guid, area_id,
								eventdate);
						TrentinoFragmentActivity tfa = (TrentinoFragmentActivity) getActivity();
						tfa.pushStack(tdf);

						int thisDetailViewType = getAreaID(area_id);
						Map<String, String> params = new HashMap<String, String>();
						params.put("action", "viewDesc");
						String event = null;
						if (thisDetailViewType == cosaVedere) {
							event = "Perform ToSee Action";
						} else if (thisDetailViewType == cosaFare) {
							event = "Perform ToDo Action";
						} else if (thisDetailViewType == doveMangiare) {
							event = "Perform ToEat Action";
						} else if (thisDetailViewType == trovaUnEvento) {
							event = "Perform Event Action";
						} else if (thisDetailViewType == doveStare) {
							event = "Perform ToSleep Action";
						}
						if (event != null) {
							TrentinoAndroidFlurry.logEventWithParameter(
									getActivity(), event, params);
						}
					}
				});
			}

		}

		return buttonlayout;
	}

	/**
	 * Recommendation box. It returns an empty View when DBManager cannot be obtained, the input is
	 * empty, or the lookup table is null. It returns the margined but empty layout when no key
	 * maps to an image name.
	 */
	public View addBoxSegnalatoDa(String segnalatoda) {
		DBManager manager = null;
		try {
			manager = DBManager.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
			return new View(context);
		}

		if (segnalatoda == null || segnalatoda.equals("")) {
			return new View(context);
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(10, 10, 10, 10);
		layout.setLayoutParams(layoutparams);

		ArrayList<String> segnalato = new ArrayList<String>();
		HashMap<String, String[]> lookup = manager.getRaccImage();

		if (lookup == null)
			return new View(context);

		// Keys are comma-separated. Each lookup value is an array whose first element is the image
		// name, and keys with no entry or an empty first element are dropped.
		StringTokenizer pipeTokenizer = new StringTokenizer(segnalatoda, ",");
		while (pipeTokenizer.hasMoreTokens()) {

			String key = pipeTokenizer.nextToken();
			if (key != null && !key.equals("")) {
				if (lookup.get(key) != null && lookup.get(key)[0] != null
						&& !lookup.get(key)[0].equals("")) {
					segnalato.add(lookup.get(key)[0]);
				}
			}
		}

		if (segnalato.size() <= 0)
			return layout;

		TextView segnalatotitle = new TextView(context);
		segnalatotitle.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		segnalatotitle.setTextColor(Color.BLACK);
		segnalatotitle.setText(Html.fromHtml("<b>" + getText(R.string.segnalato)
				+ "</b>" + "<br />"));
		layout.addView(segnalatotitle);

		LinearLayout sublayout = new LinearLayout(context);
		sublayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		layout.addView(sublayout);

		// Online, each image is loaded from image_base_url + "app/iphone/" + name into an
		// equal-weight slot. Offline, a single not-available text is shown instead of any names.
		if (isOnline()) {
			sublayout.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < segnalato.size(); i++) {
				ImageView img = new ImageView(context);
				LinearLayout.LayoutParams imgparam = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imgparam.setMargins(3, 3, 3, 3);
				imgparam.weight = 1f;
				imgparam.gravity = Gravity.CENTER_VERTICAL;
				img.setLayoutParams(imgparam);
				ThumbnailDownloader thumbdownloader = new ThumbnailDownloader(
						context);

				SharedPreferences settings = context.getSharedPreferences(
						DBManager.SHARED_APP, Context.MODE_PRIVATE);
				String url = settings.getString("image_base_url", "") + "app/iphone/" + segnalato.get(i);
				thumbdownloader.download(url, img);
				sublayout.addView(img);
			}
		} else {
			sublayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams txtparam = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtparam.setMargins(3, 3, 3, 3);
			txtparam.weight = 1f;
			txtparam.gravity = Gravity.CENTER_VERTICAL;

			TextView txt;

			txt = new TextView(context);
			txt.setLayoutParams(txtparam);
			txt.setTextColor(Color.BLACK);
			txt.setText(R.string.info_non_disponibile);
			sublayout.addView(txt);
		}

		return layout;
	}

	/**
	 * Geo box: returns an empty View when there are no coordinates. Otherwise it inflates a frame
	 * holding the map placeholder and address, registers an animation listener on the activity
	 * stack, and builds the map in that listener. With showMap the map is built immediately.
	 */
	public View addBoxGeoInfo(final Vector<String> lat, final Vector<String> lon,
			final Vector<Integer> order, int type, final String indirizzo, final String name,
			boolean showMap, final boolean stages) {
		// The host must be a TrentinoFragmentActivity. The stack is stored even when the method
		// returns early, but the listener is registered only further down.
		TrentinoFragmentActivity tfa = (TrentinoFragmentActivity) getActivity();
		stack = tfa.stack;

		if (lat.size() == 0 || lon.size() == 0)
			return new View(context);

		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(10, 10, 10, 10);

		FrameLayout layout = (FrameLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.layout_box_geo_info,
				null, false);
		layout.setLayoutParams(layoutparams);

		// I placeholder della mappa e dell'indirizzo
		final FrameLayout frame = (FrameLayout) layout
				.findViewById(R.id.geoinfo_map_placeholder);
		TextView indir = (TextView) layout.findViewById(R.id.geoinfo_indirizzo);

		// Animation
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Log.i("Animation", "Start");
				if (firstStrike == false && map != null) {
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
				if (firstStrike == true && map == null) {

					try {
						// MapsInitializer runs before the MapView is made. onCreate and onResume
						// are forwarded by hand because a MapView does not receive lifecycle calls
						// by itself. Gestures and zoom controls are off, so the map acts as a
						// static preview.
						MapsInitializer.initialize(getActivity());
						map = new MapView(getActivity(),
								new GoogleMapOptions());
						map.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
						map.onCreate(null);
						map.onResume();

						map.getMap().getUiSettings().setAllGesturesEnabled(
								false);
						map.getMap().getUiSettings()
								.setZoomControlsEnabled(false);

						// Collects "&q=lat,lon(name)" for every point, using the original
						// coordinate strings rather than the spread-out ones. Opening an external
						// map later uses this string.
						String latlongforGmaps = "";
						// Nearby points are pulled apart so that markers 50 m or less apart do not
						// overlap.
						final Vector<LatLng> latlong = esplodeOverPoint(50,
								lat, lon);
						for (int i = 0; i < latlong.size(); i++) {
							int number = stages ? order.elementAt(i) : i;
							bounds.include(latlong.elementAt(i));
							MarkerOptions marker = new MarkerOptions();
							marker.position(latlong.elementAt(i));
							latlongforGmaps += "&q=" + lat.get(i) + ","
									+ lon.get(i) + "(" + name + ")";
							int markerIcon = getTypeForAreaID(TrentinoDetailFragment.this.area_id);
							if (stages) {
								markerIcon = R.drawable.pin_fare_group;
							}
							// Only the group pin gets a numbered bitmap; the number is the
							// stage's (else the marker's) position plus one. Other areas use the plain pin
							// drawable. When stages is true, the group pin is forced whatever the
							// area.
							if (markerIcon == R.drawable.pin_fare_group) {
								marker.icon(BitmapDescriptorFactory
										.fromBitmap(getNumberedMarker(number + 1,
												markerIcon)));
							} else
								marker.icon(BitmapDescriptorFactory
										.fromResource(markerIcon));
							String markerId = map.getMap().addMarker(marker)
									.getId();
							// Records the stage's position so stage marker clicks can find the
							// stage.
							markers.put(markerId, number);
						}

						// The first camera change fits all markers and then removes this listener,
						// so the fit happens once per built map.
						map.getMap()
								.setOnCameraChangeListener(
										new GoogleMap.OnCameraChangeListener() {

											@Override
											public void onCameraChange(
													CameraPosition arg0) {
												try {
													if (map != null
															&& bounds != null) {
														float density = getResources()
																.getDisplayMetrics().density;
														// Padding in pixels: at density 1.5, 50 * 1.5 = 75.
														int padding = (int) (50 * density);
														Log.i("Padding", ""
																+ padding);
														map.getMap()
																.moveCamera(
																		CameraUpdateFactory
																				.newLatLngBounds(
																						bounds.build(),
																						padding));

														// After fitting, zoom is capped at 15, so a single
														// point or a tight cluster is not shown closer than
														// street level.
														if (map.getMap()
																.getCameraPosition().zoom > 15) {
															map.getMap()
																	.moveCamera(
																			CameraUpdateFactory
																					.zoomTo(15f));
														}
														map.getMap()
																.setOnCameraChangeListener(
																		null);
													}
												} catch (Exception e) {
													e.printStackTrace();
													// If the fit throws, for example because the map has
													// no size yet, the camera centres on the first
													// spread point at zoom 15 and the listener is
													// removed. A second failure is only printed.
													try {
														map.getMap()
																.moveCamera(
																		CameraUpdateFactory
																				.newLatLng(latlong
																						.elementAt(0)));
														map.getMap()
																.moveCamera(
																		CameraUpdateFactory
																				.zoomTo(15f));
														map.getMap()
																.setOnCameraChangeListener(
																		null);
													} catch (Exception ee) {
														ee.printStackTrace();
													}
												}
											}
										});

						final String finallatlongforGmaps = latlongforGmaps;
						// Without stages, a tap on the map or on any marker opens an external map
						// app. With stages, markers open the stage screens instead and map taps do
						// nothing.
						if (!stages) {
							map.getMap()
									.setOnMapClickListener(
											new GoogleMap.OnMapClickListener() {

												@Override
												public void onMapClick(
														LatLng point) {
													// Example URI:
													// "geo:46.07,11.12?z=16&q=46.07,11.12(Name)",
													// centred on the first point, zoom 16, with one
													// query per point. A viewPos action is then logged
													// for the area.
													String uri = "geo:"
															+ lat.get(0)
															+ ","
															+ lon.get(0)
															+ "?z=16"
															+ finallatlongforGmaps;
													Intent intent = new Intent(
															android.content.Intent.ACTION_VIEW,
															Uri.parse(uri));
													startActivity(intent);

													int thisDetailViewType = getAreaID(TrentinoDetailFragment.this.area_id);
													Map<String, String> params = new HashMap<String, String>();
													params.put("action",
															"viewPos");
													String event = null;
													if (thisDetailViewType == cosaVedere) {
														event = "Perform ToSee Action";
													} else if (thisDetailViewType == cosaFare) {
														event = "Perform ToDo Action";
													} else if (thisDetailViewType == doveMangiare) {
														event = "Perform ToEat Action";
													} else if (thisDetailViewType == trovaUnEvento) {
														event = "Perform Event Action";
													} else if (thisDetailViewType == doveStare) {
														event = "Perform ToSleep Action";
													}
													if (event != null) {
														TrentinoAndroidFlurry
																.logEventWithParameter(
																		getActivity(),
																		event,
																		params);
													}
												}
											});
							map.getMap()
									.setOnMarkerClickListener(
											new GoogleMap.OnMarkerClickListener() {
												@Override
												public boolean onMarkerClick(
														Marker marker) {
													if (markers != null
															&& markers.size() > 0) {
														String uri = "geo:"
																+ lat.get(0)
																+ ","
																+ lon.get(0)
																+ "?z=16"
																+ finallatlongforGmaps;
														Intent intent = new Intent(
																android.content.Intent.ACTION_VIEW,
																Uri.parse(uri));
														startActivity(intent);

														int thisDetailViewType = getAreaID(TrentinoDetailFragment.this.area_id);
														Map<String, String> params = new HashMap<String, String>();
														params.put("action",
																"viewPos");
														String event = null;
														if (thisDetailViewType == cosaVedere) {
															event = "Perform ToSee Action";
														} else if (thisDetailViewType == cosaFare) {
															event = "Perform ToDo Action";
														} else if (thisDetailViewType == doveMangiare) {
															event = "Perform ToEat Action";
														} else if (thisDetailViewType == trovaUnEvento) {
															event = "Perform Event Action";
														} else if (thisDetailViewType == doveStare) {
															event = "Perform ToSleep Action";
														}
														if (event != null) {
															TrentinoAndroidFlurry
																	.logEventWithParameter(
																			getActivity(),
																			event,
																			params);
														}
													}
													// Returning true consumes the marker click, so the
													// map does not run its default marker handling.
													return true;
												}
											});
						} else {
							map.getMap()
									.setOnMarkerClickListener(
											new GoogleMap.OnMarkerClickListener() {
												@Override
												public boolean onMarkerClick(
														Marker marker) {
													// Stage markers open the
													// corresponding stage.
													if (markers != null
															&& markers.size() > 0) {
														// The recorded stage position is used as the zero-based
														// stage order. This matches ordine, which addBoxStages
														// shows plus one.
														int i = markers
																.get(marker
																		.getId());
														try {
															DBManager manager = DBManager
																	.getInstance(context);

															// getStageByOrder takes the order as a string. Any
															// failure, including no matching stage, is printed
															// and nothing is pushed.
															Stage stage = manager
																	.getStageByOrder(
																			guid,
																			String.valueOf(i));

															Map<String, String> params = new HashMap<String, String>();
															params.put("itemID",
																	guid);
															params.put(
																	"stageID",
																	stage.guid);

															TrentinoAndroidFlurry
																	.logEventWithParameter(
																			getActivity(),
																			"Open Stage From Itinerary",
																			params);

															// TrentinoStagesFragment receives the item guid,
															// area id, stage guid and the zero-based order from
															// the marker map.
															TrentinoStagesFragment tsf = new TrentinoStagesFragment(
																	guid,
																	TrentinoDetailFragment.this.area_id,
																	stage.guid,
																	i);
															TrentinoFragmentActivity tfa = (TrentinoFragmentActivity) getActivity();
															tfa.pushStack(tsf);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}

													if (!stages) {
														String uri = "geo:"
																+ lat.get(0)
																+ ","
																+ lon.get(0)
																+ "?z=16"
																+ finallatlongforGmaps;
														Intent intent = new Intent(
																android.content.Intent.ACTION_VIEW,
																Uri.parse(uri));
														startActivity(intent);

														int thisDetailViewType = getAreaID(TrentinoDetailFragment.this.area_id);
														Map<String, String> params = new HashMap<String, String>();
														params.put("action",
																"viewPos");
														String event = null;
														if (thisDetailViewType == cosaVedere) {
															event = "Perform ToSee Action";
														} else if (thisDetailViewType == cosaFare) {
															event = "Perform ToDo Action";
														} else if (thisDetailViewType == doveMangiare) {
															event = "Perform ToEat Action";
														} else if (thisDetailViewType == trovaUnEvento) {
															event = "Perform Event Action";
														} else if (thisDetailViewType == doveStare) {
															event = "Perform ToSleep Action";
														}
														if (event != null) {
															TrentinoAndroidFlurry
																	.logEventWithParameter(
																			getActivity(),
																			event,
																			params);
														}
													}

													return true;
												}
											});
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// The map is attached only if it was built. Clearing firstStrike then lets the
					// next animation start tear it down.
					if (frame != null && map != null)
						frame.addView(map);
					firstStrike = false;
				}
			}
		};
		// Without a stack the map appears only through the showMap path.
		if (stack != null)
			stack.setAnimationListener(listener);

		if (showMap)
			listener.onAnimationEnd(null);

		// The leading newline separates the address from the map above it in the inflated layout.
		if (indirizzo != null && !indirizzo.equals("")) {
			indir.setText("\n" + indirizzo);
		}

		return layout;
	}

	/**
	 * Dates use dd/MM/yyyy in the period line. With 2 adults and 1 child the persons line reads "2
	 * <adulti> - 1 <bambini>", and with 0 children the second part is left out.
	 */
	private View addPeriodoEpersone(int adults, int children, Date checkIn,
			Date checkOut) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(10, 10, 10, 10);
		layout.setLayoutParams(layoutparams);
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

		TextView periodo = new TextView(context);
		periodo.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		periodo.setTextColor(Color.BLACK);
		periodo.setText(Html.fromHtml(getText(R.string.periodo) + ": " + "<b>"
				+ getText(R.string.dal) + " " + formatter.format(checkIn) + " "
				+ getString(R.string.al) + " " + formatter.format(checkOut)
				+ "</b>"));
		layout.addView(periodo);

		TextView persone = new TextView(context);
		persone.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		persone.setTextColor(Color.BLACK);
		String persons = adults + " " + getString(R.string.adulti);
		if (children > 0)
			persons += " - " + children + " " + getString(R.string.bambini);
		persone.setText(Html.fromHtml(getText(R.string.persone) + ": " + "<b>"
				+ persons + "</b>"));
		layout.addView(persone);

		return layout;
	}

	/**
	 * Contact box for non-hotel records: a bold heading, the company, the name when both parts
	 * exist, street with number, and zip/village/place. A 30 px spacer follows, then one icon row
	 * per contact. Phone rows open the call dialog, the mail row lists clickable addresses, and
	 * the URL row shows clickable links.
	 */
	private View addBoxInfo(final String info_companyname,
			final String info_firstname, final String info_lastname,
			final String info_number, final String info_zipcode,
			final String info_village, final String info_place,
			final String info_street, final String contact_phonenumber1,
			final String contact_phonenumber2, final String contact_fax,
			final String contact_mailinfo, final String contact_mailbooking,
			final String contact_msn, final String contact_skype,
			final String urls) {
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

		if (info_companyname != null && !info_companyname.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(Html.fromHtml("<b>" + info_companyname + "</b>"));
			layout.addView(info);
		}

		// The person's name needs both parts; one alone is not shown.
		if (info_firstname != null && !info_firstname.equals("")
				&& info_lastname != null && !info_lastname.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(info_firstname + " " + info_lastname);
			layout.addView(info);
		}

		if (info_street != null && !info_street.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			if (info_number != null && !info_number.equals(""))
				info.setText(info_street + " " + info_number);
			else
				info.setText(info_street);
			layout.addView(info);
		}

		// Zip "38100", village "Povo" and place "Trento" give "38100 Povo (Trento)". Any empty
		// part is skipped.
		String indirizzo = "";
		if (info_zipcode != null && !info_zipcode.equals(""))
			indirizzo = info_zipcode + " ";

		if (info_village != null && !info_village.equals(""))
			indirizzo = indirizzo + info_village + " ";

		if (info_place != null && !info_place.equals(""))
			indirizzo = indirizzo + "(" + info_place + ")";

		if (!indirizzo.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(indirizzo);
			layout.addView(info);
		}

		View empy = new View(context);
		empy.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 30));
		layout.addView(empy);

		// Each contact row is a RelativeLayout with the icon (id 10) on the left and the text (id
		// 11) to its right. The anchor markup only styles the number as a link; the click listener
		// does the work, logging callPhone before showing the call dialog.
		if (contact_phonenumber1 != null && !contact_phonenumber1.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(Html.fromHtml("<a href=\"#\">"
					+ contact_phonenumber1 + "</a>"));
			descr.setLayoutParams(descrparams);
			descr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logPhoneCallFlurry(false);
					showCalling(contact_phonenumber1);
				}
			});
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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

		if (contact_phonenumber2 != null && !contact_phonenumber2.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(Html.fromHtml("<a href=\"#\">"
					+ contact_phonenumber2 + "</a>"));
			descr.setLayoutParams(descrparams);
			descr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logPhoneCallFlurry(false);
					showCalling(contact_phonenumber2);
				}
			});
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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

		if (contact_fax != null && !contact_fax.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(contact_fax);
			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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

		// This row exists only when mailinfo is set, and mailbooking is listed only inside it. A
		// booking address alone is therefore not shown.
		if (contact_mailinfo != null && !contact_mailinfo.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);

			LinearLayout descr = new LinearLayout(context);
			descr.setLayoutParams(descrparams);
			descr.setOrientation(LinearLayout.VERTICAL);
			descr.setId(11);

			List<String> addresses = new ArrayList<String>();
			if (contact_mailinfo != null && !contact_mailinfo.equals("")) {
				addresses.add(contact_mailinfo);
			}
			if (contact_mailbooking != null && !contact_mailbooking.equals("")) {
				addresses.add(contact_mailbooking);
			}

			for (final String address : addresses) {
				TextView tv = new TextView(context);
				tv.setLayoutParams(new ViewGroup.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				tv.setGravity(Gravity.LEFT);
				tv.setTextColor(Color.BLACK);
				// The tag carries the address into the click handler, which logs sendEmail and
				// opens a mail app through sendEmail.
				tv.setTag(address);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String to = (String) v.getTag();
						logSendEmailFlurry();
						sendEmail(to);
					}
				});

				tv.setText(Html.fromHtml("<a href=\"mailto:" + address + "\">"
						+ address + "</a>"));
				descr.addView(tv);
			}

			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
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

		if (contact_msn != null && !contact_msn.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(contact_msn);
			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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

		if (contact_skype != null && !contact_skype.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(contact_skype);
			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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

		// Commas in urls become line breaks. The field is expected to hold HTML anchors, which
		// LinkMovementMethod makes tappable; the click listener only logs browseLink.
		if (urls != null && !urls.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.LEFT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			String s = urls.replace(",", "<br/>");
			descr.setMovementMethod(LinkMovementMethod.getInstance());
			descr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logOpenBrowserFlurry();
				}
			});
			descr.setText(Html.fromHtml(s));

			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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
	 * Callers pass empty strings, never null. Both empty returns a plain View. Otherwise the text
	 * is the bold timetable heading and text followed by the bold price heading and text, rendered
	 * from HTML.
	 */
	private View addBoxOrarioPrezzo(final String timetable, final String prices) {
		JellyBeanSpanFixTextView txt = new JellyBeanSpanFixTextView(context);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(10, 5, 10, 5);
		txt.setLayoutParams(param);
		txt.setTextColor(Color.BLACK);
		String descrtxt = "";
		if (!timetable.equals(""))
			descrtxt = "<b>" + getText(R.string.orario) + "</b><br />"
					+ timetable;
		if (!prices.equals(""))
			descrtxt = descrtxt + "<b>" + getText(R.string.prezzo) + "</b><br />"
			+ prices;
		txt.setText(Html.fromHtml(descrtxt));

		if (descrtxt.equals("")) {
			return new View(context);
		}
		return txt;
	}

	/**
	 * Hotel info box, in the same layout as addBoxInfo: the name, one line per comma-separated
	 * marketing group, title with first and last name (all three required), two address lines and
	 * zip/town. Phone, mobile, fax, e-mail and homepage rows follow.
	 */
	private View addBoxInfoHotel(final String name,
			final String marketinggroups, final String address_firstname,
			final String address_lastname, final String address_title,
			final String address_addressline1, final String address_addressline2,
			final String address_zipcode, final String address_town,
			final String address_phone, final String address_mobile,
			final String address_fax, final String address_email,
			final String address_url) {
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

		if (name != null && !name.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(Html.fromHtml("<b>" + name + "</b>"));
			layout.addView(info);
		}
		// String.split drops trailing empty parts, but an empty middle part such as "A,,B" still
		// adds a blank line.
		if (marketinggroups != null) {
			String[] marketing = marketinggroups.split(",");

			for (int i = 0; i < marketing.length; i++) {
				TextView info = new TextView(context);
				info.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				info.setTextColor(Color.BLACK);
				info.setText(marketing[i]);
				layout.addView(info);
			}
		}
		if (address_title != null && !address_title.equals("")
				&& address_firstname != null && !address_firstname.equals("")
				&& address_lastname != null && !address_lastname.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(address_title + " " + address_firstname + " "
					+ address_lastname);
			layout.addView(info);
		}

		if (address_addressline1 != null && !address_addressline1.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(address_addressline1);
			layout.addView(info);
		}

		if (address_addressline2 != null && !address_addressline2.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(address_addressline2);
			layout.addView(info);
		}

		// Zip "38100" and town "Trento" give "38100 Trento " with a trailing space.
		String indirizzo = "";
		if (address_zipcode != null && !address_zipcode.equals(""))
			indirizzo = address_zipcode + " ";

		if (address_town != null && !address_town.equals(""))
			indirizzo = indirizzo + address_town + " ";

		if (!indirizzo.equals("")) {
			TextView info = new TextView(context);
			info.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			info.setTextColor(Color.BLACK);
			info.setText(indirizzo);
			layout.addView(info);
		}

		View empy = new View(context);
		empy.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 30));
		layout.addView(empy);

		// Phone and mobile rows are tappable and log callPhone before the call dialog. The fax row
		// is display only.
		if (address_phone != null && !address_phone.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(Html.fromHtml("<a href=\"#\">" + address_phone
					+ "</a>"));
			descr.setLayoutParams(descrparams);
			descr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logPhoneCallFlurry(false);
					showCalling(address_phone);
				}
			});
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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

		if (address_mobile != null && !address_mobile.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(Html.fromHtml("<a href=\"#\">" + address_mobile
					+ "</a>"));
			descr.setLayoutParams(descrparams);
			descr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logPhoneCallFlurry(false);
					showCalling(address_mobile);
				}
			});
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.mobile);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

			layout.addView(buttonlayout);

		}

		if (address_fax != null && !address_fax.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.RIGHT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setText(address_fax);
			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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

		if (address_email != null && !address_email.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.LEFT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);
			descr.setTag(address_email);
			descr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String to = (String) v.getTag();
					logSendEmailFlurry();
					sendEmail(to);
				}
			});
			descr.setText(Html.fromHtml("<a href=\"mailto:" + address_email
					+ "\">" + address_email + "</a>"));
			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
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

		if (address_url != null && !address_url.equals("")) {
			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			descrparams.setMargins(5, 0, 5, 0);
			TextView descr = new TextView(context);
			descr.setGravity(Gravity.LEFT);
			descr.setTextColor(Color.BLACK);
			descr.setId(11);

			// Comma-separated URLs become separate lines. Anchors in the value are opened by
			// LinkMovementMethod, and the click listener only logs browseLink.
			String s = address_url.replace(",", "<br />");
			descr.setText(Html.fromHtml(s));
			descr.setLayoutParams(descrparams);
			buttonlayout.addView(descr);

			descr.setMovementMethod(LinkMovementMethod.getInstance());
			descr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logOpenBrowserFlurry();
				}
			});

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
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
	 * Room list with two modes. With roomPrices null, every room gets a bordered card with type,
	 * occupancy and stored starting price. With search prices, only rooms that have a price get an
	 * inflated booking cell. Both open TrentinoRoomDetailFragment; a database failure or no rooms
	 * gives an empty View.
	 */
	private View addBoxRooms(String guid) {
		Room[] rooms;
		DBManager manager;
		try {
			manager = DBManager.getInstance(context);
			rooms = manager.getRoom(guid);
		} catch (Exception e) {
			return new View(context);
		}

		if (rooms == null || rooms.length == 0)
			return new View(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams descrparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descrparams.setMargins(10, 10, 10, 10);

		TextView descr = new TextView(context);
		descr.setGravity(Gravity.LEFT);
		descr.setTextColor(Color.BLACK);
		descr.setId(9);
		descr.setMaxLines(5);
		descr.setLayoutParams(descrparams);

		// The heading names the list or, in booking mode, the online booking title with the
		// internet note in small type.
		if (roomPrices == null) {
			descr.setText(Html.fromHtml("<b>" + getText(R.string.camere)
					+ "</b>"));
		} else
			descr.setText(Html.fromHtml("<b>"
					+ getText(R.string.prenota_online)
					+ " <small>"
					+ getText(R.string.necessaria_connessione_internet)
					+ "</small>" + "</b>"));

		layout.addView(descr);

		for (int i = 0; i < rooms.length; i++) {
			if (roomPrices == null) {
				LinearLayout layout1 = new LinearLayout(context);
				layout1.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutparams.setMargins(10, 10, 10, 10);
				layout1.setLayoutParams(layoutparams);
				layout1.setBackgroundResource(R.drawable.rounder_white_border);

				LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				buttonparams.setMargins(10, 10, 10, 10);

				RelativeLayout buttonlayout = new RelativeLayout(context);
				buttonlayout.setLayoutParams(buttonparams);
				buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

				layout1.addView(buttonlayout);

				RelativeLayout.LayoutParams sublayoutparams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				sublayoutparams.setMargins(5, 0, 5, 0);

				LinearLayout sublayout = new LinearLayout(context);
				sublayout.setOrientation(LinearLayout.VERTICAL);
				sublayout.setLayoutParams(sublayoutparams);
				buttonlayout.addView(sublayout);

				TextView name = new TextView(context);
				name.setTextColor(Color.rgb(22, 121, 195));
				name.setText(Html.fromHtml("<b>" + rooms[i].name + "</b>"));
				sublayout.addView(name);

				TextView tipoAlloggio = new TextView(context);
				tipoAlloggio.setTextColor(Color.BLACK);
				tipoAlloggio.setText(Html.fromHtml("<b>"
						+ getText(R.string.tipoalloggio) + "</b> "
						+ rooms[i].accommodationtype));
				sublayout.addView(tipoAlloggio);

				TextView occupazione = new TextView(context);
				occupazione.setTextColor(Color.BLACK);
				occupazione.setText(Html.fromHtml("<b>"
						+ getText(R.string.occupazione) + "</b> "
						+ rooms[i].occupancy_min + "-" + rooms[i].occupancy_max));
				sublayout.addView(occupazione);

				// The stored starting price is shown as "da 75€", with decimals stripped by
				// getEuro.
				if (rooms[i].a_partire_da_prezzo != null
						&& !rooms[i].a_partire_da_prezzo.equals("")) {
					TextView prezzo = new TextView(context);
					prezzo.setTextColor(Color.BLACK);
					prezzo.setGravity(Gravity.RIGHT);
					prezzo.setText(Html.fromHtml("<font color=#000000>"
							+ getText(R.string.da) + "</font> "
							+ "<font color=#1564b6>"
							+ getEuro(rooms[i].a_partire_da_prezzo) + "€"
							+ "</font>"));
					sublayout.addView(prezzo);
				}

				if (rooms[i].a_partire_da_persona != null
						&& !rooms[i].a_partire_da_persona.equals("")
						&& rooms[i].a_partire_da_tempo != null
						&& !rooms[i].a_partire_da_tempo.equals("")) {
					TextView prezzo = new TextView(context);
					prezzo.setTextColor(Color.BLACK);
					prezzo.setGravity(Gravity.RIGHT);
					prezzo.setText(Html.fromHtml("<b>"
							+ rooms[i].a_partire_da_persona + " "
							+ rooms[i].a_partire_da_tempo + "</b>"));
					sublayout.addView(prezzo);
				}

				RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arrowparams.alignWithParent = true;
				arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
				arrowparams.addRule(RelativeLayout.ALIGN_RIGHT);
				ImageView arrow = new ImageView(context);
				arrow.setImageResource(R.drawable.arrow_list);
				arrow.setLayoutParams(arrowparams);
				arrow.setId(10);
				buttonlayout.addView(arrow);

				sublayoutparams.addRule(RelativeLayout.LEFT_OF, arrow.getId());

				layout.addView(layout1);

				// Values are copied into finals for the click listener. roomnumber is the array
				// position, and roomprice is always null in this mode.
				final String guidforroom = guid;
				final int roomnumber = i;
				final Float roomprice = roomPrices == null ? null
						: roomPrices.get(rooms[i].guid);
				final String trattamentoText = getTrattamentoText(rooms[i].guid);

				layout1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TrentinoRoomDetailFragment tdf = new TrentinoRoomDetailFragment(
								guidforroom, roomnumber, adults, children, checkIn,
								checkOut, childrenAge, roomprice, trattamentoText);
						TrentinoFragmentActivity tfa = (TrentinoFragmentActivity) getActivity();
						tfa.pushStack(tdf);

						Map<String, String> params = new HashMap<String, String>();
						params.put("hotelID", hotel.guid);
						params.put("roomID", guidforroom);
						params.put("fromSearchAndBook",
								String.valueOf(isFromSearchAndBook));

						TrentinoAndroidFlurry.logEventWithParameter(
								getActivity(), "Show Room", params);

					}
				});

			} else if (roomPrices != null && roomPrices.get(rooms[i].guid) != null) {
				final String guidforroom = guid;
				final int roomnumber = i;
				final String trattamentoText = getTrattamentoText(rooms[i].guid);
				final Float roomprice = roomPrices == null ? null
						: roomPrices.get(rooms[i].guid);

				View cell = getActivity().getLayoutInflater()
						.inflate(R.layout.search_room_detail_cell, null, false);

				TextView name = (TextView) cell
						.findViewById(R.id.search_room_cell_title);
				name.setTextColor(Color.rgb(22, 121, 195));
				name.setText(Html.fromHtml("<b>" + rooms[i].name + "</b>"));

				TextView tipoAlloggio = (TextView) cell
						.findViewById(R.id.search_room_cell_alloggio);
				tipoAlloggio.setText(Html.fromHtml("<b>"
						+ getText(R.string.tipoalloggio) + "</b> "
						+ rooms[i].accommodationtype));

				TextView occupazione = (TextView) cell
						.findViewById(R.id.search_room_cell_occupazione);
				occupazione
						.setText(Html.fromHtml("<b>"
								+ getText(R.string.occupazione) + "</b> "
								+ rooms[i].occupancy_min + "-"
								+ rooms[i].occupancy_max));

				TextView prezzo = (TextView) cell
						.findViewById(R.id.search_room_cell_prezzo);
				// intValue truncates, so 189.99 is shown as "€189".
				prezzo.setText(Html.fromHtml("<font color=#1564b6>" + "€"
						+ roomprice.intValue() + "</font>"));

				TextView prenotaora = (TextView) cell
						.findViewById(R.id.search_room_cell_prenota_ora);
				prenotaora.setText(prenotaora.getText().toString()
						.toUpperCase());

				TextView trattamento = (TextView) cell
						.findViewById(R.id.search_room_cell_trattamento);
				// The meal line is shown only when getTrattamentoText found a name for this room's
				// meal code.
				if (trattamentoText != null) {
					trattamento.setVisibility(View.VISIBLE);
					trattamento.setText(Html.fromHtml("<b>"
							+ getText(R.string.trattamento_doubledot) + "</b> "
							+ trattamentoText));
				} else {
					trattamento.setVisibility(View.GONE);
				}

				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TrentinoRoomDetailFragment tdf = new TrentinoRoomDetailFragment(
								guidforroom, roomnumber, adults, children,
								checkIn, checkOut, childrenAge, roomprice,
								trattamentoText);
						TrentinoFragmentActivity tfa = (TrentinoFragmentActivity) getActivity();
						tfa.pushStack(tdf);

						Map<String, String> params = new HashMap<String, String>();
						params.put("hotelID", hotel.guid);
						params.put("roomID", guidforroom);
						params.put("fromSearchAndBook",
								String.valueOf(isFromSearchAndBook));

						TrentinoAndroidFlurry.logEventWithParameter(
								getActivity(), "Show Room", params);

					}
				});

				layout.addView(cell);

			}
		}

		return layout;
	}

	/**
	 * Returns null when no meals map was given, the room has no meal code, or the name lookup
	 * throws.
	 */
	private String getTrattamentoText(String guid) {
		String meal = null;
		String trattamentoText = null;
		if (meals != null)
			meal = meals.get(guid);
		if (meal != null) {
			try {
				DBManager manager = DBManager.getInstance(getActivity());
				trattamentoText = manager.getTrattamentoName(meal);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return trattamentoText;
	}

	/**
	 * Stage list: a bold heading, then one card per stage showing "<ordine + 1> - <nome>" and two
	 * lines of description. Tapping opens TrentinoStagesFragment with the card's array position. A
	 * database failure or no stages gives an empty View.
	 */
	private View addBoxStages(String guid) {
		Stage[] stages;
		DBManager manager;
		try {
			manager = DBManager.getInstance(context);
			stages = manager.getStages(guid);
		} catch (Exception e) {
			return new View(context);
		}

		if (stages == null || stages.length == 0)
			return new View(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		LinearLayout.LayoutParams posizioneparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		posizioneparams.setMargins(10, 10, 10, 10);

		TextView posizione = new TextView(context);
		posizione.setLayoutParams(posizioneparams);
		posizione.setTextColor(Color.BLACK);
		posizione.setText(Html.fromHtml("<b>" + getText(R.string.stages)
				+ "</b>"));
		layout.addView(posizione);

		for (int i = 0; i < stages.length; i++) {
			LinearLayout layout1 = new LinearLayout(context);
			layout1.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutparams.setMargins(10, 10, 10, 10);
			layout1.setLayoutParams(layoutparams);
			layout1.setBackgroundResource(R.drawable.rounder_white_border);

			LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonparams.setMargins(10, 10, 10, 10);

			RelativeLayout buttonlayout = new RelativeLayout(context);
			buttonlayout.setLayoutParams(buttonparams);
			buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

			layout1.addView(buttonlayout);

			RelativeLayout.LayoutParams sublayoutparams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			sublayoutparams.setMargins(5, 0, 5, 0);

			LinearLayout sublayout = new LinearLayout(context);
			sublayout.setOrientation(LinearLayout.VERTICAL);
			sublayout.setLayoutParams(sublayoutparams);
			buttonlayout.addView(sublayout);

			TextView name = new TextView(context);
			name.setTextColor(Color.rgb(22, 121, 195));
			try {
				// ordine is zero-based, so "0" is shown as "1 - Nome". A non-numeric ordine is
				// printed and the name is shown alone.
				int index = Integer.parseInt(stages[i].ordine) + 1;
				name.setText(Html.fromHtml("<b>" + index + " - " + stages[i].nome
						+ "</b>"));
			} catch (Exception e) {
				e.printStackTrace();
				name.setText(Html.fromHtml("<b>" + stages[i].nome + "</b>"));
			}
			sublayout.addView(name);

			TextView descrizione = new TextView(context);
			descrizione.setTextColor(Color.BLACK);
			// Exactly two lines are reserved, so every card has the same height whatever the
			// description length.
			descrizione.setMaxLines(2);
			descrizione.setLines(2);
			descrizione.setText(Html.fromHtml(stages[i].descrizione));
			sublayout.addView(descrizione);

			RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowparams.alignWithParent = true;
			arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowparams.addRule(RelativeLayout.ALIGN_RIGHT);
			ImageView arrow = new ImageView(context);
			arrow.setImageResource(R.drawable.arrow_list);
			arrow.setLayoutParams(arrowparams);
			arrow.setId(10);
			buttonlayout.addView(arrow);

			sublayoutparams.addRule(RelativeLayout.LEFT_OF, arrow.getId());

			layout.addView(layout1);

			final String itemGuid = this.guid;
			final int index = i;
			final Stage selectedStage = stages[i];

			layout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TrentinoStagesFragment tsf = new TrentinoStagesFragment(
							itemGuid, area_id, selectedStage.guid, index);
					TrentinoFragmentActivity tfa = (TrentinoFragmentActivity) getActivity();
					tfa.pushStack(tsf);

					Map<String, String> params = new HashMap<String, String>();
					params.put("itemID", itemGuid);
					params.put("stageID", selectedStage.guid);

					TrentinoAndroidFlurry.logEventWithParameter(getActivity(),
							"Open Stage From Itinerary", params);

				}
			});
		}

		return layout;
	}

	/**
	 * Bottom bar with a share button (only with a link), the MyTrentino toggle and the note
	 * button, below an inverted shadow. The three share weight 1. Hotels pass no link, so they
	 * never get a share button.
	 */
	private View addBoxSharing(final String guid, String area_id, String name,
			String link, String thumb, int mytrentino, final boolean isHotel,
			final String nota) {
		LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		buttonparams.weight = 1;

		LinearLayout superlayout = new LinearLayout(context);
		LayoutParams superparams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		superlayout.setLayoutParams(superparams);
		superlayout.setOrientation(LinearLayout.VERTICAL);

		ImageView ombra = new ImageView(context);
		ombra.setImageResource(R.drawable.ombra_rovesciata);
		LinearLayout.LayoutParams ombraparam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ombraparam.gravity = Gravity.CENTER_HORIZONTAL;
		ombra.setLayoutParams(ombraparam);
		ombra.setScaleType(ScaleType.FIT_XY);
		superlayout.addView(ombra);

		LinearLayout buttonlayout = new LinearLayout(context);
		buttonlayout.setBackgroundResource(R.drawable.back_titolo_dettaglio);
		buttonlayout.setOrientation(LinearLayout.VERTICAL);
		superlayout.addView(buttonlayout);

		LinearLayout subbuttonlayout = new LinearLayout(context);
		subbuttonlayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams subbuttonlayoutparam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		subbuttonlayoutparam.gravity = Gravity.CENTER;
		subbuttonlayout.setLayoutParams(subbuttonlayoutparam);
		buttonlayout.addView(subbuttonlayout);

		if (link != null && !link.equals("")) {
			ImageView condividiButton = new ImageView(context);
			condividiButton.setLayoutParams(buttonparams);
			condividiButton.setImageResource(R.drawable.button_share);
			condividiButton.setBackgroundColor(Color.TRANSPARENT);
			condividiButton.setScaleType(ScaleType.CENTER_INSIDE);
			TrentinoSharingItem sh = TrentinoSharingItemFactory
					.getGenericSharingItem(context, guid, name, link, thumb);
			condividiButton.setTag(sh);
			condividiButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sharing item is built when the box is made and carried in the view tag,
					// then passed to TrentinoSocialSharingActivity under the FornarinaSharingItem
					// key. A Share Item event is logged.
					TrentinoSharingItem sh = (TrentinoSharingItem) v.getTag();
					Intent intent = new Intent(context,
							TrentinoSocialSharingActivity.class);
					intent.putExtra("FornarinaSharingItem", sh);
					startActivity(intent);

					Map<String, String> params = new HashMap<String, String>();
					params.put("itemID", guid);
					TrentinoAndroidFlurry.logEventWithParameter(getActivity(),
							"Share Item", params);

				}
			});
			subbuttonlayout.addView(condividiButton);
		}

		// The membership flag is stored as the view id (0 not in MyTrentino, 1 in it).
		// addToMyTrentino reads and flips it and picks the add or remove image to match.
		myrtrentinoButton = new ImageView(context);
		myrtrentinoButton.setLayoutParams(buttonparams);
		if (mytrentino == 0)
			myrtrentinoButton.setImageResource(R.drawable.button_mytrentino_aggiungi);
		else
			myrtrentinoButton.setImageResource(R.drawable.button_mytrentino_rimuovi);
		myrtrentinoButton.setId(mytrentino);
		myrtrentinoButton.setBackgroundColor(Color.TRANSPARENT);
		myrtrentinoButton.setScaleType(ScaleType.FIT_CENTER);
		myrtrentinoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToMyTrentino(v, isHotel);
			}
		});

		subbuttonlayout.addView(myrtrentinoButton);

		ImageView noteButton = new ImageView(context);
		noteButton.setLayoutParams(buttonparams);
		noteButton.setImageResource(R.drawable.button_note);
		noteButton.setBackgroundColor(Color.TRANSPARENT);
		noteButton.setScaleType(ScaleType.FIT_CENTER);
		noteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a save, notetext holds the latest text, so the editor reopens with it
				// rather than the nota read when the screen was built.
				if (!notetext.equals(""))
					createInsertNote(notetext, isHotel);
				else
					createInsertNote(nota, isHotel);
			}
		});

		subbuttonlayout.addView(noteButton);

		return superlayout;
	}

	/**
	 * Facilities box: keys before ':' in each '|' part are joined with ", ", and the text is
	 * limited to five lines. A tap opens TrentinoFacilitiesFragment. Null or empty input returns
	 * the empty margined layout.
	 */
	private View addBoxFaclities(String facilities) {
		LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonparams.setMargins(10, 10, 10, 10);

		RelativeLayout buttonlayout = new RelativeLayout(context);
		buttonlayout.setLayoutParams(buttonparams);
		buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descrparams.setMargins(5, 0, 5, 0);
		if (facilities == null || facilities.equals(""))
			return buttonlayout;
		String fac = "";
		// "Wifi:1|Parking:2" yields keys "Wifi" and "Parking", joined as "Wifi, Parking, " before
		// the trim.
		StringTokenizer pipeTokenizer = new StringTokenizer(facilities, "|");
		while (pipeTokenizer.hasMoreTokens()) {

			String token = pipeTokenizer.nextToken();
			StringTokenizer coloTokenizer = new StringTokenizer(token, ":");
			String key = coloTokenizer.nextToken();
			if (key != null && !key.equals("")) {
				fac += key + ", ";
			}
		}
		// Removes the trailing ", ". StringTokenizer never returns an empty token, so at least one
		// key has been added here.
		fac = fac.substring(0, fac.length() - 2);

		TextView descr = new TextView(context);
		descr.setGravity(Gravity.LEFT);
		descr.setTextColor(Color.BLACK);
		descr.setId(9);
		descr.setMaxLines(5);
		descr.setText(Html.fromHtml("<b>" + getText(R.string.servizi) + "</b>"
				+ "<br />" + fac));

		descr.setLayoutParams(descrparams);
		buttonlayout.addView(descr);

		RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowparams.alignWithParent = true;
		arrowparams.addRule(RelativeLayout.CENTER_VERTICAL);
		arrowparams.addRule(RelativeLayout.ALIGN_RIGHT);
		ImageView arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.arrow_list);
		arrow.setLayoutParams(arrowparams);
		arrow.setId(10);
		buttonlayout.addView(arrow);

		descrparams.addRule(RelativeLayout.LEFT_OF, arrow.getId());

		buttonlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrentinoFacilitiesFragment tdf = new TrentinoFacilitiesFragment(
						guid);

				// The fragment is pushed only when the host's class is exactly one of these five
				// activities. A subclass or any other host does nothing.
				if (getActivity().getClass() == TrentinoHomeActivity.class) {
					TrentinoHomeActivity tha = (TrentinoHomeActivity) getActivity();
					tha.pushStack(tdf);
				}

				if (getActivity().getClass() == TrentinoCercaActivity.class) {
					TrentinoCercaActivity tca = (TrentinoCercaActivity) getActivity();
					tca.pushStack(tdf);
				}

				if (getActivity().getClass() == TrentinoAroundMeActivity.class) {
					TrentinoAroundMeActivity tama = (TrentinoAroundMeActivity) getActivity();
					tama.pushStack(tdf);
				}

				if (getActivity().getClass() == TrentinoMyTrentinoActivity.class) {
					TrentinoMyTrentinoActivity tmta = (TrentinoMyTrentinoActivity) getActivity();
					tmta.pushStack(tdf);
				}

                if (getActivity().getClass() == TrentinoDetailActivity.class) {
                    TrentinoDetailActivity tda = (TrentinoDetailActivity) getActivity();
                    tda.pushStack(tdf);
                }
			}
		});

		return buttonlayout;
	}

	/**
	 * Opens a dialog with a note editor prefilled with nota and logs Open Note. On dismiss a
	 * non-empty text is saved through updateNoteHotel or updateNoteItem. If the record is not yet
	 * in MyTrentino, a prompt offers to add it.
	 */
	private void createInsertNote(final String nota, final boolean isHotel) {

		// LinearLayoutPreIme is the dialog's root layout; the dialog holds it as its content view.
		final LinearLayout insertNote = new LinearLayoutPreIme(getActivity());
		insertNote.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutparams.gravity = Gravity.CENTER;
		layoutparams.setMargins(10, 0, 10, 0);
		insertNote.setLayoutParams(layoutparams);
		insertNote.setBackgroundResource(R.drawable.rounder_yellow_border);

		FrameLayout sublayout = new FrameLayout(context);
		LinearLayout.LayoutParams sublayoutparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sublayoutparams.setMargins(7, 7, 7, 7);
		sublayout.setLayoutParams(sublayoutparams);
		sublayout.setBackgroundResource(R.drawable.note_bg);
		insertNote.addView(sublayout);

		final EditText note = new EditText(context);
		note.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		note.setBackgroundColor(Color.TRANSPARENT);
		note.setTextColor(Color.BLACK);
		if (note != null)
			note.setText(nota);

		sublayout.addView(note);

		Map<String, String> params = new HashMap<String, String>();
		params.put("itemID", guid);
		TrentinoAndroidFlurry.logEventWithParameter(getActivity(), "Open Note",
				params);

		noteDialog = new Dialog(getActivity(), R.style.NoteDialogTheme);
		noteDialog.setContentView(insertNote);

		noteDialog.show();
		// Empty text returns early: nothing is saved, and noteDialog keeps its reference while no
		// longer showing. Otherwise the save, the MyTrentino prompt when the toggle id is 0,
		// hiding the keyboard, the toast and clearing noteDialog follow in that order. Any
		// exception is printed.
		noteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					DBManager manager = DBManager.getInstance(context);
					notetext = note.getText().toString();
					if (notetext.equalsIgnoreCase(""))
						return;

					if (isHotel)
						manager.updateNoteHotel(guid, area_id, notetext);
					else
						manager.updateNoteItem(guid, area_id, notetext);

					if (myrtrentinoButton.getId() == 0)
						createAddMyTrentino(isHotel);

					dialog.dismiss();
					getActivity()
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					Toast.makeText(context, getText(R.string.nota_savata),
							Toast.LENGTH_SHORT).show();
					noteDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Focus and a visible keyboard let typing start at once; onCreateView set the window to
		// keep it hidden.
		note.requestFocus();
		noteDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	/**
	 * Ratings box: a heading with icon, the count line, the average line, then five dots and a
	 * link to the reviews. A null or empty count returns the empty margined layout, and an empty
	 * average stops after the count line.
	 */
	private View addBoxRatings(String rating_count, String rating_average) {
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutparam.setMargins(10, 10, 10, 10);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(layoutparam);

		if (rating_count == null || rating_count.equals(""))
			return layout;

		LinearLayout.LayoutParams buttonparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonparams.setMargins(10, 10, 10, 10);

		RelativeLayout buttonlayout = new RelativeLayout(context);
		buttonlayout.setLayoutParams(buttonparams);
		buttonlayout.setGravity(Gravity.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams descrparams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		descrparams.setMargins(5, 0, 5, 0);

		TextView descr = new TextView(context);
		descr.setGravity(Gravity.LEFT);
		descr.setTextColor(Color.BLACK);
		descr.setText(Html.fromHtml("<b>" + getText(R.string.valutazioni)
				+ "</b>"));

		descr.setLayoutParams(descrparams);
		buttonlayout.addView(descr);

		RelativeLayout.LayoutParams arrowparams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowparams.alignWithParent = true;
		arrowparams.addRule(RelativeLayout.ALIGN_TOP);
		arrowparams.addRule(RelativeLayout.ALIGN_LEFT);
		ImageView arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.rating_icon);
		arrow.setLayoutParams(arrowparams);
		arrow.setId(10);
		buttonlayout.addView(arrow);

		descrparams.addRule(RelativeLayout.RIGHT_OF, arrow.getId());

		layout.addView(buttonlayout);

		TextView valutaz = new TextView(context);
		valutaz.setGravity(Gravity.LEFT);
		valutaz.setTextColor(Color.BLACK);
		valutaz.setText(rating_count + " " + getText(R.string.valutazione_utente));
		layout.addView(valutaz);

		if (rating_average == null || rating_average.equals(""))
			return layout;

		TextView punti = new TextView(context);
		punti.setGravity(Gravity.LEFT);
		punti.setTextColor(Color.BLACK);

		punti.setText(rating_average + " " + getText(R.string.di_cinque_punti));

		layout.addView(punti);

		try {
			// Math.round of the average sets how many dots are on: "3.6" rounds to 4, giving four
			// rating_on and one rating_off. A non-numeric average is printed and neither dots nor
			// the reviews link are added.
			long pt = Math.round(Double.valueOf(rating_average));
			LinearLayout ptlayout = new LinearLayout(context);
			ptlayout.setOrientation(LinearLayout.HORIZONTAL);

			for (int i = 0; i < 5; i++) {
				ImageView pallino = new ImageView(context);
				LinearLayout.LayoutParams pallinoparam = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				pallinoparam.setMargins(3, 0, 3, 0);
				pallino.setLayoutParams(pallinoparam);
				if (i < pt)
					pallino.setImageResource(R.drawable.rating_on);
				else
					pallino.setImageResource(R.drawable.rating_off);
				ptlayout.addView(pallino);
			}

			TextView leggi = new TextView(context);

			LinearLayout.LayoutParams leggiparam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			leggiparam.gravity = Gravity.RIGHT;
			leggi.setText(R.string.leggi_recenzioni);
			leggi.setBackgroundColor(Color.TRANSPARENT);
			leggi.setMaxLines(1);
			leggi.setGravity(Gravity.RIGHT);
			leggi.setLayoutParams(leggiparam);
			leggi.setTextColor(Color.parseColor("#1564b6"));

			leggi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// TrentinoRankingFragment is pushed only for the five host classes matched
					// exactly, as in the facilities box.
					TrentinoRankingFragment tdf = new TrentinoRankingFragment(
							guid);

					if (getActivity().getClass() == TrentinoHomeActivity.class) {
						TrentinoHomeActivity tha = (TrentinoHomeActivity) getActivity();
						tha.pushStack(tdf);
					}

					if (getActivity().getClass() == TrentinoCercaActivity.class) {
						TrentinoCercaActivity tca = (TrentinoCercaActivity) getActivity();
						tca.pushStack(tdf);
					}

					if (getActivity().getClass() == TrentinoAroundMeActivity.class) {
						TrentinoAroundMeActivity tama = (TrentinoAroundMeActivity) getActivity();
						tama.pushStack(tdf);
					}

					if (getActivity().getClass() == TrentinoMyTrentinoActivity.class) {
						TrentinoMyTrentinoActivity tmta = (TrentinoMyTrentinoActivity) getActivity();
						tmta.pushStack(tdf);
					}

                    if (getActivity().getClass() == TrentinoDetailActivity.class) {
                        TrentinoDetailActivity tda = (TrentinoDetailActivity) getActivity();
                        tda.pushStack(tdf);
                    }
				}
			});
			ptlayout.addView(leggi);

			layout.addView(ptlayout);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return layout;
	}

	/**
	 * Credit card box. Comma-separated keys are mapped through getCCImages to image names, and
	 * unknown keys are dropped. Online, the images are downloaded from image_base_url +
	 * "app/iphone/"; offline, the names of the same cards are listed.
	 */
	private View addBoxCreditCards(String cc) {
		DBManager manager = null;
		try {
			manager = DBManager.getInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
			return new View(context);
		}

		if (cc == null || cc.equals(""))
			return new View(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutparams.setMargins(10, 10, 10, 10);
		layout.setLayoutParams(layoutparams);

		ArrayList<String> segnalato = new ArrayList<String>();
		ArrayList<String> keys = new ArrayList<String>();
		HashMap<String, String> lookup = manager.getCCImages();

		if (lookup == null)
			return new View(context);

		StringTokenizer pipeTokenizer = new StringTokenizer(cc, ",");
		while (pipeTokenizer.hasMoreTokens()) {

			String key = pipeTokenizer.nextToken();
			if (key != null && !key.equals("")) {
				if (lookup.get(key) != null && !lookup.get(key).equals("")) {
					segnalato.add(lookup.get(key));
					keys.add(key);
				}
			}
		}

		if (segnalato.size() <= 0)
			return layout;

		TextView segnalatotitle = new TextView(context);
		segnalatotitle.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		segnalatotitle.setTextColor(Color.BLACK);
		segnalatotitle.setText(Html.fromHtml("<b>"
				+ getText(R.string.carte_di_credito) + "</b>" + "<br />"));
		layout.addView(segnalatotitle);

		LinearLayout sublayout = new LinearLayout(context);
		sublayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		layout.addView(sublayout);

		if (isOnline()) {
			sublayout.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < segnalato.size(); i++) {
				ImageView img = new ImageView(context);
				LinearLayout.LayoutParams imgparam = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imgparam.setMargins(3, 3, 3, 3);
				imgparam.weight = 1f;
				imgparam.gravity = Gravity.CENTER_VERTICAL;

				img.setLayoutParams(imgparam);
				ThumbnailDownloader thumbdownloader = new ThumbnailDownloader(
						context);

				SharedPreferences settings = context.getSharedPreferences(
						DBManager.SHARED_APP, Context.MODE_PRIVATE);
				String url = settings.getString("image_base_url", "") + "app/iphone/" + segnalato.get(i);
				thumbdownloader.download(url, img);
				sublayout.addView(img);
			}
		} else {
			sublayout.setOrientation(LinearLayout.VERTICAL);
			Iterator<String> iterator = keys.iterator();

			LinearLayout.LayoutParams txtparam = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtparam.setMargins(3, 3, 3, 3);
			txtparam.weight = 1f;
			txtparam.gravity = Gravity.CENTER_VERTICAL;
			TextView txt;
			while (iterator.hasNext()) {
				String name = manager.getLookupInfoName(null, iterator.next());

				txt = new TextView(context);
				txt.setLayoutParams(txtparam);
				txt.setTextColor(Color.BLACK);
				txt.setText(name);
				sublayout.addView(txt);
			}
		}

		return layout;
	}

	/**
	 * Asks for confirmation first. On OK every non-digit is stripped and "+" is restored when the
	 * result starts with 39: "+39 0461 123456" becomes "390461123456" and then "+390461123456",
	 * while "0461 123456" becomes "0461123456".
	 */
	private void showCalling(final String tel) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissSimpleDialog();
				String phoneNumber = tel.replaceAll("\\D+", "");
				if (phoneNumber.startsWith("39"))
					phoneNumber = "+" + phoneNumber;
				getActivity()
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// ACTION_CALL places the call directly rather than opening the dialer, which needs
				// the platform's call permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri uri = Uri.fromParts("tel", phoneNumber, null);
				intent.setData(uri);
				TrentinoDetailFragment.this.getActivity().startActivity(intent);
			}
		};

		showSimpleDialog(getString(R.string.chiamare), "\n" + tel + "\n",
				R.string.telefona, R.string.annulla, listener);
	}

	/**
	 * ACTION_SENDTO with a mailto URI lets only mail apps handle it, with the address filled in.
	 */
	private void sendEmail(final String to) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", to, null));
		startActivity(emailIntent);
	}

	/**
	 * Shown after a note is saved for a record not in MyTrentino. OK toggles the same button the
	 * user would tap, so the image, flag and database stay in step.
	 */
	private void createAddMyTrentino(final boolean isHotel) {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissSimpleDialog();
				addToMyTrentino(myrtrentinoButton, isHotel);
				getActivity()
						.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		};

		showSimpleDialog(getString(R.string.simple_ok_dialog_title_warning),
				getString(R.string.aggiungere_a_my_trentino),
				R.string.aggiungi, R.string.annulla, listener);
	}

	/**
	 * Reads the 0/1 flag from the view id, flips it, swaps the image, shows a toast and logs an
	 * add or remove event. It then stores the new flag through updateMyTrentinoHotel or
	 * updateMyTrentinoItem. Any failure is printed after the view may already have changed.
	 */
	private void addToMyTrentino(View v, boolean isHotel) {
		try {
			DBManager manager = DBManager.getInstance(context);
			ImageView img = (ImageView) v;
			int mytrentinonew = img.getId();
			Map<String, String> params = new HashMap<String, String>();
			params.put("itemID", guid);
			if (mytrentinonew == 0) {
				mytrentinonew = 1;
				img.setImageResource(R.drawable.button_mytrentino_rimuovi);
				Toast.makeText(context, getText(R.string.aggiunto_mytrentino),
						Toast.LENGTH_SHORT).show();
				TrentinoAndroidFlurry.logEventWithParameter(getActivity(), "Add To MyTrentino",
						params);
			} else {
				mytrentinonew = 0;
				img.setImageResource(R.drawable.button_mytrentino_aggiungi);
				Toast.makeText(context, getText(R.string.rimosso_mytrentino),
						Toast.LENGTH_SHORT).show();
				TrentinoAndroidFlurry.logEventWithParameter(getActivity(),
						"Remove From MyTrentino", params);
			}
			img.setId(mytrentinonew);
			if (isHotel)
				manager.updateMyTrentinoHotel(guid, area_id, mytrentinonew);
			else
				manager.updateMyTrentinoItem(guid, area_id, mytrentinonew);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isRequestingBackManagement() {
		// True only while a note dialog exists and is on screen, which is when the host should
		// route back to onBackPressed.
		return (noteDialog != null && noteDialog.isShowing());
	}

	@Override
	public boolean onBackPressed() {
		// Reads noteDialog without a null check; isRequestingBackManagement is what reports that a
		// dialog is showing.
		noteDialog.dismiss();
		return true;
	}

	/**
	 * A network that is still connecting also counts as online, so downloads may start before the
	 * connection is up.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Only these three values are saved; onCreateView reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putString("guid", guid);
		icicle.putString("area_id", area_id);
		icicle.putBoolean("showPrice", showPrice);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Cuts from the last '.' onward: "75.50" gives "75" and "1.250.00" gives "1.250". A value
	 * without a dot is returned as is.
	 */
	private String getEuro(String price) {
		String ret = price;
		if (ret.contains(".")) {
			ret = ret.substring(0, ret.lastIndexOf("."));
		}
		return ret;
	}

	/**
	 * Picks the marker drawable for an area id. Unlike getAreaID it also knows the itinerari
	 * section (group pin) and has no null guard. No match returns 0.
	 */
	private int getTypeForAreaID(String sec) {
		int ret = 0;
		SharedPreferences settings = context.getSharedPreferences(
				DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String cosaFare = settings.getString("cosaFare", "");
		String cosaVedere = settings.getString("cosaVedere", "");
		String doveMangiare = settings.getString("doveMangiare", "");
		String doveStare = settings.getString("doveStare", "");
		String trovaUnEvento = settings.getString("trovaUnEvento", "");
		String itiner = settings.getString("itinerari", "");

		if (sec.equalsIgnoreCase(trovaUnEvento)) {
			ret = R.drawable.pin_eventi;
		} else if (sec.equalsIgnoreCase(doveStare)) {
			ret = R.drawable.pin_dormire;
		} else if (sec.equalsIgnoreCase(doveMangiare)) {
			ret = R.drawable.pin_mangiare;
		} else if (sec.equalsIgnoreCase(cosaVedere)) {
			ret = R.drawable.pin_vedere;
		} else if (sec.equalsIgnoreCase(cosaFare)) {
			ret = R.drawable.pin_fare;
		} else if (sec.equalsIgnoreCase(itiner)) {
			ret = R.drawable.pin_fare_group;
		}

		return ret;
	}

	/**
	 * Draws num centred on a copy of the marker drawable, e.g. 3 becomes "3". The text size is
	 * fitted by adjustTextSize to the bitmap size less the pin_group padding dimensions.
	 */
	private Bitmap getNumberedMarker(int num, int markerDrawable) {
		String label = new DecimalFormat("0").format(num);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		Bitmap myRefBitmap = BitmapFactory.decodeResource(getResources(),
				markerDrawable, opt);
		Bitmap myWrittenBitmap = Bitmap.createBitmap(myRefBitmap.getWidth(),
				myRefBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(myWrittenBitmap);

		// The rectangle is centred on the origin, so a 40 x 60 bitmap gives (-20, -30, 20, 30).
		// Only the padded rectangle's width and height are used below.
		Rect bounds = new Rect(-myRefBitmap.getWidth() / 2,
				-myRefBitmap.getHeight() / 2, myRefBitmap.getWidth() / 2,
				myRefBitmap.getHeight() / 2);

		int padding_left = getResources().getDimensionPixelOffset(
				R.dimen.pin_group_padding_left);
		int padding_top = getResources().getDimensionPixelOffset(
				R.dimen.pin_group_padding_top);
		int padding_right = getResources().getDimensionPixelOffset(
				R.dimen.pin_group_padding_right);
		int padding_bottom = getResources().getDimensionPixelOffset(
				R.dimen.pin_group_padding_bottom);

		Rect padded_bounds = new Rect(bounds.left + padding_left, bounds.top
				+ padding_top, bounds.right - padding_right, bounds.bottom
				- padding_bottom);

		bounds.offset(0, -myRefBitmap.getHeight() / 2);
		padded_bounds.offset(0, -myRefBitmap.getHeight() / 2);

		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);

        Typeface tf = Typeface.create("fonts/new_century_schoolbook", Typeface.NORMAL);
        mTextPaint.setTypeface(tf);

		int mViewWidth = padded_bounds.width();
		int mViewHeight = padded_bounds.height();

		Rect mTextBounds = adjustTextSize(label, mTextPaint, mViewWidth,
				mViewHeight);
		// The source drawable is drawn first, then the label. Align.CENTER puts the text's centre
		// at half the bitmap width, with its baseline at half the text height plus the bottom
		// padding.
		canvas.drawBitmap(myRefBitmap, 0, 0, null);
		canvas.drawText(label,
				Math.round(myRefBitmap.getWidth() / 2), Math.round(mTextBounds
						.height() / 2) + padding_bottom, mTextPaint);
		return myWrittenBitmap;
	}

	/**
	 * Measures the label at size 100 and scales linearly to fit the box. Text of 55 x 72 into a 30
	 * x 40 box gives min(40/72, 30/55) * 100 ≈ 54.5. An empty label returns an empty Rect.
	 */
	private Rect adjustTextSize(String label, TextPaint mTextPaint,
			int mViewWidth, int mViewHeight) {
		if (label.length() == 0) {
			return new Rect();
		}
		mTextPaint.setTextSize(100);
		mTextPaint.setTextScaleX(1.0f);

		Rect bounds = new Rect();
		mTextPaint.getTextBounds(label, 0, label.length(), bounds);
		int h = (bounds.bottom - bounds.top);
		int w = (bounds.right - bounds.left);

		float size4Height = (float) mViewHeight / h * 100;
		float size4Width = (float) mViewWidth / w * 100;
		float size = Math.min(size4Height, size4Width);

		mTextPaint.setTextSize(size);

		Rect mTextBounds = new Rect();
		mTextPaint.getTextBounds(label, 0, label.length(), mTextBounds);

		return mTextBounds;
	}

	/**
	 * Adds each ancestor's left offset until the parent is the root view. A view at 10 inside a
	 * parent at 20 directly under the root gives 30.
	 */
	private int getRelativeLeft(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft()
					+ getRelativeLeft((View) myView.getParent());
	}

	/**
	 * Same walk as getRelativeLeft, summing top offsets.
	 */
	private int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/**
	 * At most one confirmation dialog exists at a time; showSimpleDialog dismisses the previous
	 * one first.
	 */
	private SimpleOKDialog mDialog = null;

	/**
	 * The dialog is not cancelable, so only its two buttons close it. Cancel just dismisses, OK
	 * runs the given listener, and an exception from show is swallowed.
	 */
	protected void showSimpleDialog(String title, String content, int textOK,
			int textCancel, View.OnClickListener listener) {
		dismissSimpleDialog();
		mDialog = new SimpleOKDialog(getActivity());
		mDialog.setTitle(title);
		mDialog.setText(content);
		mDialog.setOkButton(true);
		mDialog.setOkButtonText(textOK);
		mDialog.setCancelButton(true);
		mDialog.setCancelButtonText(textCancel);
		mDialog.setCancelable(false);
		mDialog.setOnButtonOkClickListener(listener);
		mDialog.setOnButtonCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissSimpleDialog();
			}
		});
		try {
			mDialog.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Safe to call repeatedly; the field is cleared after the first dismiss.
	 */
	protected void dismissSimpleDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Adds an empty transparent FrameLayout as the last child, so it lies above the content.
	 */
	private void addTransparentFrame(FrameLayout layout) {
		FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		layout.addView(frameLayout);
	}

	/**
	 * Running extremes of the coordinates read by esplodeOverPoint, updated by
	 * calculateLatLonRect. They are fields and are not reset between map builds.
	 */
	double minLat = 180;
	double maxLat = -180;
	double minLon = 90;
	double maxLon = -90;

	/**
	 * Turns the coordinate strings into map points and pulls apart points that lie close together,
	 * so their markers do not sit on top of each other. Each point joins the first bucket whose
	 * first point is within meterDistance metres of it; otherwise it opens a new bucket. Each
	 * bucket is then spread around its points by divideEtImpera. Each point keeps its input
	 * position in the output. lat must hold at least one entry, because elementAt(0) is read
	 * without a check; addBoxGeoInfo returns early on an empty list. A string that does not parse
	 * throws NumberFormatException, which the caller's try block catches, so no map is added.
	 */
	private Vector<LatLng> esplodeOverPoint(final float meterDistance,
			Vector<String> lat, Vector<String> lon) {

		// Returns 0 when the two points are within meterDistance metres, measured by
		// Location.distanceBetween, and 1 otherwise. Only the 0 case is used, to mean same bucket.
		Comparator<LatLng> compare = new Comparator<LatLng>() {

			@Override
			public int compare(LatLng lhs, LatLng rhs) {
				float[] result = new float[3];
				Location.distanceBetween(lhs.latitude, lhs.longitude,
						rhs.latitude, rhs.longitude, result);
				return result[0] > meterDistance ? 1 : 0;
			}
		};

		Vector<LatLng> latlongs = new Vector<LatLng>();

		for (int i = 0; i < lat.size(); i++) {
			LatLng point = new LatLng(Double.parseDouble(lat.get(i)),
					Double.parseDouble(lon.get(i)));
			latlongs.add(point);
			calculateLatLonRect(point.latitude, point.longitude);
		}

		// The spread distance is a sixth of the larger coordinate span in degrees: latitudes 46.00
		// and 46.06 give 0.06, so distance 0.01 if that span is the larger.
		double latDistance = Math.abs(Math.abs(maxLat) - Math.abs(minLat));
		double lonDistance = Math.abs(Math.abs(maxLon) - Math.abs(minLon));

		double distance = Math.max(latDistance, lonDistance) / 6;

		// With all points on one latitude or longitude the span term can be 0, so 0.00015 degrees
		// per point is added. Two identical points get 0.0003.
		if (maxLat == minLat || maxLon == minLon)
			distance += (0.00015 * latlongs.size());

		Vector<Vector<LatLng>> buckets = new Vector<Vector<LatLng>>();

		// The first point seeds the first bucket; each later point is compared only with the first
		// point of each bucket.
		Vector<LatLng> vec = new Vector<LatLng>();
		vec.add(latlongs.elementAt(0));
		buckets.add(vec);

		for (int i = 1; i < latlongs.size(); i++) {
			boolean found = false;
			for (int j = 0; j < buckets.size(); j++) {
				Vector<LatLng> bucketVec = buckets.elementAt(j);
				if (compare.compare(latlongs.elementAt(i),
						bucketVec.elementAt(0)) == 0) {
					bucketVec.add(latlongs.elementAt(i));
					found = true;
					break;
				}
			}

			if (!found) {
				Vector<LatLng> bucketVec = new Vector<LatLng>();
				bucketVec.add(latlongs.elementAt(i));
				buckets.add(bucketVec);
			}
		}

		// Spread points replace their originals at the index where indexOf finds them, so the
		// output keeps the input order.
		for (int i = 0; i < buckets.size(); i++) {
			Vector<LatLng> moved = divideEtImpera(distance, buckets.elementAt(i));
			for (int j = 0; j < moved.size(); j++)
				latlongs.set(latlongs.indexOf(buckets.elementAt(i).elementAt(j)), moved.elementAt(j));
		}

		return latlongs;
	}

	/**
	 * A one-point bucket is returned unchanged. Otherwise each point is shifted by distance
	 * degrees along an angle, sine on latitude and cosine on longitude. The first angle is π/4 +
	 * 2π/n, e.g. 3π/4 for four points.
	 */
	private Vector<LatLng> divideEtImpera(double distance,
			Vector<LatLng> latlon) {
		if (latlon.size() == 1)
			return latlon;

		double angle = (Math.PI / 4) + (2 * Math.PI / latlon.size());
		Vector<LatLng> moved = new Vector<LatLng>();
		for (int i = 0; i < latlon.size(); i++) {
			LatLng ll = latlon.elementAt(i);
			double latitude = ll.latitude + Math.sin(angle) * distance;
			double longitude = ll.longitude + Math.cos(angle) * distance;
			moved.add(new LatLng(latitude, longitude));

			angle += angle;
		}

		return moved;
	}

	/**
	 * Widens the stored extremes to include one point.
	 */
	private void calculateLatLonRect(double latitude, double longitude) {
		if (latitude < minLat)
			minLat = latitude;

		if (latitude > maxLat)
			maxLat = latitude;

		if (longitude < minLon)
			minLon = longitude;

		if (longitude > maxLon)
			maxLon = longitude;
	}

	/**
	 * Shared by every map build. Each marker's spread position is added, and onCameraChange builds
	 * the fitted bounds from it.
	 */
	private LatLngBounds.Builder bounds = new LatLngBounds.Builder();
	/**
	 * True when the geo box has no map attached and the next animation end may build one; false
	 * while a built map is present.
	 */
	private boolean firstStrike = true;

	/**
	 * Converts dp to pixels with the display density: 21 dp at density 2 gives 42.
	 */
	private int getDip(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Logs a call action (callInfo for the info buttons, callPhone for contact rows) under the
	 * event name for the current area. An unmatched area logs nothing.
	 */
	private void logPhoneCallFlurry(boolean isCallForInfo) {
		int thisDetailViewType = getAreaID(area_id);
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", isCallForInfo ? "callInfo" : "callPhone");
		String event = null;
		if (thisDetailViewType == cosaVedere) {
			event = "Perform ToSee Action";
		} else if (thisDetailViewType == cosaFare) {
			event = "Perform ToDo Action";
		} else if (thisDetailViewType == doveMangiare) {
			event = "Perform ToEat Action";
		} else if (thisDetailViewType == trovaUnEvento) {
			event = "Perform Event Action";
		} else if (thisDetailViewType == doveStare) {
			event = "Perform ToSleep Action";
		}
		if (event != null) {
			TrentinoAndroidFlurry.logEventWithParameter(getActivity(), event,
					params);
		}
	}

	/**
	 * Logs a sendEmail action under the event name for the current area. An unmatched area logs
	 * nothing.
	 */
	private void logSendEmailFlurry() {
		int thisDetailViewType = getAreaID(area_id);
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "sendEmail");
		String event = null;
		if (thisDetailViewType == cosaVedere) {
			event = "Perform ToSee Action";
		} else if (thisDetailViewType == cosaFare) {
			event = "Perform ToDo Action";
		} else if (thisDetailViewType == doveMangiare) {
			event = "Perform ToEat Action";
		} else if (thisDetailViewType == trovaUnEvento) {
			event = "Perform Event Action";
		} else if (thisDetailViewType == doveStare) {
			event = "Perform ToSleep Action";
		}
		if (event != null) {
			TrentinoAndroidFlurry.logEventWithParameter(getActivity(), event,
					params);
		}
	}

	/**
	 * Logs a browseLink action under the event name for the current area. An unmatched area logs
	 * nothing.
	 */
	private void logOpenBrowserFlurry() {
		int thisDetailViewType = getAreaID(area_id);
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", "browseLink");
		String event = null;
		if (thisDetailViewType == cosaVedere) {
			event = "Perform ToSee Action";
		} else if (thisDetailViewType == cosaFare) {
			event = "Perform ToDo Action";
		} else if (thisDetailViewType == doveMangiare) {
			event = "Perform ToEat Action";
		} else if (thisDetailViewType == trovaUnEvento) {
			event = "Perform Event Action";
		} else if (thisDetailViewType == doveStare) {
			event = "Perform ToSleep Action";
		}
		if (event != null) {
			TrentinoAndroidFlurry.logEventWithParameter(getActivity(), event,
					params);
		}
	}
}
