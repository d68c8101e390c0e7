/*
 * Pages through images in one of two modes: rows of a cursor with an imageName column, or an array
 * of image names. Each image URL joins the stored "image_base_url" preference, a path prefix
 * picked by type, and the image name. The items array holds the live page views by position:
 * instantiateItem fills a slot and destroyItem clears it. downloadImage reads that array to cancel
 * downloads for pages that are not next to the one being loaded.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.CustomViewPager;
import android.trentino.marketing.utils.ScaledImageDownloader;
import android.trentino.marketing.utils.TouchImageView;
import android.view.View;
import android.widget.ImageView;

import it.sybevia.android.it.R;

public class ViewPagerAdapter extends PagerAdapter {
	
	/**
	 * These constants pick the URL path prefix in each constructor.
	 */
	public static final int TYPE_HOTEL = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_ROOM = 2;
	public static final int TYPE_GALLERY = 3;
	public static final int TYPE_STAGE = 4;
	
	private int type = TYPE_GALLERY;
	
	/**
	 * Sized to at least one slot, so the single placeholder page of an empty cursor still has a
	 * place.
	 */
	private ImageView[] items = null;
	private Context context;
	private Cursor cursor;
	private final ScaledImageDownloader thumbDownloader;
	private String urlpath;
	/**
	 * Being non-null selects array mode in getCount, getImageURL and instantiateItem; otherwise
	 * the cursor is used.
	 */
	private String[] image;
	private View.OnClickListener listener;

	/**
	 * The cursor must not be null, since its row count sizes items. In this mode the gallery
	 * prefix adds "thumb_", so gallery names resolve to thumbnail files.
	 */
	public ViewPagerAdapter(Context c, Cursor cursor, int type) {
		this.context = c;
		this.cursor = cursor;
		this.type = type;
		thumbDownloader = new ScaledImageDownloader(this.context);
		thumbDownloader.setPlaceHolder(R.drawable.loading_image_big);

		if(type == TYPE_HOTEL)
			urlpath = "hotels/iphone/";
		else if (type == TYPE_ITEM)
			urlpath =  "items/iphone/"; 
		else if (type == TYPE_ROOM)
			urlpath = "rooms/iphone/"; 
		else if (type == TYPE_GALLERY)
			urlpath = "/gallery/iphone/thumb_";
		else if (type == TYPE_STAGE)
			urlpath = "stages/iphone/";
		// An empty cursor gives one slot rather than zero.
		items = new ImageView[Math.max(1,cursor.getCount())];
	}
	
	public ViewPagerAdapter(ViewPager parent, Context c, String[] guids, int type, View.OnClickListener listener) {
		this.context = c;
		this.image = guids;
		this.type = type;
		this.listener = listener;
		thumbDownloader = new ScaledImageDownloader(this.context);
		thumbDownloader.setPlaceHolder(R.drawable.loading_image_big);

		// Unlike the cursor constructor, the gallery prefix here has no leading slash and no
		// "thumb_", so full-size images are loaded.
		if(type == TYPE_HOTEL)
			urlpath = "hotels/iphone/";
		else if (type == TYPE_ITEM)
			urlpath =  "items/iphone/"; 
		else if (type == TYPE_ROOM)
			urlpath = "rooms/iphone/"; 
		else if (type == TYPE_GALLERY)
			urlpath = "gallery/iphone/";
		else if (type == TYPE_STAGE)
			urlpath = "stages/iphone/";
			
		items = new ImageView[Math.max(1,guids.length)];
	}

	/**
	 * Loading page 3 keeps any downloads for pages 2, 3 and 4 and cancels those of every other
	 * live page.
	 */
	private void downloadImage(ImageView img, int pos){
		String imageRef = image[pos];
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		// If the base is not stored, the URL starts at the type prefix alone.
		String base = settings.getString("image_base_url", "");
		String url = base+urlpath+imageRef;
		
		// cancel pending downloads for pages not adjacent to the current one
		for(int i=0;i<items.length;i++){
			ImageView item = items[i];
			if(item == null)
				continue;
			if(i != pos && i != pos - 1 && i != pos + 1) {
				thumbDownloader.cancelDownload(item);
			}
		}
		thumbDownloader.download(url, img);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        // Clearing the slot keeps downloadImage from cancelling on a view the pager has already
        // removed.
        items[position] = null;
        System.gc();
	}

	@Override
	public void finishUpdate(View container) {}

	@Override
	public int getCount() {
		// A guid array counts its entries. A cursor counts its rows, with a minimum of 1 so an empty
		// cursor still shows the placeholder.
		return image != null ? image.length : cursor.getCount() == 0 ? 1 : cursor.getCount();
	}
	
	/**
	 * Works in both modes; in cursor mode it moves the shared cursor, so a later read sees the row
	 * at position.
	 */
	public String getImageURL(int position) {
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String base = settings.getString("image_base_url", "");
		// With a cursor, this reads the row at position.
		if(image == null)
			cursor.moveToPosition(position);
		String guid = (image != null) ? image[position] : cursor.getString(cursor.getColumnIndex("imageName"));
		
		return base + urlpath + guid;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		
		if(image != null) {
			// The container must be a CustomViewPager, or the cast throws.
			TouchImageView item = new TouchImageView(context, (CustomViewPager) container);
			// The placeholder shows until the download finishes.
			item.setImageResource(R.drawable.loading_image_big);
			
			downloadImage(item, position);
			
			if(listener != null)
				item.setOnClickListener(listener);
			
			((ViewPager) container).addView(item);
			
			items[position] = item;				
			return item;
			
		}
		else {
			ImageView item = new ImageView(context);
			item.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			// An empty cursor yields the one placeholder page that getCount reports.
			if(cursor.getCount() == 0) {
				item.setImageResource(R.drawable.loading_image_big);
			}
			else {
				// Moves the shared cursor to the page's row.
				cursor.moveToPosition(position);
				String imageRef = cursor.getString(cursor.getColumnIndex("imageName"));
				// A row with a missing or empty name shows the placeholder and starts no download.
				if(imageRef == null || imageRef.equals("")) {
					item.setImageResource(R.drawable.loading_image_big);
				}
				else {
					String base = settings.getString("image_base_url", "");
					String url = base+urlpath+imageRef;
					thumbDownloader.download(url, item);
				}
			}
			((ViewPager) container).addView(item);
			items[position] = item;
			return item;
		}
	}
	
	private void setPreview(int position, ImageView img){
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String imageRef = image[position];
		if(imageRef == null || imageRef.equals(""))
			return;
		String base = settings.getString("image_base_url", "");
		String urlFull = base+urlpath+imageRef;
		String baseThumb = "http://media.example/get_image/";
		String urlPre=baseThumb+"gallery/iphone/thumb_"+imageRef;
		thumbDownloader.setPreview(urlFull, urlPre, img);
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		 // This matches because instantiateItem returns the page view itself as its key.
		 return view == object;
	}

	@Override
	public void restoreState(Parcelable parcel, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		// No state is saved, so pages are rebuilt from the adapter's data each time.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
