/*
 * Shows one room of a hotel together with the stay it was opened for, and offers a booking mail to
 * the hotel. The stay fields come from the constructor or, after recreation, from the Bundle
 * written by onSaveInstanceState; in both, -1 or null marks a missing value. onCreateView loads
 * the hotel, the room and its image cursor from DBManager, then fills each row through setText,
 * which hides any row whose text ends up null or empty. sendBookingRequest turns the same stay
 * values into plain-text mail lines and logs the request through TrentinoAndroidFlurry.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.trentino.marketing.adapter.ViewPagerAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.objects.Hotel;
import android.trentino.marketing.objects.Room;
import android.trentino.marketing.utils.pages.CirclePageIndicator;
import android.trentino.marketing.viewfactory.FacilitiesViewFactory;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One room of a hotel: its images, data and facilities, the stay it was opened for (people,
 * dates, meal, price) and a booking request to the hotel.
 */
public class TrentinoRoomDetailFragment extends Fragment {

	/**
	 * Key for both DBManager.getHotel and DBManager.getRoom.
	 */
	private String hotelGuid;
	/**
	 * Index into the array from getRoom. If it is out of range, theRoom stays null and
	 * onCreateView returns the bare layout.
	 */
	private int room;
	/**
	 * The -1 default means no stay was searched. getPersons then returns null, so the persons row
	 * is hidden and left out of the mail.
	 */
	private int adults = -1;
	private int children = -1;
	private Date checkIn = null;
	private Date checkOut = null;
	private String[] childrenAge = null;
	/**
	 * Boxed so that null can mean no search price. A Bundle float cannot be null, so
	 * onSaveInstanceState writes it only when it is set.
	 */
	private Float price = null;
	private String meal = null;

	private Context context;
	private Hotel hotel = null;
	/**
	 * Null when the index is out of range or loading threw; every view below depends on it.
	 */
	private Room theRoom = null;

	/**
	 * The framework recreates fragments through this empty constructor, so after recreation every
	 * field comes from savedInstanceState.
	 */
	public TrentinoRoomDetailFragment() {}

	/**
	 * room indexes DBManager.getRoom(hotelGuid). adults and children are -1 and the dates null when
	 * no stay was searched; price and meal are null without a search price.
	 */
	public TrentinoRoomDetailFragment(String hotelGuid, int room, int adults, int children, Date checkIn,
			Date checkOut, String[] childrenAge, Float price, String meal) {
		this.hotelGuid = hotelGuid;
		this.room = room;
		this.adults = adults;
		this.children = children;
		this.checkIn = checkIn;
		this.checkOut = checkOut;
		this.childrenAge = childrenAge;
		this.price = price;
		this.meal = meal;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();

		// These keys must match those written in onSaveInstanceState, or a restored fragment loses
		// its stay.
		if (savedInstanceState != null) {
			hotelGuid = savedInstanceState.getString("guid");
			room = savedInstanceState.getInt("room");
			adults = savedInstanceState.getInt("adults");
			children = savedInstanceState.getInt("children");
			// -1 stands for a null date, matching what onSaveInstanceState stores.
			long in = savedInstanceState.getLong("checkIn", -1);
			long out = savedInstanceState.getLong("checkOut", -1);
			checkIn = in == -1 ? null : new Date(in);
			checkOut = out == -1 ? null : new Date(out);
			childrenAge = savedInstanceState.getStringArray("childrenAge");
			// containsKey tells an absent price from a stored 0, so a missing price comes back as
			// null.
			price = savedInstanceState.containsKey("price") ? Float.valueOf(savedInstanceState.getFloat("price")) : null;
			meal = savedInstanceState.getString("meal");
		}

		Cursor images = null;
		// An exception leaves hotel, theRoom or images null, and each one is checked before use
		// below.
		try {
			DBManager manager = DBManager.getInstance(context);
			hotel = manager.getHotel(hotelGuid);
			Room[] rooms = manager.getRoom(hotelGuid);
			if (rooms != null && room >= 0 && room < rooms.length) {
				theRoom = rooms[room];
				images = manager.getImagesForRoom(theRoom.guid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		View v = inflater.inflate(R.layout.room_detail_fragment, container, false);

		if (!getText(R.string.show_color_bar).equals("YES")) {
			v.findViewById(R.id.color_bar).setVisibility(View.GONE);
		}

		// Without a room, only the inflated layout with the colour bar setting applied is
		// returned.
		if (theRoom == null)
			return v;

		// Images, with the dots only when there are two or more.
		ViewPager pager = (ViewPager) v.findViewById(R.id.room_pager);
		CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.room_pager_indicator);
		if (images != null) {
			pager.setAdapter(new ViewPagerAdapter(context, images, ViewPagerAdapter.TYPE_ROOM));
			// A single image gets no page dots; with no cursor, the whole pager block is hidden
			// instead.
			if (images.getCount() > 1)
				indicator.setViewPager(pager);
			else
				indicator.setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.room_pager_layout).setVisibility(View.GONE);
		}

		setText(v, R.id.room_name, "<b>", theRoom.name, "</b>");
		setText(v, R.id.room_hotel, null, hotel == null ? null : hotel.name, null);
		setText(v, R.id.room_type, "<b>" + getText(R.string.tipoalloggio) + "</b> ", theRoom.accommodationtype, null);
		setText(v, R.id.room_size, "<b>" + getText(R.string.room_size) + "</b> ", theRoom.size, " m²");
		// For example, min "2" and max "4" give "2-4", and only max "4" gives "-4". If both are
		// empty the string stays null and the row is hidden.
		String occupancy = null;
		if (notEmpty(theRoom.occupancy_min) || notEmpty(theRoom.occupancy_max))
			occupancy = (theRoom.occupancy_min == null ? "" : theRoom.occupancy_min) + "-"
					+ (theRoom.occupancy_max == null ? "" : theRoom.occupancy_max);
		setText(v, R.id.room_occupancy, "<b>" + getText(R.string.occupazione) + "</b> ", occupancy, null);
		setText(v, R.id.room_description, null, theRoom.description_text, null);

		// The stay.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		String period = null;
		// The period is shown only when both dates exist; one date alone hides the row.
		if (checkIn != null && checkOut != null)
			period = getText(R.string.dal) + " " + formatter.format(checkIn) + " " + getText(R.string.al) + " "
					+ formatter.format(checkOut);
		setText(v, R.id.room_period, getText(R.string.periodo) + ": <b>", period, "</b>");
		setText(v, R.id.room_persons, getText(R.string.persone) + ": <b>", getPersons(), "</b>");
		setText(v, R.id.room_ages, getText(R.string.eta_bambino) + ": <b>", getAges(), "</b>");
		setText(v, R.id.room_meal, "<b>" + getText(R.string.trattamento_doubledot) + "</b> ", meal, null);
		String priceText = null;
		// A search price takes precedence over the room's starting price. intValue truncates, so
		// 99.9 shows as "€99". A starting price of "120.50" goes through getEuro and shows as the
		// da string, then "120€".
		if (price != null)
			priceText = "€" + price.intValue();
		else if (notEmpty(theRoom.a_partire_da_prezzo))
			priceText = getText(R.string.da) + " " + getEuro(theRoom.a_partire_da_prezzo) + "€";
		setText(v, R.id.room_price, "<b>" + getText(R.string.prezzo) + ":</b> <font color=#1564b6>", priceText, "</font>");

		// Booking request: the mail of the hotel's availability request, with this room and stay.
		View book = v.findViewById(R.id.room_book_button);
		// The button appears only for a non-null hotel with an address matching
		// Patterns.EMAIL_ADDRESS. This guarantees that sendBookingRequest finds hotel and its
		// email set.
		if (hotel != null && notEmpty(hotel.address_email)
				&& Patterns.EMAIL_ADDRESS.matcher(hotel.address_email).matches()) {
			book.setVisibility(View.VISIBLE);
			book.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendBookingRequest();
				}
			});
		} else {
			book.setVisibility(View.GONE);
		}

		// Facilities, "Group:Name:value|...".
		ViewGroup facilities = (ViewGroup) v.findViewById(R.id.room_facilities);
		// The facilities string is turned into views one by one by FacilitiesViewFactory. If it is
		// empty, the whole section is hidden.
		if (notEmpty(theRoom.facilities)) {
			facilities.setVisibility(View.VISIBLE);
			setText(facilities, R.id.room_facilities_title, "<b>", getText(R.string.servizi).toString(), "</b>");
			FacilitiesViewFactory factory = new FacilitiesViewFactory(inflater, theRoom.facilities);
			while (factory.hasNext()) {
				facilities.addView(factory.next());
			}
		} else {
			facilities.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * The body follows the order of the screen: the room name, then each stay line only when its
	 * value exists, then a signature naming the app.
	 */
	private void sendBookingRequest() {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		StringBuilder text = new StringBuilder();
		text.append(theRoom.name).append("\n");
		if (checkIn != null && checkOut != null)
			text.append(getText(R.string.periodo)).append(": ").append(getText(R.string.dal)).append(" ")
					.append(formatter.format(checkIn)).append(" ").append(getText(R.string.al)).append(" ")
					.append(formatter.format(checkOut)).append("\n");
		if (getPersons() != null)
			text.append(getText(R.string.persone)).append(": ").append(getPersons()).append("\n");
		if (getAges() != null)
			text.append(getText(R.string.eta_bambino)).append(": ").append(getAges()).append("\n");
		if (meal != null)
			text.append(getText(R.string.trattamento_doubledot)).append(" ").append(meal).append("\n");
		if (price != null)
			text.append(getText(R.string.prezzo)).append(": €").append(price.intValue()).append("\n");
		text.append("\n").append(getText(R.string.inviato_con)).append(" ").append(getText(R.string.app_name))
				.append(" ").append(getText(R.string.da_android));

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// EXTRA_EMAIL expects an array of recipients, here only the hotel's address.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { hotel.address_email });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.richiesta_disponibilita) + " " + hotel.name + " ("
				+ hotel.address_town + ")");
		emailIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
		startActivity(emailIntent);

		Map<String, String> params = new HashMap<String, String>();
		params.put(TrentinoAndroidFlurry.PARAM_HOTEL_ID, hotelGuid);
		params.put(TrentinoAndroidFlurry.PARAM_ROOM_ID, theRoom.guid);
		// Records "true" when the room was opened from a search with a price, and "false"
		// otherwise.
		params.put(TrentinoAndroidFlurry.PARAM_FROM_SNB, String.valueOf(price != null));
		TrentinoAndroidFlurry.logEventWithParameter(getActivity(), TrentinoAndroidFlurry.EVENT_SNB_BOOK, params);
	}

	/** "2 Adulti - 1 Bambini", or null without a searched stay. */
	private String getPersons() {
		if (adults < 0)
			return null;
		String persons = adults + " " + getString(R.string.adulti);
		// With 0 or -1 children, only the adults part is returned, e.g. "2" followed by the adulti
		// string.
		if (children > 0)
			persons += " - " + children + " " + getString(R.string.bambini);
		return persons;
	}

	/** "8, 12 anni", or null without children. */
	private String getAges() {
		// Ages are shown only when a positive child count comes with at least one age.
		if (children <= 0 || childrenAge == null || childrenAge.length == 0)
			return null;
		StringBuilder ages = new StringBuilder();
		for (int i = 0; i < childrenAge.length; i++) {
			if (i > 0)
				ages.append(", ");
			// Each age is trimmed, so {" 8", "12"} becomes "8, 12" followed by the anni string.
			ages.append(childrenAge[i].trim());
		}
		return ages + " " + getString(R.string.anni);
	}

	private static boolean notEmpty(String s) {
		return s != null && !s.equals("");
	}

	private static String getEuro(String price) {
		// Cuts at the last dot: "120.50" gives "120" and "1.200.00" gives "1.200". A value without
		// a dot is returned unchanged. Callers check notEmpty first.
		return price.contains(".") ? price.substring(0, price.lastIndexOf(".")) : price;
	}

	/**
	 * The view is hidden whenever text is null or empty. The pieces are parsed as HTML.
	 */
	private void setText(View container, int textViewID, String prefix, String text, String suffix) {
		TextView tv = (TextView) container.findViewById(textViewID);
		if (text != null && !text.equals("")) {
			tv.setVisibility(View.VISIBLE);
			// The text is parsed as HTML together with prefix and suffix, so any tags inside room
			// or hotel data are rendered too.
			tv.setText(Html.fromHtml((prefix == null ? "" : prefix) + text + (suffix == null ? "" : suffix)));
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putString("guid", hotelGuid);
		icicle.putInt("room", room);
		icicle.putInt("adults", adults);
		icicle.putInt("children", children);
		// A null date is stored as -1, which onCreateView turns back into null.
		icicle.putLong("checkIn", checkIn == null ? -1 : checkIn.getTime());
		icicle.putLong("checkOut", checkOut == null ? -1 : checkOut.getTime());
		icicle.putStringArray("childrenAge", childrenAge);
		if (price != null)
			icicle.putFloat("price", price);
		icicle.putString("meal", meal);
	}

}
