/*
 * Robolectric tests open the media section's three categories from the home activity: the photo
 * grid and its full-screen pager with captions, the video list that hands a video to a view
 * intent, and the webcam list with its image. Another test drives the three thumbnail downloaders
 * against the content server, and one builds ViewPagerAdapter from a MatrixCursor or an array of
 * names. An image counts as loaded only when its drawable is a BitmapDrawable whose centre pixel,
 * masked to RGB, equals the expected colour. The helpers walk views depth-first, click rows
 * through freshly built adapter views and wait on AppHost between steps.
 */
package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.adapter.ViewPagerAdapter;
import android.trentino.marketing.home.fragment.TrentinoGalleryFragment;
import android.trentino.marketing.home.fragment.TrentinoGalleryImageFragment;
import android.trentino.marketing.home.fragment.TrentinoGalleryVideoFragment;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.trentino.marketing.home.fragment.TrentinoWebcamImageFragment;
import android.trentino.marketing.utils.QueuedThumbnailDownloader;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.trentino.marketing.utils.ThumbnailDownloaderNoCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import it.sybevia.android.it.R;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

	@SuppressWarnings("unchecked")
	private static <T extends View> T first(View root, Class<T> c) {
		// Depth-first: returns the root itself when it matches; a null root, or a tree with no
		// match, gives null.
		if (root == null || c.isInstance(root))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = first(((ViewGroup) root).getChildAt(i), c);
				if (v != null)
					return v;
			}
		return null;
	}

	private static void clickRow(AdapterView<?> list, int position) {
		// Clicks with a newly built row and the adapter's own id, then waits for the fragment
		// change or started activity.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppHost.idle(500);
	}

	private static void back(TrentinoHomeActivity home) {
		// Sends a back key down to the activity, which pops one fragment level here, then waits
		// for the change.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.idle(500);
	}

	/** Swiped on: the pager scrolls as it is drawn, and settles on the page. */
	private static void swipeTo(ViewPager pager, int page) {
		// Smooth scroll to the page; the predicate always returns false, so waitFor spends the
		// full second calling computeScroll, which advances the scroll as drawing would.
		pager.setCurrentItem(page, true);
		AppHost.waitFor(() -> {
			pager.computeScroll();
			return false;
		}, 1000);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The image shows a picture of the given colour from the content server. */
	private static boolean downloaded(ImageView v, int rgb) {
		if (v == null || !(v.getDrawable() instanceof BitmapDrawable))
			return false;
		android.graphics.Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// Masking with 0xffffff drops alpha, so only the RGB of the centre pixel is compared.
		return (b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff) == rgb;
	}

	/** The media section's categories, and the one in the given row opened. */
	private static Fragment openCategory(TrentinoHomeActivity home, int row) {
		ListView categories = (ListView) home.getStackTopFragment().getView().findViewById(R.id.list_listview);
		// The section has three categories, opened here by row: 0 photos, 1 videos, 2 webcams.
		assertEquals(3, categories.getAdapter().getCount());
		clickRow(categories, row);
		return home.getStackTopFragment();
	}

	@Test
	public void mediaGalleryPagerWithCaptionsVideosAndWebcams() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();

		home.onClickGalleriaMedia(null);
		AppHost.idle(500);
		// the photos: a grid of the gallery's thumbnails
		Fragment grid = openCategory(home, 0);
		assertTrue(grid instanceof TrentinoGalleryImageFragment);
		// The grid is the first AbsListView under the fragment, whatever its concrete class.
		AbsListView cells = first(grid.getView(), AbsListView.class);
		assertEquals(4, cells.getAdapter().getCount());
		// Waits for the grid to lay out a cell and for the first ImageView in it to show the
		// downloaded picture.
		assertTrue(AppHost.waitFor(() -> cells.getChildCount() > 0
				&& downloaded(first(cells.getChildAt(0), ImageView.class), 0x7d4ea6), 10000));

		// a photo opens full screen at its page, with its caption; the next page shows the next one
		clickRow(cells, 1);
		Fragment gallery = home.getStackTopFragment();
		assertTrue(gallery instanceof TrentinoGalleryFragment);
		ViewPager pager = first(gallery.getView(), ViewPager.class);
		assertEquals(1, pager.getCurrentItem());
		// The caption is taken as the pager's sibling, child 1 of the pager's parent.
		TextView caption = (TextView) ((ViewGroup) pager.getParent()).getChildAt(1);
		assertEquals("The Marmolada from Canazei", caption.getText().toString());
		swipeTo(pager, 2);
		assertEquals("The Sella group", caption.getText().toString());
		ImageView photo = null;
		// The visible page is the child whose left edge equals the pager's scroll offset once the
		// swipe has settled.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				photo = (ImageView) pager.getChildAt(i);
		final ImageView shown = photo;
		assertTrue(AppHost.waitFor(() -> downloaded(shown, 0x7d4ea6), 10000));

		// the videos: their titles, and a video opens in the viewer
		back(home);
		back(home);
		Fragment videos = openCategory(home, 1);
		assertTrue(videos instanceof TrentinoGalleryVideoFragment);
		ListView videoList = first(videos.getView(), ListView.class);
		assertEquals("Summer in Val di Fassa", text(videoList.getAdapter().getView(1, null, videoList), R.id.video_title_row));
		clickRow(videoList, 1);
		// The video row starts an ACTION_VIEW intent whose data is the video's web address.
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://www.youtube.com/watch?v=fassaVideo2", play.getDataString());

		back(home);
		// the webcams: their list, and a webcam's image
		Fragment webcams = openCategory(home, 2);
		assertTrue(webcams instanceof TrentinoListFragment);
		ListView camList = (ListView) webcams.getView().findViewById(R.id.list_listview);
		assertEquals(3, camList.getAdapter().getCount());
		assertEquals("Vigo - Ciampedie", text(camList.getAdapter().getView(1, null, camList), R.id.listitem_title));
		clickRow(camList, 1);
		assertTrue(home.getStackTopFragment() instanceof TrentinoWebcamImageFragment);
		// The webcam image is found by class: the first TouchImageView under the fragment.
		ImageView cam = first(home.getStackTopFragment().getView(), android.trentino.marketing.utils.TouchImageView.class);
		assertTrue(AppHost.waitFor(() -> downloaded(cam, 0x707880), 10000));
	}

	@Test
	public void thumbnailLoadersGiveAViewItsImage() throws Exception {
		AppHost.pointAtServer();
		// The base address is built from the host of the server that AppHost.pointAtServer sets
		// up.
		String base = "http://" + AppHost.server().getHost() + "/images/";
		// a recycled view asked for another image while its first one is on its way
		ImageView cached = new ImageView(AppHost.app()), plain = new ImageView(AppHost.app());
		ThumbnailDownloader d = new ThumbnailDownloader(AppHost.app());
		d.download(base + "items/iphone/i1001_1.png", cached);
		// Two requests reach the same view back to back; the wait only passes once the view shows
		// a picture with the expected colour.
		d.download(base + "hotels/iphone/h2001_1.png", cached);
		assertTrue(AppHost.waitFor(() -> downloaded(cached, 0x3b6ea8), 10000));
		ThumbnailDownloaderNoCache n = new ThumbnailDownloaderNoCache(AppHost.app());
		n.download(base + "items/iphone/i1001_2.png", plain);
		n.download(base + "hotels/iphone/h2001_2.png", plain);
		assertTrue(AppHost.waitFor(() -> downloaded(plain, 0x3b6ea8), 10000));
		// the gallery's queued loader asked for a thumbnail as its worker goes to wait
		QueuedThumbnailDownloader q = new QueuedThumbnailDownloader(AppHost.app());
		// Reflection reads the private queueManager field to get the loader's worker thread.
		java.lang.reflect.Field f = QueuedThumbnailDownloader.class.getDeclaredField("queueManager");
		f.setAccessible(true);
		Thread worker = (Thread) f.get(q);
		ImageView thumb = new ImageView(AppHost.app());
		// Holds the worker's monitor and polls until it leaves NEW and RUNNABLE, that is, until it
		// is blocked or waiting; the request is queued at that moment and must still be served.
		synchronized (worker) {
			while (worker.getState() == Thread.State.NEW || worker.getState() == Thread.State.RUNNABLE)
				Thread.sleep(1);
			q.download(base + "items/iphone/i1002_1.png", thumb);
		}
		assertTrue(AppHost.waitFor(() -> downloaded(thumb, 0x4f9a3c), 10000));
	}

	@Test
	public void theCaptionFadesInOnATitledPageAfterAnUntitledOne() throws Exception {
		TrentinoHomeActivity home = AppHost.startWithData();
		// An empty title on gallery image 6102 creates an untitled page; swiping to page 2 must
		// then show that page's caption and make it visible.
		DetailJobsTest.sql("UPDATE galleryImages SET title = '' WHERE guid = ?", "6102");
		home.onClickGalleriaMedia(null);
		AppHost.idle(500);
		clickRow(first(openCategory(home, 0).getView(), AbsListView.class), 1);
		ViewPager pager = first(home.getStackTopFragment().getView(), ViewPager.class);
		TextView caption = (TextView) ((ViewGroup) pager.getParent()).getChildAt(1);
		swipeTo(pager, 2);
		assertEquals("The Sella group", caption.getText().toString());
		assertEquals(View.VISIBLE, caption.getVisibility());
	}

	@Test
	public void imagePagerReadsTheRowOrNameOfThePageWhateverItsType() {
		MatrixCursor rows = new MatrixCursor(new String[] { "imageName" });
		rows.addRow(new Object[] { "a.jpg" });
		// The second row has an empty name, so the adapter must also handle a blank page.
		rows.addRow(new Object[] { "" });
		ViewPagerAdapter items = new ViewPagerAdapter(AppHost.app(), rows, ViewPagerAdapter.TYPE_ITEM);
		// the next page built ahead
		items.instantiateItem(new ViewPager(AppHost.app()), 1);
		// For TYPE_ITEM the URL is the row's imageName under items/iphone/.
		assertEquals("items/iphone/a.jpg", items.getImageURL(0));
		// The gallery type counts every cursor row, the empty name included.
		assertEquals(2, new ViewPagerAdapter(AppHost.app(), rows, ViewPagerAdapter.TYPE_GALLERY).getCount());
		// The array constructor with TYPE_HOTEL counts the names it was given, here one.
		assertEquals(1, new ViewPagerAdapter(null, AppHost.app(), new String[] { "h.jpg" }, ViewPagerAdapter.TYPE_HOTEL, null).getCount());
	}
}
