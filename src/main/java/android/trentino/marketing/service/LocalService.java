/*
 * Runs a background update service that clients drive through a Messenger. Each request sets the
 * mode and schedules a one-shot task on a single Timer thread. That task either asks the server
 * for the update size, downloads the compressed update into the tmp folder, or installs it.
 * Results go back as negative ASW_ codes, to altClient when it is set and otherwise to the
 * registered mClient. State is read from two tmp files: a database file alone means installed, and
 * a compressed file alone means downloaded and waiting to install. killUpdating is a cancellation
 * flag that the check and download paths test between network steps.
 */
package android.trentino.marketing.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.fileutils.NotifyManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.utils.FileStorageManager;
import android.util.Log;

import it.sybevia.android.it.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class LocalService extends Service {

	/**
	 * Reply codes sent back as Message.what; they are negative, so they never collide with the
	 * positive MSG_ request codes.
	 */
	static public final int ASW_CHECK_DOWNLOAD_FOUND = -1;
	static public final int ASW_CHECK_DOWNLOAD_NOT_FOUND = -2;
	static public final int ASW_DOWNLOAD_COMPLETED = -3;
	static public final int ASW_DOWNLOAD_RUN = -4;
	static public final int ASW_CHECK_RUN = -5;
	static public final int ASW_SERVICE_WAITING = -6;
	static public final int ASW_DOWNLOAD_ERROR = -7;
	static public final int ASW_INSTALL_COMPLETED = -8;
	static public final int ASW_INSTALL_ERROR = -9;
	static public final int ASW_INSTALL_RUN = -10;
	
	/**
	 * Static flag that other components can read; it is set in onCreate and cleared in onDestroy.
	 */
	static public boolean isServiceRunning = false;

	private Context appContext;

	private Timer timer = new Timer();

	/**
	 * Written by the timer thread around each poll task and read on the handler thread; it stays
	 * false during the one-second delay before a scheduled task starts.
	 */
	private boolean isUpdating = false;
	/**
	 * Selects what the next poll task does: true asks for the update size, and false downloads, or
	 * installs if a compressed file is already waiting.
	 */
	private boolean check = true;
	/**
	 * Raised by resetTimer; each poll task clears it both when it starts and when it ends.
	 */
	private boolean killUpdating = false;

	/**
	 * True only while installUpdate runs; in checkServiceStatus it wins over the updating flags.
	 */
	private boolean installing = false;

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_CHECK_IF_DOWNLOAD = 3;
	public static final int MSG_DOWNLOAD_UPDATE = 4;
	public static final int MSG_STOP_DOWNLOAD = 5;
	public static final int MSG_CHECK_STATUS = 6;
	public static final int MSG_INSTALL_UPDATE = 7;
	public static final int MSG_FORCE_DOWNLOAD_UPDATE = 8;
	/**
	 * mClient is set by MSG_REGISTER_CLIENT and receives the download and install replies;
	 * altClient is the sender of the latest request and is preferred for status and check replies.
	 */
	private Messenger mClient = null;
	private Messenger altClient = null;

	private final Messenger serviceMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClient = msg.replyTo;
				break;
			case MSG_UNREGISTER_CLIENT:
				// Only the client that registered can unregister; a different replyTo leaves
				// mClient untouched.
				if (mClient != null && mClient.equals(msg.replyTo)) {
					mClient = null;
				}
				break;
			case MSG_CHECK_IF_DOWNLOAD:
				check = true;
				altClient = msg.replyTo;
				// forceUpdate schedules a poll only when none is running; otherwise it just
				// reports the current status.
				forceUpdate();
				break;
			case MSG_DOWNLOAD_UPDATE:
				check = false;
				altClient = msg.replyTo;
				forceUpdate();
				break;
			case MSG_INSTALL_UPDATE:
				check = false;
				altClient = msg.replyTo;
				forceUpdate();
				// falls through
			case MSG_STOP_DOWNLOAD:
				// Reached by an install request too, so that request also hides the notification
				// and raises killUpdating; the scheduled task clears the flag again when it starts
				// one second later.
				resetTimer();
				break;
			case MSG_CHECK_STATUS:
				altClient = msg.replyTo;
				checkServiceStatus();
				break;
			case MSG_FORCE_DOWNLOAD_UPDATE:
				check = false;
				forceDownload();
				break;
			default:
				super.handleMessage(msg);
			}
		}

	});
	
	/**
	 * Bound by requestUpdateImages after a successful install; it hands the toggled image tasks to
	 * the downloader through its Messenger.
	 */
	private ServiceConnection imgDownloaderConnection = new ServiceConnection() {
		
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	      
	      Messenger imgDwnMessenger = new Messenger(service);
	      SharedPreferences settings = appContext.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
	  
	      //try to add all the options to the download service queue
	      try {
		      for (int i=0; i<ImageDownloadTaskConstants.TOT_TASKS; i++) {
		
		    	  	// For example, if TOT_TASKS were 3 and only Toggle1 were true, exactly one
		    	  	// enqueue message for task 1 would be sent.
		    	  	if(settings.getBoolean("Toggle" + String.valueOf(i) , false)) {
		    	  		
		    	  		Message msg = ImageDownloadServiceMessageFactory.getEnqueueTaskMessage(appContext,i);
	  
		    	  		//try to send the message to the service so it enqueues the task
		    	  		imgDwnMessenger.send(msg);
	  
		    	  	}
		      }
	    
	      } catch (RemoteException e) {
	    	  	// A failed send leaves the loop, so later toggled tasks are not enqueued, but the
	    	  	// unbind below still runs.
	    	  	e.printStackTrace();
	      }
 
	      //the task had been added to the queue so we can unbind from the service as
	      //the service will now work on his thread and will stop himself once the queue is served
	      unbindService(this);
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {  
	    }   			
	};
	
	public static String getDefaultUriServices(Context c){
		
		return c.getString(R.string.server_url_prod);
		
	}
	
	/**
	 * The host comes from the uriServices preference, and falls back to the server_url_prod
	 * resource when that preference is absent.
	 */
	public static String getUriServices(Context c) {
		
		SharedPreferences settings = c.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		return settings.getString("uriServices", getDefaultUriServices(c));
		
	}

	/**
	 * Does nothing when no client is known, and a failed send is only logged, so a dead client
	 * does not interrupt the update work.
	 */
	private void reply(int what, Messenger replyTo, Object answer) {
		if (replyTo != null) {
			try {
				Message msg = Message.obtain(null, what);
				msg.obj = answer;
				replyTo.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		this.appContext = this;
		LocalService.isServiceRunning = true;
	
		NotifyManager.sharedInstance(this).hideNotify();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// START_STICKY makes the system recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		
		LocalService.isServiceRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return serviceMessenger.getBinder();
	}

	/**
	 * Reports one state in priority order: check running, download running, install running. When
	 * idle, the tmp files decide: database present with no archive gives ASW_INSTALL_COMPLETED,
	 * the reverse gives ASW_DOWNLOAD_COMPLETED, and both present or both absent give
	 * ASW_SERVICE_WAITING.
	 */
	private void checkServiceStatus() {		
		Messenger theClient;
		if (altClient!=null)	theClient = altClient;
		else					theClient = this.mClient;
		
		if(isUpdating && check && !installing){
			
			reply(ASW_CHECK_RUN, theClient, null);

		}else if(isUpdating && !check && !installing){
			
			reply(ASW_DOWNLOAD_RUN, theClient, null);
			
		}else if(installing){
			
			reply(ASW_INSTALL_RUN, theClient, null);
			
		}else{
			
			File database = FileStorageManager.readFileFromExternalStorage(this.getApplicationContext(), "tmp", DBManager.DB_NAME);
			File update = FileStorageManager.readFileFromExternalStorage(this.getApplicationContext(), "tmp", DBManager.COMPRESS_NAME);
			
			if(database!=null && update == null)				reply(ASW_INSTALL_COMPLETED, theClient, null);
			else if(database==null && update != null)			reply(ASW_DOWNLOAD_COMPLETED, theClient, null);
			else																					reply(ASW_SERVICE_WAITING, theClient, null);
		}
		
	}

	/**
	 * This is the same test as the DOWNLOAD_COMPLETED case: an archive with no database file still
	 * has to be installed.
	 */
	private boolean isReadyToInstall() {

		File database = FileStorageManager.readFileFromExternalStorage(this.getApplicationContext(), "tmp", DBManager.DB_NAME);
		File update = FileStorageManager.readFileFromExternalStorage(this.getApplicationContext(), "tmp", DBManager.COMPRESS_NAME);
		
		return (database==null && update != null);
		
	}
	
	/**
	 * The Timer is not cancelled; the running task only sees killUpdating at its next checkpoint.
	 * Any exception here is swallowed.
	 */
	private void resetTimer() {
		
		try {
			NotifyManager.sharedInstance(this).hideNotify();
			
			if (timer != null)	this.killUpdating = true;
			
		} catch (Exception e) {
		}

	}

	private void forceUpdate() {
		if (!isUpdating){
			
			pollForUpdates();
			
		}else{
			
			checkServiceStatus();
			
		}
		
	}

	/**
	 * Clears the stored files, then schedules a poll with check false; that task installs only if
	 * an archive without a database is still present, and otherwise downloads.
	 */
	private void forceDownload() {
		resetTimer();
		check = false;
		try {
			DBManager.getInstance(getApplicationContext()).deleteAllFiles();
		}catch (Exception e) {
        	e.printStackTrace();
		}
		pollForUpdates();
		
	}

	/**
	 * The single Timer thread runs scheduled tasks one after another, never in parallel; after a
	 * caught exception the flags are still reset.
	 */
	private void pollForUpdates() {

		// Service POLL Code
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				
				isUpdating = true;
				killUpdating = false;
					
						try {
							
							if (check)					checkforupdate();
							
							else if(isReadyToInstall())	installUpdate();
							else 										downloadUpdate();
							
						} catch (ClientProtocolException e) {
							
							e.printStackTrace();
							
						} catch (IOException e) {
							
							e.printStackTrace();
							
						}

				killUpdating = false;
				isUpdating = false;
			}
		}, 1000);

	}

	/**
	 * After the archive is written, installation follows on the same thread without another poll.
	 */
	private void downloadUpdate() {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		NotifyManager nm = NotifyManager.sharedInstance(this);
			
		try {
				
				Log.d("TrentinoService", "Starting Download Update");
				nm.createNotification(R.drawable.icon,
						getText(R.string.app_name).toString(),
						getString(R.string.update_notify_download));
				DBManager manager = DBManager.getInstance(this
						.getApplicationContext());
				
				manager.deleteAllFiles();
				
				String url = getUrlString(false);
				HttpGet get = new HttpGet(url);				
				HttpResponse httpresponse;				
				httpresponse = client.execute(get);
				HttpEntity entity = httpresponse.getEntity();
				
				// getContentLength returns -1 when the server sends no length, so the progress
				// maximum can be -1.
				nm.setNotyfyProgressMax((int) entity.getContentLength());
				
				InputStream is;
				is = entity.getContent();				
				// Cancellation is checked once the response headers arrive and before the body is
				// stored; a cancelled download sends no reply.
				if (killUpdating) {
				
					client.close();
					
				}else{
					
					FileStorageManager.writeFileInExternalStorage(
									this.getApplicationContext(), "tmp",
									DBManager.COMPRESS_NAME, is, true);
					client.close();
					// A cancel raised while the file was being written skips the install but keeps
					// the written file.
					if (!killUpdating) {
							nm.setNotyfyProgressMax(0);
							nm.setNotifyDescription("");
							Log.d("TrentinoService", "Download Update Complete");
							TrentinoAndroidFlurry.logEvent(this, "Downloaded Updates");
							reply(ASW_INSTALL_RUN, mClient, null);
							installUpdate();
					}
						
				}
				
		} catch (Exception e) {
			if (client != null) client.close();
			// Setting check back to true makes the next poll ask for the size again instead of
			// retrying the download directly.
			check = true;
			e.printStackTrace();
			reply(ASW_DOWNLOAD_ERROR, mClient, null);
			nm.setNotyfyProgressMax(0);
			nm.setNotifyDescription(getString(R.string.update_notify_error));
				
		}

	}

	/**
	 * The boolean from isToUpDate chooses between the success and error replies. Only success
	 * triggers the image refresh, and status queries see ASW_INSTALL_RUN until installing is
	 * cleared at the end.
	 */
	private void installUpdate(){
		
		installing = true;
		NotifyManager nm = NotifyManager.sharedInstance(this);

		try {
			
				Log.d("TrentinoService", "Starting Install Update");
				nm.createNotification(R.drawable.icon,
						getText(R.string.app_name).toString(),
						getString(R.string.update_notify_install));
				DBManager manager = DBManager.getInstance(this.getApplicationContext());
				if(manager.isToUpDate()){
					requestUpdateImages();
					reply(ASW_INSTALL_COMPLETED, mClient, null);
					Log.d("TrentinoService", "Install Update Complete");
					TrentinoAndroidFlurry.logEvent(this, "Installed Updates");
				}else{
					reply(ASW_INSTALL_ERROR, mClient, null);
					Log.d("TrentinoService", "Install Update Fail");	
				}
				nm.setNotyfyProgressMax(0);
				nm.setNotifyDescription("");
				//We set a timer so that the notification disappears when install is done
				nm.hideNotifyAfter(1000);
				
			} catch (Exception e) {
				e.printStackTrace();
				reply(ASW_INSTALL_ERROR, mClient, null);
				nm.setNotyfyProgressMax(0);
				nm.setNotifyDescription(getString(R.string.update_notify_error));
			}
			 
			installing = false;
			
	}
	
	/**
	 * Every exception is caught inside and reported as ASW_DOWNLOAD_ERROR, so the throws clause
	 * never fires.
	 */
	private void checkforupdate() throws ClientProtocolException, IOException {

		AndroidHttpClient httpClient = null;
		Messenger theClient = mClient;
		
		try {
			NotifyManager nm = NotifyManager.sharedInstance(this);
				nm.hideNotify();

				File database = FileStorageManager.readFileFromExternalStorage(
						this.getApplicationContext(), "tmp", DBManager.DB_NAME);
				File update = FileStorageManager.readFileFromExternalStorage(
						this.getApplicationContext(), "tmp",
						DBManager.COMPRESS_NAME);

				// An already installed database skips the network call.
				if (database != null && update == null) {
					
					if (altClient!=null)	theClient = altClient;
					else								theClient = this.mClient;
					
					reply(ASW_INSTALL_COMPLETED, theClient, null);
					
				} else {

					Log.d("Trentino", "Starting Checking Update");

					String url = getUrlString(true);

					if (!killUpdating) {
						httpClient = AndroidHttpClient.newInstance("Android");
						HttpGet httpGet = new HttpGet(url);
						HttpResponse response = httpClient.execute(httpGet);
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						ByteArrayOutputStream content = new ByteArrayOutputStream();
						int readBytes = 0;
						byte[] sBuffer = new byte[512];
						while ((readBytes = is.read(sBuffer)) != -1)	content.write(sBuffer, 0, readBytes);
						httpClient.close();
						// A cancel raised during the request discards the answer and consumes the
						// flag.
						if (killUpdating) {
							
							killUpdating = false;
							
						} else {
							
							String responseString = new String(content.toByteArray());
							// The body must be a plain integer. For example, "2048" replies
							// ASW_CHECK_DOWNLOAD_FOUND with 2048 as obj, "0" replies NOT_FOUND,
							// and a non-numeric body throws and ends as ASW_DOWNLOAD_ERROR.
							int size = Integer.parseInt(responseString);
							Log.d("TrentinoService", responseString);
							
							if (altClient!=null)	theClient = altClient;
							else 								theClient = this.mClient;
							
							if (size > 0) reply(ASW_CHECK_DOWNLOAD_FOUND,	theClient, size);
							else					reply(ASW_CHECK_DOWNLOAD_NOT_FOUND,	theClient, size);
							// altClient is cleared only after a size reply; the other paths keep
							// it as the reply target.
							this.altClient = null;
							
						}
					} else {
						killUpdating = false;
					}
				}

		} catch (Exception e) {
			
			if(httpClient!=null) httpClient.close();
			
			if (altClient!=null)	theClient = altClient;
			else								theClient = this.mClient;
			reply(ASW_DOWNLOAD_ERROR, theClient, null);
			e.printStackTrace();
			
		}

	}

	private void requestUpdateImages(){
		Intent service = new Intent(this, ImageDownloaderService.class);
		bindService(service, imgDownloaderConnection, Context.BIND_AUTO_CREATE);
	}
	
	private String getUrlString(boolean sizeRequired) {


		try {
			
			SharedPreferences settings = this.getSharedPreferences(
					DBManager.SHARED_APP, Context.MODE_PRIVATE);
			String timeStamp = settings.getString("max_update",
					"2010-05-10 10:50:00");
			String itinerari;
			String size = "";
			if (DBManager.getInstance(this.getApplicationContext())
					.isItinerariOn())
				itinerari = "/show_itinerari/";
			else
				itinerari = "/hide_itinerari/";

			if (sizeRequired)
				size = "size";
			
			URI uri = new URI("http", getUriServices(this),
					"/tnmt/get_update/" + getText(R.string.id) + "/"
							+ getText(R.string.language)+"/"
							+ "iphone/" + timeStamp + "/"
							+ size + "/V4" + itinerari,
					null, null);
			
			// toASCIIString percent-encodes the space inside the timestamp as %20.
			String url = uri.toASCIIString();
			Log.d("URL", url);
			return url;

		} catch (Exception e) {
			
			// Any failure yields an empty string.
			return "";
			
		}

	}

}
