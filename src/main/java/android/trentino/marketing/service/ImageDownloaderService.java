/*
 * Runs queued image download tasks one at a time in a bound service driven by Messenger requests.
 * The handler adds, stops or lists tasks; queueManager, started in onCreate, takes the queue head,
 * starts its thread, joins it and then removes the head. The queue lock guards the Vector, while
 * queueManager's own monitor is used to wait when empty and is notified after each enqueue.
 */
package android.trentino.marketing.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Vector;

public class ImageDownloaderService extends Service {

	public static final int MSG_ENQUEUE_TASK = 1;
	public static final int MSG_DEQUEUE_TASK = 2;
	public static final int MSG_ALL_TASK_IN_QUEUE = 3;

	/**
	 * Negative what code for replies, distinct from the three request codes.
	 */
	public static final int ASW_ALL_TASK_IN_QUEUE = -3;

	private final Messenger serviceMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ENQUEUE_TASK: {
				ImageDownloadTask taskToEnqueue = (ImageDownloadTask) msg.obj;
				startRequest(taskToEnqueue);
				break;
			}
			case MSG_DEQUEUE_TASK: {
				Integer idToDequeue = (Integer) msg.obj;
				stopRequest(idToDequeue);
				break;
			}
			case MSG_ALL_TASK_IN_QUEUE: {
				ArrayList<Integer> ids = idsInQueue();
				reply(ASW_ALL_TASK_IN_QUEUE, msg.replyTo, ids);
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	});

	private Vector<ImageDownloadTask> queue = new Vector<ImageDownloadTask>();

	private void reply(int marker, Messenger replyTo, Object obj) {
		try {
			Message msg = Message.obtain(null, marker);
			msg.obj = obj;
			replyTo.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private Thread queueManager = new Thread(new Runnable() {

		@Override
		public void run() {
			while (true) {
				if (queue.size() > 0) {
					ImageDownloadTask q = null;
					synchronized (queue) {
						// Rechecked under the lock because stopRequest may remove the only task
						// after the unlocked size check.
						if (queue.isEmpty())
							continue;
						q = queue.elementAt(0);
					}
					// Runs outside the lock so requests can still read and change the queue during
					// the download.
					q.runnable.start();
					try {
						q.runnable.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (queue) {
						// gestisce il fatto che la coda potrebbe essere
						// azzerata mentre downloadImages è in esecuzione
						if (queue.size() > 0) {
							queue.remove(0);
						}
					}
				} else {
					try {
						synchronized (queueManager) {
							// Tested inside the monitor, so a notifyAll from startRequest cannot
							// slip in between the test and the wait.
							if (queue.isEmpty())
								queueManager.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		queueManager.start();
	}

	private void startRequest(ImageDownloadTask qItem) {

		synchronized (queue) {
			if (!queue.contains(qItem)) {
				queue.add(qItem);
			}
		}
		synchronized (queueManager) {
			queueManager.notifyAll();
		}
	}

	/**
	 * A working task is asked to stop and left queued, since queueManager removes the head after
	 * join returns; an idle task is removed at once. Only the first match is handled.
	 */
	private void stopRequest(int tag) {

		synchronized (queue) {
			for (int i = 0; i < queue.size(); i++) {
				ImageDownloadTask task = queue.get(i);
				if (task.tag == tag) {
					if (task.runnable.isWorking()) {
						task.runnable.stopDownload();
					} else {
						queue.remove(i);
					}
					break;
				}
			}

		}

	}

	private ArrayList<Integer> idsInQueue() {
		ArrayList<Integer> out = new ArrayList<Integer>();
		synchronized (queue) {
			for (ImageDownloadTask q : queue) {
				out.add(q.tag);
			}
		}
		return out;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceMessenger.getBinder();
	}

}
