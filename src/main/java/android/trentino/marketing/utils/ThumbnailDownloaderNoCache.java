/*
 * Loads thumbnails into ImageViews the same way as the cached downloader: memory caches first,
 * then a file under "Pictures", then a background download into that file. The difference is that
 * the downloaded file is deleted once its bitmap is shown or its task is stopped. Deleting the
 * file leaves the bitmap in the hard and soft caches, so a repeat request is served from memory
 * until it is evicted or collected, and downloaded again after that. A view is registered in
 * currentImageViews when requested, and a result is applied only to a registered view whose
 * drawable still points at the finishing task.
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

//Download della thumbnail come in ThumbnailDownloader.java, ma il file salvato viene eliminato dopo la visualizzazione o l'annullamento
public class ThumbnailDownloaderNoCache {
	
	/**
	 * Static, so the two-argument constructor changes the hard cache capacity for every instance.
	 */
	private static int HARD_CACHE_CAPACITY = 5;	
	
	protected Context context;
	protected boolean hasPlaceHolder = false;
	protected int resPlaceHolder = -1;
	private HttpRequest httpRequest = HttpRequest.getInstance();
	/**
	 * Views waiting for a bitmap, locked on the list itself; setImageView removes one entry of a
	 * view when it applies a bitmap, and cancelDownload removes one as well.
	 */
	private ArrayList<ImageView> currentImageViews = new ArrayList<ImageView>();
	
	/**
	 * Static and shared by every instance; it holds bitmaps evicted from a hard cache until the
	 * garbage collector clears them.
	 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>>
	sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY);
	
	/**
	 * Access-ordered, so the least recently used entry is evicted first; with capacity 5, a sixth
	 * put moves the eldest into the soft cache.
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
	
	public ThumbnailDownloaderNoCache(Context c) {
		context = c;
	}
	
	
	public ThumbnailDownloaderNoCache(Context c, int cache_size) {
		context = c;
		HARD_CACHE_CAPACITY = cache_size;
	}
	
	/**
	 * Affects only later calls; the placeholder is used while waiting and when a downloaded result
	 * is not a valid bitmap.
	 */
	public void setPlaceHolder(int resId) {
		resPlaceHolder = resId;
		hasPlaceHolder = true;
	}
	
	/**
	 * The view is registered before lookup so that later callbacks accept it. On a hit, a
	 * pending task for another url is stopped, and stopping it also deletes that url's file.
	 */
	public void download(String url, ImageView imageView) {
		// Each call adds the view, even if it is already listed, because there is no isCurrent
		// check here.
		synchronized (currentImageViews) {
			currentImageViews.add(imageView);
        }
		Bitmap bitmap = getBitmapFromLocalStorage(url);
		if(bitmap == null) {
			forceDownload(url, imageView);
		} else {
			// If the view's task is for this same URL, it is not stopped; it finishes, finds the
			// view no longer registered, and applies nothing.
			cancelPotentialDownload(url, imageView);
			setImageView(imageView, bitmap);
		}
	}
	
	/**
	 * Stopping the task also deletes its URL's file; unregistering the view blocks any late
	 * bitmap.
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
	 * Linear equals scan; every caller holds the currentImageViews lock.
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
	 * A bitmap decoded from the file is added to the hard cache, so it outlives the file's
	 * deletion.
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
	 * Silently does nothing if the URL is null, the file is absent or the lookup throws.
	 */
	private void removeBitmapFromLocalStorage(String url) {
		if(url!=null) {
			try {
				String fileName = FileStorageManager.getFileNameFromURL(url);
				File file = FileStorageManager.readFileFromExternalStorage(context, "Pictures", fileName);
				if(file!=null) {
					file.delete();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Applies at most once per registration, since the view's entry is removed in the same locked
	 * step.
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
        	// A null URL matches no task, so any pending task of the view is stopped, and its file
        	// removed.
        	cancelPotentialDownload(url, imageView);
            return;
        }
        // A pending task of the view for another url is stopped and its file removed, and the
        // new one starts.
        if (cancelPotentialDownload(url, imageView)) {
            // The waiting drawable is set before execute, so the task can later recognise itself
            // through the view.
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
	 * Returns false only when the view's task is for the same URL; any other task is stopped,
	 * which also deletes that task's file.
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
	 * Returns null for a drawable that is not a waiting drawable, or when the weak task reference
	 * has been cleared.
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
	 * Called from onPostExecute whether or not the bitmap was applied; a stopped task does not
	 * call it here.
	 */
	protected void onPostDownload(String url) {
		//Per funzioni di callback , override del metodo nelle classi che estendono. 
	}
	
	//CACHE METHODS -------------
	protected void addBitmapToCache(String url, Bitmap bitmap) {
        // Null bitmaps are skipped; puts are synchronized because the hard cache is a plain
        // LinkedHashMap.
        if (bitmap != null) {
            synchronized (sHardBitmapCache) {
                sHardBitmapCache.put(url, bitmap);
            }
        }
    }
	
	protected Bitmap getBitmapFromCache(String url) {
	    // First try the hard reference cache
		synchronized (sHardBitmapCache) {
            // A soft-cache hit is returned without being moved back into the hard cache, and a
            // cleared reference is removed.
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
		try {
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			ret = BitmapFactory.decodeStream(in, null, opt);
			in.close();
		} catch (Exception e) {
			// Any decode failure, including running out of memory, yields null after asking for a
			// garbage collection.
			System.gc();
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Clears the static soft cache for all instances too; files already deleted are not restored.
	 */
	public void clearCache() {
		sHardBitmapCache.clear();
		sSoftBitmapCache.clear();
	}
	
	//INTERNAL CLASSES ------------
	static class DownloadedDrawablePlaceHolder extends BitmapDrawable {
	    /**
	     * Weak, so a waiting drawable does not keep a stopped task alive.
	     */
	    private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

	    public DownloadedDrawablePlaceHolder(Context c,BitmapDownloaderTask bitmapDownloaderTask, int resId) {
	    	super(c.getResources(), BitmapFactory.decodeResource(c.getResources(), resId));
	        bitmapDownloaderTaskReference =
	            new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
	    }

	    public BitmapDownloaderTask getBitmapDownloaderTask() {
	        return bitmapDownloaderTaskReference.get();
	    }
	}
	
	/**
	 * Dark grey fill shown while waiting when no placeholder is set.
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
	 * Uses the outer instance's context, shared HttpRequest and view list; the background step
	 * only writes the file, and onPostExecute reads it back and then deletes it.
	 */
	protected class BitmapDownloaderTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ImageView> imageViewReference;
	    private String url;
	    /**
	     * Set on the background thread and read by stop on the UI thread, hence volatile.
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
				// The file name comes from the URL the same way as on the read path, so
				// getBitmapFromLocalStorage finds this file.
				FileStorageManager.writeFileInExternalStorage(context, "Pictures", fileName, is, false);
				// Closing gives the connection back also when the file was not written.
				is.close();
	    	} catch (Exception e) {
	    		// Failures are logged and swallowed; onPostExecute then finds no file and leaves
	    		// the view as it is.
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
	            	// Only a still-registered view triggers the read, so a cancelled view's file
	            	// is neither decoded nor deleted here.
	            	if(isCurrent(imageView)) {
	            		//Quando terminato il download viene scritto il file, non faccio piu una doppia lettura ma faccio una sola chiamata per leggerlo dal file
	            		bitmap = getBitmapFromLocalStorage(url);
	            	}
				}
	            if(bitmap!=null) {
		            // Change bitmap only if this process is still associated with it
		            BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		            // A view bound to a newer URL points at a newer task, so this result is
		            // dropped.
		            if ((this == bitmapDownloaderTask)) {
		            	if(bitmap!=null && isImage(bitmap)) {
		            		setImageView(imageView, bitmap);
		            		// Deleted only after the bitmap has been decoded and cached; when the
		            		// placeholder is shown instead, the file stays.
		            		removeBitmapFromLocalStorage(url);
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
	    
	    public void stop() {
	    	// Interrupts the background thread if it is running, and onPostExecute is then
	    	// skipped.
	    	super.cancel(true);
	    	// The shared request is this task's only while it downloads: a task still waiting must
	    	// not abort another view's download.
	    	if (downloading)
	    		httpRequest.abort();
	    	// Runs even when the download never started, deleting whatever file exists for this
	    	// URL.
	    	removeBitmapFromLocalStorage(url);
		}
	}
	
	/**
	 * Both sides must be positive; an exception while reading the size counts as not an image.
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
