/*
 * Builds the Message objects sent to ImageDownloaderService: an enqueue carries a ready
 * ImageDownloadTask, a dequeue carries only the task type used as tag, and a queue query carries
 * the Messenger that gets the answer. The enqueue path reads the section's area id from the app's
 * private shared preferences first.
 */
package android.trentino.marketing.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.trentino.marketing.fileutils.DBManager;

public class ImageDownloadServiceMessageFactory {

	/**
	 * Builds the message that enqueues an image download task for the
	 * given section.
	 */
	public static Message getEnqueueTaskMessage(Context context, int taskType) {

		SharedPreferences preferences = context.getSharedPreferences(
				DBManager.SHARED_APP, Context.MODE_PRIVATE);
		// Stays null for TASK_CATEGORIES or an unknown type, so ImageDownloadTask uses its
		// constructor without an area; a missing preference gives the empty string instead.
		String areaId = null;
		switch (taskType) {
		case ImageDownloadTaskConstants.TASK_TO_SEE:
			areaId = preferences.getString("cosaVedere", "");
			break;
		case ImageDownloadTaskConstants.TASK_TO_EAT:
			areaId = preferences.getString("doveMangiare", "");
			break;
		case ImageDownloadTaskConstants.TASK_TO_DO:
			areaId = preferences.getString("cosaFare", "");
			break;
		case ImageDownloadTaskConstants.TASK_EVENT:
			areaId = preferences.getString("trovaUnEvento", "");
			break;
		case ImageDownloadTaskConstants.TASK_TO_SLEEP:
			areaId = preferences.getString("doveStare", "");
			break;
		default:
			break;
		}
		ImageDownloadTask task = new ImageDownloadTask(context, taskType, areaId);

		Message msg = Message.obtain(null,
				ImageDownloaderService.MSG_ENQUEUE_TASK);
		msg.obj = task;
		return msg;
	}

	/**
	 * Builds the message that removes or stops the task with the given tag.
	 */
	public static Message getDequeueTaskMessage(Context context, int taskType) {

		Message msg = Message.obtain(null,
				ImageDownloaderService.MSG_DEQUEUE_TASK);
		// Autoboxed to Integer, which the service handler casts back.
		msg.obj = taskType;
		return msg;
	}

	public static Message getAllTaskInQueueMessage(Context context,
			Messenger replyTo) {
		Message msg = Message.obtain(null,
				ImageDownloaderService.MSG_ALL_TASK_IN_QUEUE);
		msg.replyTo = replyTo;
		return msg;
	}
}
