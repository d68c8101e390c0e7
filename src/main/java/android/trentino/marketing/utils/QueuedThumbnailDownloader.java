/*
 * Queues thumbnail downloads and starts them from one background thread created with the object.
 * forceDownload sets a placeholder drawable and appends a task; when the queue goes from empty to
 * one entry it wakes the thread. onPostDownload wakes it again after each download. The signalled
 * flag, guarded by the thread object's monitor, keeps a notify that arrives before wait() from
 * being lost.
 */
package android.trentino.marketing.utils;

import android.content.Context;
import android.widget.ImageView;

import java.util.Vector;

public class QueuedThumbnailDownloader extends ThumbnailDownloader{
	
    private Vector<BitmapDownloaderTask> queue;
    private boolean signalled;
	/**
	 * Each wake-up starts at most one task: it executes the queue head, removes it, then sleeps
	 * until signalled.
	 */
	private Thread queueManager = new Thread(new Runnable() {		
		public void run() {
			while(true){
				if(queue.size()>0){	
					BitmapDownloaderTask task = null;
					synchronized (queue) {
            			task = queue.elementAt(0);						
					}
					task.execute();
            		synchronized (queue) {
						queue.remove(0);					
					}
				}
				try {
					synchronized (queueManager) {
						while (!signalled)
							queueManager.wait();
						signalled = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
		}
	});
	
	public QueuedThumbnailDownloader(Context c){
		super(c);
		queue = new Vector<BitmapDownloaderTask>();
		// Must run after queue is assigned, because the loop reads queue as soon as it starts.
		queueManager.start();
	}
	
	@Override
	protected void forceDownload(String url, ImageView imageView) {
        // A null or empty url cancels any pending download for the view and queues nothing.
        if (url == null || (url != null && url.equals(""))) {
            cancelPotentialDownload(url, imageView);
            return;
        }

        BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,url);		       
        if(hasPlaceHolder){
            DownloadedDrawablePlaceHolder downloadedDrawablePlaceHolder = new DownloadedDrawablePlaceHolder(context,task,resPlaceHolder);
            imageView.setImageDrawable(downloadedDrawablePlaceHolder);
		 }else{
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);		 
		 }
        synchronized (queue) {
        	queue.add(task);
        	if(queue.size()==1){
        		synchronized (queueManager) {
        			signalled = true;
        			queueManager.notify();
				}
        	}
		}		        
    }
	
	@Override
	protected void onPostDownload(String url) {
		super.onPostDownload(url);
		synchronized (queueManager) {
			signalled = true;
			queueManager.notify();			
		}
	}

}
