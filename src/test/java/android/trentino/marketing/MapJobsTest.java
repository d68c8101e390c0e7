/*
 * Robolectric tests open the map for a list category and for around me, then call the GoogleMap's
 * marker and info-window listeners directly, press the refresh and list buttons, and move the
 * camera. One test drives the ScalableMatrixForNewMap grid by hand. Helpers text, top and openRow
 * come statically from DetailJobsTest, and controller from HomeJobsTest. A marker with a title is
 * taken as a single place and an untitled one as a group, which marker and singles rely on.
 */
package android.trentino.marketing;

import static android.trentino.marketing.DetailJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import android.database.Cursor;
import android.trentino.marketing.activity.TrentinoAroundMeActivity;
import android.trentino.marketing.activity.TrentinoDetailActivity;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.activity.TrentinoMappaFragmentGroupActivity;
import android.trentino.marketing.activity.TrentinoMobileApplication;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.home.fragment.TrentinoDetailFragment;
import android.trentino.marketing.map.Poi;
import android.trentino.marketing.map.ScalableMatrixForNewMap;
import android.trentino.marketing.map.TrentinoGeoPoint;
import it.sybevia.android.it.R;

/** Job 9: the map of a list and of around me. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	@Test
	public void mapOfAListShowsItsPlacesAndAnInfoWindowOpensTheDetail() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		TrentinoMappaFragmentGroupActivity m = mapOfTheFirstCategory(home);
		GoogleMap map = map(m);
		Set<String> titles = new HashSet<String>();
		for (Marker k : map.getMarkers())
			titles.add(k.getTitle());
		assertEquals(Set.of("Ladin Museum of Fassa", "Church of San Giovanni", "Pezol Mill"), titles);

		Marker museum = marker(map, "Ladin Museum of Fassa");
		// Returning false leaves the click to the map's default handling, which shows the info
		// window; clicking that window starts the detail activity for the place.
		assertFalse("a place's marker shows its info window", map.getOnMarkerClickListener().onMarkerClick(museum));
		map.getOnInfoWindowClickListener().onInfoWindowClick(museum);
		TrentinoDetailActivity d = (TrentinoDetailActivity) AppHost.followStartedActivity(m);
		AppHost.idle(300);
		assertTrue(d.getStackTopFragment() instanceof TrentinoDetailFragment);
		assertNotNull(text(top(d), "Ladin Museum of Fassa"));
	}

	@Test
	public void aroundMeMapGroupsNearPlacesAndHasListAndRefreshButtons() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		home.findViewById(R.id.actionbar_aroundme_button).performClick();
		TrentinoMappaFragmentGroupActivity m = (TrentinoMappaFragmentGroupActivity) AppHost.followStartedActivity(home);
		GoogleMap map = map(m);
		// Waits because the around-me places must be loaded and grouped before any marker is
		// drawn.
		assertTrue(AppHost.waitFor(() -> map.getMarkers().size() > 0, 5000));
		AppHost.idle(300);
		DBManager db = DBManager.getInstance(m);
		Cursor items = db.getItemsByDistance(), hotels = db.getHotelsByDistance();
		// Counts the places from both distance cursors; fewer markers than places shows that some
		// were merged into groups.
		int places = items.getCount() + hotels.getCount();
		items.close();
		hotels.close();
		int shown = map.getMarkers().size();
		assertTrue(shown < places);
		Marker group = marker(map, null);
		assertNotNull("a group marker", group);

		// refresh, back from another screen: the places are loaded again and drawn as they were
		HomeJobsTest.controller(m).pause().stop().restart().resume();
		String before = group.getId();
		m.findViewById(R.id.map_refresh_button).performClick();
		// The refreshed group must be a new marker with a different id, while the total marker
		// count stays as before.
		assertTrue(AppHost.waitFor(() -> marker(map, null) != null && !before.equals(marker(map, null).getId()), 5000));
		assertEquals(shown, map.getMarkers().size());
		group = marker(map, null);

		float zoom = map.getCameraPosition().zoom;
		int singles = singles(map);
		// Clicking a group returns true, consuming the click, and zooms in by two levels;
		// afterwards more titled single markers are shown.
		assertTrue(map.getOnMarkerClickListener().onMarkerClick(group));
		AppHost.idle(300);
		assertEquals(zoom + 2, map.getCameraPosition().zoom, 0.01);
		assertTrue("the group's places shown apart", singles(map) > singles);

		m.findViewById(R.id.map_list_button).performClick();
		// The list button finishes the map and starts the around-me list activity.
		assertTrue(m.isFinishing());
		assertEquals(TrentinoAroundMeActivity.class.getName(),
				shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// the cursors were shared through the running app, which closes them at its end
		assertSame(AppHost.app(), TrentinoMobileApplication.getInstance());
	}

	@Test
	public void panningKeepsThePlacesAndMovesTheGridWithTheCamera() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		TrentinoMappaFragmentGroupActivity m = mapOfTheFirstCategory(home);
		GoogleMap map = map(m);
		LatLng c = map.getCameraPosition().target;
		// A 0.0001-degree pan is far smaller than a grid cell, so the three markers stay.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(c.latitude + 0.0001, c.longitude)));
		AppHost.idle(100);
		assertEquals("a small pan keeps the places", 3, map.getMarkers().size());

		// pans of 1.6 and then 0.6 cells south move the grid one cell and then one more
		c = map.getCameraPosition().target;
		TrentinoGeoPoint p = new TrentinoGeoPoint(m);
		p.setLatitude("" + c.latitude);
		p.setLongitude("" + c.longitude);
		// A grid holding a single point at the camera target, so its first non-empty row shows
		// where the grid sits.
		ScalableMatrixForNewMap grid = new ScalableMatrixForNewMap(map, new ArrayList<Poi>(List.of(p)));
		VisibleRegion r = map.getProjection().getVisibleRegion();
		grid.computeMatrixOnZoom(r.farLeft, r.nearRight);
		// The test takes one cell as a tenth of the visible latitude span, from the far-left
		// corner down to the near-right one.
		double cell = (r.farLeft.latitude - r.nearRight.latitude) / 10;
		grid.clean();
		// A pan of 1.6 cells moves the grid one whole cell and leaves 0.6; the pan to 2.2 adds 0.6
		// more, giving 1.2, which crosses one more boundary, so the row drops by one.
		grid.computeMatrixOnPan(new LatLng(c.latitude - 1.6 * cell, c.longitude));
		int row = row(grid);
		grid.clean();
		grid.computeMatrixOnPan(new LatLng(c.latitude - 2.2 * cell, c.longitude));
		assertEquals(row - 1, row(grid));
	}

	private static int row(ScalableMatrixForNewMap grid) {
		// Index of the first matrix row holding a non-empty cell, or -1 when all are empty; with
		// one point this is that point's row.
		int y = 0;
		for (Iterator<ArrayList<ScalableMatrixForNewMap.Cell>> i = grid.getMatrixIterator(); i.hasNext(); y++)
			for (ScalableMatrixForNewMap.Cell cell : i.next())
				if (!cell.isEmpty())
					return y;
		return -1;
	}

	/** The map of what to see's first category, once its three places are drawn. */
	private static TrentinoMappaFragmentGroupActivity mapOfTheFirstCategory(TrentinoHomeActivity home) throws Exception {
		home.onClickCosaVedere(null);
		AppHost.idle(300);
		openRow(home, 0);
		top(home).findViewById(R.id.list_map_button).performClick();
		TrentinoMappaFragmentGroupActivity m = (TrentinoMappaFragmentGroupActivity) AppHost.followStartedActivity(home);
		// Waits up to five seconds for the category's three places to be drawn.
		assertTrue(AppHost.waitFor(() -> map(m).getMarkers().size() == 3, 5000));
		return m;
	}

	private static GoogleMap map(TrentinoMappaFragmentGroupActivity m) {
		return ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static Marker marker(GoogleMap map, String title) {
		for (Marker k : map.getMarkers())
			if (title == null ? k.getTitle() == null : title.equals(k.getTitle()))
				return k;
		return null;
	}

	private static int singles(GoogleMap map) {
		// Counts titled markers, so the result rises when a group is split into its places.
		int n = 0;
		for (Marker k : map.getMarkers())
			if (k.getTitle() != null)
				n++;
		return n;
	}
}
