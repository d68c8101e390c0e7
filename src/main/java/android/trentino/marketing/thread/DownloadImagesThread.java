package android.trentino.marketing.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.FileStorageManager;
import android.trentino.marketing.utils.HttpRequest;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A thread to download images
 * 
 *
 */
public class DownloadImagesThread extends Thread {
	
	/**
	 * Starts as true, so isWorking is false until iterate begins and false again once it ends.
	 */
	private boolean stop = true;
	private Context context;
	private Iterator<String> iterator = null;
	
	private String areaid;

	/**
	 * Constructs a new DownloadImagesThread
	 * @param context Android context
	 */
	public DownloadImagesThread(Context context) {
		this.context = context;
		
		this.areaid = null;
	}
	
	/**
	 * Constructs a new DownloadImagesThread
	 * @param context Android context
	 * @param areaid string of area id
	 */
	public DownloadImagesThread(Context context, String areaid) {
		this.context = context;
		
		this.areaid = areaid;
	}
	
	@Override
	public void run() {
		
		SharedPreferences prefs = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);

        String doveStare = prefs.getString("doveStare", "");

        try {

            DBManager db = DBManager.getInstance(context);
            
            // No area id means app images from a list. An area id equal to the stored "doveStare"
            // value means hotel images. Any other area id means item images for that area.
            if(areaid == null) {
            	downloadImagesByArray(db.getDownloadImagesForApp());
            } else if(areaid.equals(doveStare)) {
            	downloadImagesByCursor(db.getDownloadImagesForHotels(), true);
            } else {
            	downloadImagesByCursor(db.getDownloadImagesForItems(areaid), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}
	
	/**
	 * Returns if the thread is currently running
	 * @return the status
	 */
	public boolean isWorking() {
		return !stop;
	}
	
	/**
	 * Stops the downloads
	 */
	public void stopDownload() {
		// Only sets a flag. The download in progress finishes, and the loop exits before starting
		// the next one.
		stop = true;
	}
	
	private void downloadImagesByArray(ArrayList<String> urls) {
		
		//no images to download
		if(urls == null || urls.size() == 0) {
			return;
		}
		
		//iterator on array
		iterator = urls.iterator();
		
		iterate();
		
	}
	
	private void downloadImagesByCursor(Cursor cursor, boolean isHotel) {
		//no images to download
		if(cursor == null || cursor.getCount() < 1) {
			return;
		}
		
		//iterator on the cursor
		iterator = new CursorWrapper(cursor, isHotel);
		
		iterate();
		cursor.close();
		
	}
	
	/**
	 * Iterate through downloads
	 */
	private void iterate() {
		// Runs on this thread and blocks until every URL is handled or a stop is requested.
		if(iterator != null) {
			stop = false;
			
			//iterate on all images
			while(iterator.hasNext() && !stop) {
				download(iterator.next());
			}
			
			// Reset on both normal completion and stop, so isWorking then reports false.
			stop = true;
		}
	}
	
	private void download(String url) {	
		String fileName = FileStorageManager.getFileNameFromURL(url);
		File file = FileStorageManager.readFileFromExternalStorage(context, "Pictures", fileName);
		
		// Files already in "Pictures" are skipped, so a rerun fetches only missing images. A
		// failed URL is logged, and the loop moves on to the next one.
		if(file == null) {
			
			InputStream is = null;
			try {
				HttpRequest httpRequest = HttpRequest.getInstance();
				
				Log.d("Download", url);			
				is = httpRequest.executeGETRequest(url);
				
				FileStorageManager.writeFileInExternalStorage(context, "Pictures", fileName, is, false);
				
				is.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if(is != null)
						is.close();
				} catch (Exception ex) {
				}
			}

		}
	}
	
	/**
	 * Iterator wrapper for Cursor object
	 *
	 */
	class CursorWrapper implements Iterator<String> {
		
		private Cursor cursor;
		private int counter;
		private boolean isHotel;
		
		/**
		 * Constructs a new CursorWrapper
		 * @param cursor Cursor object for iteration
		 * @param isHotel true if the cursor contains hotels, false otherwise 
		 */
		public CursorWrapper(Cursor cursor, boolean isHotel) {
			this.cursor = cursor;
			this.isHotel = isHotel;
		}

		@Override
		public boolean hasNext() {
			// counter starts at 0 and counts rows already returned, so each row is produced
			// exactly once.
			return counter < cursor.getCount();
		}

		@Override
		public String next() {
			// A Cursor starts before its first row, so the first call must move to the first row
			// rather than the next one.
			if(counter == 0)
				cursor.moveToFirst();
			else
				cursor.moveToNext();
			
			counter++;
			
			// The base URL is read for every item. For base b and hotel image x.jpg, the result is
			// b + "hotels/iphone/x.jpg".
			String urlpath = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE).getString("image_base_url", "");
			if(isHotel) {
				urlpath += "hotels/iphone/";
			} else {
				urlpath += "items/iphone/";
			}
			
			return urlpath + cursor.getString(cursor.getColumnIndex("imageName"));
		}

		@Override
		public void remove() {
			//do nothing
		}
		
	}

}
