/*
 * Robolectric tests that drive the detail and itinerary screens through their real views. Each
 * test starts the app with data through AppHost. It then opens an item, either from list rows or
 * by launching the detail activity with a guid and an area id, and clicks views it finds by text
 * or by drawable. It checks the fragment on top of the activity's stack, dialogs, toasts, started
 * intents and database rows. The helpers at the end share this work: find walks the view tree,
 * text and image build on it, click climbs to a clickable parent, and each action waits with
 * AppHost.idle before the next check.
 */
package android.trentino.marketing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import android.trentino.marketing.utils.pages.CirclePageIndicator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.trentino.marketing.activity.TrentinoDetailActivity;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.home.fragment.TrentinoDetailFragment;
import android.trentino.marketing.home.fragment.TrentinoDownloadItinerariFragment;
import android.trentino.marketing.home.fragment.TrentinoFacilitiesFragment;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.trentino.marketing.home.fragment.TrentinoRankingFragment;
import android.trentino.marketing.home.fragment.TrentinoRoomDetailFragment;
import android.trentino.marketing.home.fragment.TrentinoStagesFragment;
import android.trentino.marketing.home.fragment.TrentinoWebcamImageFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import it.sybevia.android.it.R;

/** Jobs 7 (detail of an item and of a hotel) and 8 (itineraries). */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {

	@Test
	public void itemDetailFromAListRowShowsItAndCallsMailsAndMaps() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		// onClickCosaVedere opens a list whose row 0 leads to a second list. There the place is
		// picked by its guid rather than by position, so the check does not depend on row order.
		home.onClickCosaVedere(null);
		AppHost.idle(300);
		openRow(home, 0);
		openRow(home, "1001");
		assertTrue(home.getStackTopFragment() instanceof TrentinoDetailFragment);
		View v = top(home);
		assertNotNull(text(v, "Ladin Museum of Fassa"));
		// The pager holds one page per image of the place, two here, and the page dots are shown
		// with it.
		assertEquals(2, ((ViewPager) find(v, x -> x instanceof ViewPager)).getAdapter().getCount());
		assertNotNull("page dots", find(v, x -> x instanceof CirclePageIndicator));
		assertNotNull(text(v, "The museum of the valley's Ladin culture."));
		// The address shows the street on one line and the postcode with the town on the next.
		assertNotNull(text(v, "Strada de Sän Jan 4\n38039, Vigo di Fassa"));

		// Tapping the phone number does not dial at once. It shows a confirmation dialog whose
		// text is the number between two newlines, and the call starts only after OK.
		click(text(v, "+39 0462 760182"));
		assertEquals("\n+39 0462 760182\n",
				((TextView) AppHost.shownDialog().findViewById(R.id.simple_dialog_text)).getText().toString());
		AppHost.clickDialogOk();
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call URI keeps only the plus sign and the digits of the number as it is shown, so
		// its spaces are dropped.
		assertEquals("+390462760182", call.getData().getSchemeSpecificPart());

		// Tapping the mail address starts an ACTION_SENDTO whose data carries the address as its
		// scheme-specific part.
		click(text(v, "museo@fassa.example"));
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("museo@fassa.example", mail.getData().getSchemeSpecificPart());

		// The map carries one marker, at the place. A tap on the map, made here at the marker's
		// position, starts a geo view intent of the form geo:LAT,LON?z=16&q=LAT,LON(NAME).
		GoogleMap map = ((MapView) find(v, x -> x instanceof MapView)).getMap();
		assertEquals(1, map.getMarkers().size());
		map.getOnMapClickListener().onMapClick(map.getMarkers().get(0).getPosition());
		Intent geo = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertEquals("geo:46.4197,11.6747?z=16&q=46.4197,11.6747(Ladin Museum of Fassa)", geo.getDataString());
	}

	@Test
	public void hotelDetailAsksAvailabilityAndOpensRoomsFacilitiesReviewsAndWebcam() throws Exception {
		AppHost.startWithData();
		// openDetail launches the detail activity straight from an intent, without going through
		// the lists; area "2" is used for the hotel.
		TrentinoDetailActivity a = openDetail("2001", "2");
		View v = top(a);
		assertNotNull(text(v, "Hotel Marmolada Vista"));
		assertNotNull(text(v, "95€"));

		// Availability is asked by mail. The intent is an ACTION_SEND with the hotel's address as
		// the first EXTRA_EMAIL entry, and its subject ends with the hotel's name and town in
		// brackets.
		click(image(v, R.drawable.check_availability));
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@hotelmarmoladavista.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Hotel Marmolada Vista (Canazei)"));

		// The room, the facilities and the reviews each push their own fragment. back pops it
		// again, and top(a) is read afresh after each back because the top fragment has changed.
		click(text(v, "Junior suite"));
		assertTrue(a.getStackTopFragment() instanceof TrentinoRoomDetailFragment);
		assertEquals("Junior suite", ((TextView) top(a).findViewById(R.id.room_name)).getText().toString());
		assertEquals("Hotel Marmolada Vista", ((TextView) top(a).findViewById(R.id.room_hotel)).getText().toString());
		back(a);

		click(text(top(a), a.getString(R.string.servizi)));
		assertTrue(a.getStackTopFragment() instanceof TrentinoFacilitiesFragment);
		assertEquals("Hotel Marmolada Vista",
				((TextView) top(a).findViewById(R.id.detail_facilities_name)).getText().toString());
		back(a);

		click(text(top(a), a.getString(R.string.leggi_recenzioni)));
		assertTrue(a.getStackTopFragment() instanceof TrentinoRankingFragment);
		assertNotNull(text(top(a), "Great breakfast, friendly staff."));
		back(a);

		// one webcam: its image
		click(image(top(a), R.drawable.webcam));
		assertTrue(a.getStackTopFragment() instanceof TrentinoWebcamImageFragment);
	}

	@Test
	public void severalWebcamsAreListedAndOneOpensItsImage() throws Exception {
		AppHost.startWithData();
		TrentinoDetailActivity a = openDetail("4001", "4");
		click(image(top(a), R.drawable.webcam));
		// With two webcams the webcam icon opens a list of them first, instead of an image.
		assertTrue(a.getStackTopFragment() instanceof TrentinoListFragment);
		ListView list = (ListView) top(a).findViewById(R.id.list_listview);
		assertEquals(2, list.getAdapter().getCount());
		openRow(a, 1);
		assertTrue(a.getStackTopFragment() instanceof TrentinoWebcamImageFragment);
		// Only an image view of an ImageView subclass is taken here. The check then waits up to 5
		// s for it to hold a bitmap that was not created from the loading drawable.
		ImageView img = (ImageView) find(top(a), x -> x instanceof ImageView && x.getClass() != ImageView.class);
		assertTrue("webcam image loaded", AppHost.waitFor(
				() -> img.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
						&& shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.loading_image_big, 5000));
	}

	@Test
	public void myTrentinoAddAndRemoveAndANoteSavedAndShownAgain() throws Exception {
		AppHost.startWithData();
		TrentinoDetailActivity a = openDetail("1005", "1");
		// The instance gives the rows whose mytrentino flag and nota the assertions read.
		DBManager db = DBManager.getInstance(a);
		ImageView my = image(top(a), R.drawable.button_mytrentino_aggiungi);
		// The same button toggles the place: the first click sets mytrentino to 1 with the "added"
		// toast, and the second sets it back to 0 with the "removed" one.
		click(my);
		assertEquals(a.getString(R.string.aggiunto_mytrentino), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getItem("1005", "1").mytrentino);
		click(my);
		assertEquals(a.getString(R.string.rimosso_mytrentino), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getItem("1005", "1").mytrentino);

		// an empty note is not kept
		Dialog note = openNote(a);
		note.onBackPressed();
		AppHost.idle(300);
		assertNull(AppHost.shownDialog());

		note = openNote(a);
		((EditText) find(note.getWindow().getDecorView(), x -> x instanceof EditText)).setText("Cable car at 8.30");
		note.onBackPressed();
		AppHost.idle(300);
		assertEquals("Cable car at 8.30", db.getItem("1005", "1").nota);
		assertEquals(a.getString(R.string.nota_savata), ShadowToast.getTextOfLatestToast());
		// the note offers My Trentino to a place not in it
		assertTrue(AppHost.dialogShows(R.string.aggiungere_a_my_trentino));
		// OK on the offer sets mytrentino to 1 again.
		AppHost.clickDialogOk();
		assertEquals(1, db.getItem("1005", "1").mytrentino);

		// A fresh detail activity reads the stored note back into the dialog's edit field.
		a = openDetail("1005", "1");
		note = openNote(a);
		assertEquals("Cable car at 8.30",
				((EditText) find(note.getWindow().getDecorView(), x -> x instanceof EditText)).getText().toString());
	}

	@Test
	public void itinerariesAreOffUntilDownloadedThenAStageShowsItsPinAndNearbyPlaces() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		home.onClickCosaFare(null);
		AppHost.idle(300);
		// While the itineraries are not installed, row 1 of the onClickCosaFare list opens the
		// download fragment.
		openRow(home, 1);
		assertTrue(home.getStackTopFragment() instanceof TrentinoDownloadItinerariFragment);
		Button download = (Button) find(top(home), x -> x instanceof Button);
		// The download button is enabled only after a while, so the test waits up to 5 s for it.
		assertTrue(AppHost.waitFor(download::isEnabled, 5000));
		download.performClick();
		AppHost.idle(200);
		assertTrue(AppHost.dialogShows(R.string.installare_itinerari));
		AppHost.clickDialogOk();
		// The itineraries flag is already set right after OK, before the install reports
		// completion, which may take up to 60 s.
		assertTrue(DBManager.getInstance(home).isItinerariOn());
		assertTrue(AppHost.waitFor(() -> AppHost.dialogShows(R.string.update_completed), 60000));
		AppHost.clickDialogOk();
		// After the install, the home is followed to a new activity instance, and the later steps
		// use that one.
		home = restarted(home);

		home.onClickCosaFare(null);
		AppHost.idle(300);
		openRow(home, 1);
		// Once installed, row 1 leads to the itinerary list, where 4101 is the itinerary opened.
		openRow(home, "4101");
		View v = top(home);
		GoogleMap map = ((MapView) find(v, x -> x instanceof MapView)).getMap();
		assertEquals("one pin per stage", 3, map.getMarkers().size());
		// Stage rows are titled with the stage number, a dash and the stage name.
		click(text(v, "2 - Ciampedie"));
		assertTrue(home.getStackTopFragment() instanceof TrentinoStagesFragment);
		v = top(home);
		map = ((MapView) find(v, x -> x instanceof MapView)).getMap();
		assertEquals(1, map.getMarkers().size());
		// A tap on a stage's marker starts the same kind of geo intent, built from the stage's
		// coordinates and name.
		map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));
		assertEquals("geo:46.4277,11.6564?z=16&q=46.4277,11.6564(Ciampedie)",
				shadowOf(home).getNextStartedActivity().getDataString());
		// A place listed near the stage opens its own detail fragment.
		click(text(v, "Ciampedie viewpoint"));
		assertTrue(home.getStackTopFragment() instanceof TrentinoDetailFragment);
		assertNotNull(text(top(home), "Panoramic terrace"));
	}

	@Test
	public void offlineAHotelListsOnlyItsCardsAndAHotelGoneFromTheDataOpensEmptyServices() throws Exception {
		AppHost.startWithData();
		// With no active network info, the app sees no connection for the rest of the test.
		shadowOf((android.net.ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		TrentinoDetailActivity a = openDetail("2002", "2");
		// two of the three cards in the data
		View cards = text(top(a), a.getString(R.string.carte_di_credito));
		ViewGroup box = (ViewGroup) cards.getParent();
		assertEquals(2, ((ViewGroup) box.getChildAt(box.indexOfChild(cards) + 1)).getChildCount());
		// an update took the hotel out of the data while its detail is shown
		sql("DELETE FROM hotels WHERE guid = ?", "2002");
		// Services still opens the facilities fragment after the hotel's row is gone.
		click(text(top(a), a.getString(R.string.servizi)));
		assertTrue(a.getStackTopFragment() instanceof TrentinoFacilitiesFragment);
	}

	@Test
	public void itineraryPinsOpenTheirOwnStageWhenStagesLieCloseOrOneHasNoPosition() throws Exception {
		AppHost.startWithData();
		// the data again, with the itineraries
		AppHost.app().getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).edit()
				.putString("max_update", "2010-05-10 10:50:00").commit();
		AppHost.installUpdate(true);
		// The database is opened again after the update, so the sql calls below change the
		// installed data.
		DBManager.getInstance(AppHost.app()).openDB();
		// the last stage 20 m from the first: their pins are spread apart
		sql("UPDATE stages SET lat = ?, lon = ? WHERE guid = ?", "46.4216", "11.6731", "4113");
		// pinOpens taps the pin nearest the given point and checks that it opened the stage with
		// that name.
		assertTrue(pinOpens(openDetail("4101", "4"), 46.4277, 11.6564, "Ciampedie"));
		// the first stage has no position, and no pin
		sql("UPDATE stages SET lat = '' WHERE guid = ?", "4111");
		assertTrue(pinOpens(openDetail("4101", "4"), 46.4277, 11.6564, "Ciampedie"));
	}

	// ---------------------------------------------------------------- helpers

	/** Changes the installed data as a later update may. */
	static void sql(String sql, Object... args) throws Exception {
		// getDB is private in DBManager, hence the reflection and setAccessible. execSQL binds
		// args to the ? placeholders in order.
		java.lang.reflect.Method db = DBManager.class.getDeclaredMethod("getDB");
		db.setAccessible(true);
		((android.database.sqlite.SQLiteDatabase) db.invoke(DBManager.getInstance(AppHost.app()))).execSQL(sql, args);
	}

	/** Taps the pin nearest to the point and tells whether it opened the named stage. */
	private static boolean pinOpens(TrentinoDetailActivity a, double lat, double lon, String stage) {
		GoogleMap map = ((MapView) find(top(a), x -> x instanceof MapView)).getMap();
		// The nearest marker is chosen by plain distance in degrees. For example, a marker placed
		// exactly at the given point scores 0 and wins.
		Marker near = java.util.Collections.min(map.getMarkers(), java.util.Comparator.comparingDouble(
				m -> Math.hypot(m.getPosition().latitude - lat, m.getPosition().longitude - lon)));
		map.getOnMarkerClickListener().onMarkerClick(near);
		AppHost.idle(1500);
		// The result is true only when the stages fragment is on top and one of its TextViews has
		// the whole stage name as its text, an exact match unlike text().
		return a.getStackTopFragment() instanceof TrentinoStagesFragment
				&& find(top(a), x -> x instanceof TextView && ((TextView) x).getText().toString().equals(stage)) != null;
	}

	private static TrentinoHomeActivity restarted(TrentinoHomeActivity home) throws Exception {
		AppHost.idle(200);
		// Every activity that the home started is followed in turn, and each one is cast to the
		// home activity.
		while (shadowOf(home).peekNextStartedActivity() != null) {
			home = (TrentinoHomeActivity) AppHost.followStartedActivity(home);
			AppHost.idle(200);
		}
		// home changes in the loop above, so a final copy is taken for the lambda.
		final TrentinoHomeActivity h = home;
		// The wait is up to 20 s for the new home to show its menu.
		assertTrue(AppHost.waitFor(() -> AppHost.homeMenuShown(h), 20000));
		return home;
	}

	private static TrentinoDetailActivity openDetail(String guid, String area) {
		// The "guid" and "areaID" extras pick the item that the detail activity shows.
		Intent i = new Intent(AppHost.app(), TrentinoDetailActivity.class).putExtra("guid", guid).putExtra("areaID", area);
		TrentinoDetailActivity a = AppHost.launch(TrentinoDetailActivity.class, i);
		AppHost.idle(300);
		return a;
	}

	private static Dialog openNote(TrentinoFragmentActivity a) {
		click(image(top(a), R.drawable.button_note));
		// The dialog returned is whatever AppHost reports as shown after the note button is
		// tapped.
		return AppHost.shownDialog();
	}

	private static void back(TrentinoFragmentActivity a) {
		// popStack must return true; the test fails when nothing was popped.
		assertTrue(a.popStack());
		AppHost.idle(1500);
	}

	static View top(TrentinoFragmentActivity a) {
		// The top fragment is read on each call, so the result follows pushes and pops.
		return a.getStackTopFragment().getView();
	}

	/** Clicks the list row at a position. */
	static void openRow(TrentinoFragmentActivity a, int position) {
		ListView list = (ListView) top(a).findViewById(R.id.list_listview);
		// The click is made without a row view, using the adapter's item id for the position.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		AppHost.idle(1500);
	}

	/** Clicks the list row of the place with the guid. */
	static void openRow(TrentinoFragmentActivity a, String guid) {
		ListView list = (ListView) top(a).findViewById(R.id.list_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a Cursor moved to row i, so its guid column names the place in
			// that row.
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			if (guid.equals(c.getString(c.getColumnIndex("guid")))) {
				openRow(a, i);
				return;
			}
		}
		fail("no row " + guid);
	}

	/** Clicks the view or the nearest of its parents that handles clicks. */
	static void click(View v) {
		// A tapped TextView is often inside a clickable row, so the loop climbs until it reaches a
		// view with click listeners.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		AppHost.idle(1500);
	}

	static View find(View v, Predicate<View> p) {
		// Depth-first and pre-order: the root is tested first, and the first match in tree order
		// is returned; null is returned when nothing matches.
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	static TextView text(View root, String part) {
		// The match uses contains, so part of a longer text is enough; the first TextView found
		// wins.
		return (TextView) find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(part));
	}

	static ImageView image(View root, int drawable) {
		// The image is matched by the resource id its drawable was created from, and views with no
		// drawable are skipped.
		return (ImageView) find(root, x -> x instanceof ImageView && ((ImageView) x).getDrawable() != null
				&& shadowOf(((ImageView) x).getDrawable()).getCreatedFromResId() == drawable);
	}
}
