/*
 * Loads a thumbnail for a URL into an ImageView, checking two in-memory caches first, then a file
 * in external storage under "Pictures", and downloading into that file as a last resort. download
 * registers the view in currentImageViews, and setImageView only applies a bitmap to a registered
 * view and then unregisters it. A miss starts a BitmapDownloaderTask, and the drawable set on the
 * view holds a weak reference to that task, so the view itself records which download it is
 * waiting for. When the task finishes, it reads the file back and applies the result only if the
 * view is still registered and still shows that task's drawable.
 */
package android.trentino.marketing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThumbnailDownloader {
	
	/**
	 * Static, so the two-argument constructor changes it for every instance; removeEldestEntry
	 * reads it on each insert.
	 */
	private static int HARD_CACHE_CAPACITY = 5;	
	
	protected Context context;
	protected boolean hasPlaceHolder = false;
	protected int resPlaceHolder = -1;
	private HttpRequest httpRequest = HttpRequest.getInstance();
	/**
	 * Views waiting for an image; a view is dropped once it gets a bitmap or is cancelled, so a
	 * late result for it is ignored. Every access locks on this list.
	 */
	private ArrayList<ImageView> currentImageViews = new ArrayList<ImageView>();
	
	/**
	 * Static, so every instance shares it; it holds bitmaps pushed out of a hard cache, and the
	 * garbage collector may clear them.
	 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>>
	sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY);
	
	/**
	 * Access-ordered (third argument true), so the eldest entry is the least recently used one;
	 * with capacity 5, a sixth put makes size 6 > 5 and the eldest moves to the soft cache.
	 */
	private final HashMap<String, Bitmap> sHardBitmapCache =
			new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY, 0.75f, true) {
		private static final long serialVersionUID = 2151930915744516986L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to soft reference cache
				sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			} else
				return false;
		}
	};
	
	public ThumbnailDownloader(Context c) {
		context = c;
	}
	
	
	public ThumbnailDownloader(Context c, int cache_size) {
		context = c;
		HARD_CACHE_CAPACITY = cache_size;
	}
	
	/**
	 * Takes effect only for calls made after it; it is used for the waiting drawable, for a
	 * missing image in setImageIfExist and for a result that is not a valid bitmap.
	 */
	public void setPlaceHolder(int resId) {
		resPlaceHolder = resId;
		hasPlaceHolder = true;
	}
	
	public void download(String url, ImageView imageView) {
		// The isCurrent check keeps a view from being listed twice when it is bound again before
		// its image arrives.
		synchronized (currentImageViews) {
			if(!isCurrent(imageView))
				currentImageViews.add(imageView);
        }
		// The same image already on its way (a view bound again, as a grid measures its first
		// cell and then lays it out) is left to come: its file may still be half written.
		BitmapDownloaderTask pending = getBitmapDownloaderTask(imageView);
		if (pending != null && url != null && url.equals(pending.url))
			return;
		Bitmap bitmap = getBitmapFromLocalStorage(url);
		if(bitmap == null) {
			forceDownload(url, imageView);
		} else {
			// A hit still stops a task of this view for a different URL; otherwise that task could
			// finish later and replace this bitmap.
			cancelPotentialDownload(url, imageView);
			setImageView(imageView, bitmap);
		}
	}
	
	/**
	 * Neither registers the view nor starts a download, so it only shows what is already in memory
	 * or on disk, falling back to the placeholder.
	 */
	public void setImageIfExist(String url, ImageView imageView) {
		Bitmap bitmap = getBitmapFromLocalStorage(url);
		if(bitmap == null) {
			if(hasPlaceHolder)
				imageView.setImageResource(resPlaceHolder);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Stopping the task cancels it, so onPostExecute does not run; unregistering the view also
	 * blocks any bitmap still on its way to it.
	 */
	public void cancelDownload(ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        if (bitmapDownloaderTask != null) {
            bitmapDownloaderTask.stop();
        }
        synchronized (currentImageViews) {
        	currentImageViews.remove(imageView);
        }
	}
	
	/**
	 * Linear equals scan; callers must hold the currentImageViews lock, and each caller here does.
	 */
	private boolean isCurrent(ImageView imageView) {
		boolean found = false;
		for(int i = 0; i < currentImageViews.size(); i++) {
			if(currentImageViews.get(i).equals(imageView)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Memory is checked before disk; a bitmap decoded from the file is put in the hard cache, so
	 * the next lookup for the same URL is served from memory. A decode error is printed and yields
	 * null.
	 */
	private Bitmap getBitmapFromLocalStorage(String url) {
		Bitmap bitmap = null;
		if(url!=null) {
			bitmap = getBitmapFromCache(url);
		}
		if (bitmap==null) {
			String fileName = FileStorageManager.getFileNameFromURL(url);
			File file = FileStorageManager.readFileFromExternalStorage(context, "Pictures", fileName);
			if(file!=null) {
				try {
					bitmap = getBitmapFromFile(file);
					if(bitmap!=null) {
						addBitmapToCache(url, bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Applies the bitmap at most once per registration, because the view is removed in the same
	 * locked step.
	 */
	private void setImageView(ImageView imageView, Bitmap bitmap) {
		synchronized (currentImageViews) {
			if(isCurrent(imageView)) {
				imageView.setImageBitmap(bitmap);
				currentImageViews.remove(imageView);
			}
		}
	}
	
	//DOWNLOAD METHODS -----------
	protected void forceDownload(String url, ImageView imageView) {
		// State sanity: url is guaranteed to never be null in DownloadedDrawable and cache keys.
        if (url == null || url.equals("")) {
        	// A null URL never matches a task's URL, so any pending task of the view is stopped,
        	// and the view keeps its current drawable.
        	cancelPotentialDownload(url, imageView);
            return;
        }
        // A pending task of the view for another url is stopped, and the new one starts.
        if (cancelPotentialDownload(url, imageView)) {
            // The drawable is set before execute, so when the task finishes,
            // getBitmapDownloaderTask(imageView) returns this task unless the view was bound
            // again.
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, url);
            if(hasPlaceHolder) {
            	DownloadedDrawablePlaceHolder downloadedDrawable = new DownloadedDrawablePlaceHolder(context, task, resPlaceHolder);
            	imageView.setImageDrawable(downloadedDrawable);
            } else {
            	DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                imageView.setImageDrawable(downloadedDrawable);
            }
            task.execute();
        }
	}
	
	/**
	 * Example: the view waits on a task for "a"; a call with "b" stops it and returns true, so a
	 * new task starts; a call with "a" returns false and the running task is kept.
	 */
	protected static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            if (url != null && url.equals(bitmapDownloaderTask.url))
                return false;
            bitmapDownloaderTask.stop();
        }
        return true;
	}

	/**
	 * Returns null when the view's drawable is not one of the two waiting drawables, or when the
	 * weak reference has been cleared.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            } else
            	if(drawable instanceof DownloadedDrawablePlaceHolder) {
	            	DownloadedDrawablePlaceHolder downloadedDrawable = (DownloadedDrawablePlaceHolder)drawable;
	                return downloadedDrawable.getBitmapDownloaderTask();
	            }
        }
        return null;
	}	

	/**
	 * Called when a task finishes, whether or not its bitmap was applied, and from onCancelled
	 * when a task is stopped.
	 */
	protected void onPostDownload(String url) {
		//Per funzioni di callback , override del metodo nelle classi che estendono. 
	}
	
	//CACHE METHODS -------------
	protected void addBitmapToCache(String url, Bitmap bitmap) {
        // The hard cache is a plain LinkedHashMap, so puts are synchronized; null bitmaps are not
        // stored.
        if (bitmap != null) {
            synchronized (sHardBitmapCache) {
                sHardBitmapCache.put(url, bitmap);
            }
        }
    }
	
	protected Bitmap getBitmapFromCache(String url) {
	    // First try the hard reference cache
		synchronized (sHardBitmapCache) {
            // A soft-cache hit is returned but not moved back into the hard cache; a cleared
            // reference is removed so the map does not keep empty entries.
            final Bitmap bitmap = sHardBitmapCache.get(url);
            if (bitmap != null) {
                // Bitmap found in hard cache, move it up to be recently used
                sHardBitmapCache.remove(url);
                sHardBitmapCache.put(url, bitmap);
                return bitmap;
            }
	    }
	    
	    // Then try the soft reference cache
	    SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
	    if (bitmapReference != null) {
	        final Bitmap bitmap = bitmapReference.get();
	        if (bitmap != null) {
	            // Bitmap found in soft cache
	            return bitmap;
	        } else {
	            // Soft reference has been Garbage Collected
	            sSoftBitmapCache.remove(url);
	        }
	    }
	    
	    return null;
	}
	
	protected Bitmap getBitmapFromFile(File file) throws FileNotFoundException, IOException {
		Bitmap ret = null;
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Purgeable decoding lets the system free the pixel memory and decode it again from
			// the shared input when needed.
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			ret = BitmapFactory.decodeStream(in, null, opt);
		} catch (Exception e) {
			// Any decode failure, such as running out of memory, yields null; only closing the
			// stream can throw out of this method.
			System.gc();
			ret = null;
		} finally {
			if(in != null)
				in.close();
		}
		return ret;
	}
	
	/**
	 * Also empties the static soft cache used by other instances; the files on disk are kept.
	 */
	public void clearCache() {
		sHardBitmapCache.clear();
		sSoftBitmapCache.clear();
	}
	
	//INTERNAL CLASSES ------------
	static class DownloadedDrawablePlaceHolder extends BitmapDrawable {
	    /**
	     * Weak, so a waiting drawable does not keep a stopped task alive; once the task is
	     * collected, the view counts as having no task.
	     */
	    private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

	    public DownloadedDrawablePlaceHolder(Context c,BitmapDownloaderTask bitmapDownloaderTask, int resId) {
	    	// The placeholder resource is decoded again for each new task.
	    	super(c.getResources(), BitmapFactory.decodeResource(c.getResources(), resId));
	        bitmapDownloaderTaskReference =
	            new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
	    }

	    public BitmapDownloaderTask getBitmapDownloaderTask() {
	        return bitmapDownloaderTaskReference.get();
	    }
	}
	
	/**
	 * Dark grey fill shown while waiting when no placeholder is set; it carries the same weak task
	 * reference.
	 */
	static class DownloadedDrawable extends ColorDrawable {
	    private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

	    public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
	        super(Color.DKGRAY);
	        bitmapDownloaderTaskReference =
	            new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
	    }

	    public BitmapDownloaderTask getBitmapDownloaderTask() {
	        return bitmapDownloaderTaskReference.get();
	    }
	}
	
	/**
	 * An inner class, so it uses the outer instance's context, shared HttpRequest and view list.
	 * The background step only writes the file; onPostExecute reads it back through
	 * getBitmapFromLocalStorage.
	 */
	protected class BitmapDownloaderTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ImageView> imageViewReference;
	    private String url;
	    /**
	     * Written on the background thread and read by stop on the UI thread, hence volatile.
	     */
	    private volatile boolean downloading;
	    
	    public BitmapDownloaderTask(ImageView imageView, String url) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        this.url = url;
	    }	    
	    
	    @Override
	    protected Void doInBackground(Void... params) {
	    	downloading = true;
	    	InputStream is = null;
	    	try {
	    		is = httpRequest.executeGETRequest(url);
	    		
	    		String fileName = FileStorageManager.getFileNameFromURL(url);
				// The file name is derived from the URL the same way as in
				// getBitmapFromLocalStorage, so the read after the download finds this file.
				FileStorageManager.writeFileInExternalStorage(context, "Pictures", fileName, is, false);
				// Closing gives the connection back also when the file was not written.
				is.close();
	    	} catch (Exception e) {
	    		// Failures are logged and swallowed; onPostExecute still runs, finds no file, and
	    		// leaves the view unchanged.
	    		Log.d("ThumbnailDownloader/getRemoteThumb","Non raggiungibile : "+url);
	    		try {
	    			if(is != null)
	    				is.close();
	    		} catch (Exception ex) {
	    		}
			}
	    	downloading = false;
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	        if (!isCancelled() && imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();
	            Bitmap bitmap = null;
	            synchronized (currentImageViews) {
	            	// The file is read only for a view that is still registered, so a cancelled
	            	// view costs no decode.
	            	if(isCurrent(imageView)) {
	            		//Quando terminato il download viene scritto il file, non faccio piu una doppia lettura ma faccio una sola chiamata per leggerlo dal file
	            		bitmap = getBitmapFromLocalStorage(url);
	            	}
				}
	            if(bitmap!=null) {
		            // Change bitmap only if this process is still associated with it
		            BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		            // The view may have been bound to another URL meanwhile; in that case its
		            // drawable points to a newer task and this result is dropped.
		            if ((this == bitmapDownloaderTask)) {
		            	// A bitmap with zero width or height is not applied; the placeholder is
		            	// shown instead when one is set.
		            	if(bitmap!=null && isImage(bitmap)) {
		            		setImageView(imageView, bitmap);
		            	}
		            	else
		            	if(hasPlaceHolder) {
		            		imageView.setImageResource(resPlaceHolder);
		            	}
		            } 
	            }
	        }
	        onPostDownload(url);
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	// A stopped task is done too, so a queue waiting for it moves on.
	    	onPostDownload(url);
	    }
	    
	    public void stop() {
	    	// Interrupts the background thread if it is running; isCancelled then holds, so
	    	// onCancelled runs instead of onPostExecute.
	    	super.cancel(true);
	    	// The shared request is this task's only while it downloads: a task still waiting must
	    	// not abort another view's download.
	    	if (downloading)
	    		httpRequest.abort();
		}
	}
	
	/**
	 * A bitmap counts as an image only if both sides are positive; an exception while reading the
	 * size counts as not an image.
	 */
	private boolean isImage(Bitmap bitmap) {
		boolean isImage = false;
		try {
			if(bitmap.getWidth()>0 && bitmap.getHeight()>0) {
				isImage = true;
			}
		} catch (Exception e) {
			isImage = false;
		}
		return isImage;
	}
	
}
