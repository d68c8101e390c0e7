/*
 * Pairs a task tag with the DownloadImagesThread that does the work; ordering and equality use
 * only the tag, so the service's contains check turns away a second task with a tag already
 * queued.
 */
package android.trentino.marketing.service;

import android.content.Context;
import android.trentino.marketing.thread.DownloadImagesThread;

public class ImageDownloadTask implements Comparable<ImageDownloadTask> {

	int tag;
	DownloadImagesThread runnable;

	public ImageDownloadTask(Context context, int tag, String areaId) {
		this.tag = tag;
		if (areaId != null) {
			// Only a null area id selects the thread constructor without an area.
			this.runnable = new DownloadImagesThread(context, areaId);
		} else {
			this.runnable = new DownloadImagesThread(context);
		}

	}

	@Override
	public int compareTo(ImageDownloadTask other) {
		return tag - other.tag;
	}

	@Override
	public boolean equals(Object other) {
		return tag == ((ImageDownloadTask) other).tag;
	}

}
