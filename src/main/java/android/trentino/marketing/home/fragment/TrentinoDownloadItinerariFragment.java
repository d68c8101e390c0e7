/*
 * Shows a background image with one button that tracks an itineraries download handled by
 * LocalService. In onResume the fragment asks the host activity to query the service status using
 * this fragment's messenger. Replies reach statusHandler, which maps each status code to one of
 * the set methods. Those methods change the button's text, enabled state and click listener: they
 * offer the download behind a confirmation dialog, show progress while downloading or installing,
 * or offer a restart once installation has finished. Button changes go to the UI thread through
 * setButton, and mDialog holds at most one confirmation dialog at a time.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.utils.IgnorableHandler;
import android.trentino.marketing.view.SimpleOKDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import it.sybevia.android.it.R;

public class TrentinoDownloadItinerariFragment extends Fragment implements TrentinoBackableFragment {

	private Context context;
	private SimpleOKDialog mDialog = null;
	private Button scaricaItinerButton;
	public IgnorableHandler statusHandler;
	/**
	 * Wraps statusHandler, so status replies sent to this messenger are delivered to that handler.
	 */
	private Messenger mLocalServiceStatusMessenger;
	
	/**
	 * Used when the framework recreates the fragment: the handler runs on the main looper, as
	 * the list gives it.
	 */
	public TrentinoDownloadItinerariFragment() {
		this(Looper.getMainLooper());
	}

	/**
	 * Binds the handler to the given looper. Its messages carry a status code in msg.what.
	 */
	public TrentinoDownloadItinerariFragment(Looper loop) {
		statusHandler = new IgnorableHandler(loop) {
			@Override
	        public void handleMessage(Message msg) {
				try {
	                // While ignoreResponse is set, every message goes to the base handler instead
	                // of the button logic.
	                if (!ignoreResponse) {
	                	//status codes reported by the local service
	                	switch (msg.what) {
	                	// INSTALL_RUN, INSTALL_COMPLETED and DOWNLOAD_RUN show progress or the
	                	// restart offer only when itineraries are switched on in the database.
	                	// Every other listed code, and these three when itineraries are off, reset
	                	// the button to the download offer.
	                	case LocalService.ASW_INSTALL_RUN:
	                		if (DBManager.getInstance(context).isItinerariOn()){
	                			setInstallRunning();
	                		}else{
	                			setDownloadItinerari();
	                		}
	                		break;
	                	case LocalService.ASW_INSTALL_ERROR:
	                		setDownloadItinerari();
	                		break;
	                	case LocalService.ASW_INSTALL_COMPLETED:
	                		if (DBManager.getInstance(context).isItinerariOn()){
	                			setUpdateReadyToInstall();
	                		}else{
	                			setDownloadItinerari();
	                		}
	                		break;
	                	case LocalService.ASW_DOWNLOAD_ERROR:
	                		setDownloadItinerari();
	                		break;
	                	case LocalService.ASW_SERVICE_WAITING:
	                		setDownloadItinerari();
	                		break;
	                	case LocalService.ASW_CHECK_RUN:
	                		setDownloadItinerari();
	                		break;
	                	case LocalService.ASW_DOWNLOAD_RUN:
	                		if (DBManager.getInstance(context).isItinerariOn()){
	                			setUpdateRunning();
	                		}else{
	                			setDownloadItinerari();
	                		}
	                		break;
	                	case LocalService.ASW_DOWNLOAD_COMPLETED:
	                		setDownloadItinerari();
	                		break;
	                	case LocalService.ASW_CHECK_DOWNLOAD_NOT_FOUND:
	                		setDownloadItinerari();
	                		break;
	                	case LocalService.ASW_CHECK_DOWNLOAD_FOUND:
	                		setDownloadItinerari();
	                		break;
	                	default:
	                		// Codes not listed above are passed to the base handler unchanged.
	                		super.handleMessage(msg);
		                	break;
		        		}
	                }else{
	        			super.handleMessage(msg);	}
			} catch (Exception ex) {
	            // Any exception during handling is printed, and that message is dropped.
	            ex.printStackTrace();
	        }
			
			}
		};
		this.mLocalServiceStatusMessenger = new Messenger(this.statusHandler);
	}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// The handler reads this context field, so replies must arrive after onCreateView. The
		// status query is sent only from onResume, which runs after it.
		context = getActivity();

		/*Create the root view*/
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		/*Add empty view*/
		View empy = new View(context);
		empy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.actionbar_height)));
		layout.addView(empy);

		/*Add colorbar*/
		if (getText(R.string.show_color_bar).equals("YES")){
			ImageView topColorBar = new ImageView(context);
			topColorBar.setImageResource(R.drawable.color_bar);
			topColorBar.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams topbarparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			topColorBar.setLayoutParams(topbarparams);
			layout.addView(topColorBar);
		}
		
		/*Add sublayout*/
		FrameLayout sublayout = new FrameLayout(context);
		sublayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(sublayout);


		/*Add back sky image*/
		ImageView backskyimg = new ImageView(context);
		backskyimg.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		backskyimg.setImageResource(R.drawable.itinerari_bg);
		backskyimg.setScaleType(ScaleType.CENTER_CROP);
		sublayout.addView(backskyimg);

		/*Add download button*/
		scaricaItinerButton = new Button(context);
		FrameLayout.LayoutParams vaiallappparam = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		vaiallappparam.gravity = Gravity.CENTER;
		scaricaItinerButton.setBackgroundResource(R.drawable.itinerari_button);
		scaricaItinerButton.setTextColor(Color.WHITE);
		//inizialmente viene disabilitato, potrebbe essere in stato di update
		scaricaItinerButton.setText(Html.fromHtml("<b>"+getString(R.string.scarica_itinerari)+"</b>"));
		scaricaItinerButton.setLayoutParams(vaiallappparam);
		// Disabled until a status reply decides the state. Only setDownloadItinerari and
		// setUpdateReadyToInstall enable it again, and each installs its own click listener in
		// place of this one.
		scaricaItinerButton.setEnabled(false);
		sublayout.addView(scaricaItinerButton);

		scaricaItinerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Switches itineraries on and stores a fixed max_update value before
					// requesting the download. Unlike the listener in setDownloadItinerari, this
					// path shows no confirmation.
					DBManager.getInstance(context).setItinerariOn();
					
					SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("max_update", "2010-05-10 10:50:00");
					editor.commit();
					
					TrentinoFragmentActivity tfa = (TrentinoFragmentActivity)getActivity();
					// Replies to MSG_DOWNLOAD_UPDATE go to the activity's messenger, not to this
					// fragment's statusHandler.
					tfa.queryLocalService(LocalService.MSG_DOWNLOAD_UPDATE, tfa.mLocalServiceMessenger, null);
					// Shows the disabled downloading label right away, without waiting for a
					// status reply.
					setUpdateRunning();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return layout;
	}


	@Override
	public void onResume() {
		super.onResume();
		// The status is queried again on every resume, so the button matches the service state
		// after the user returns.
		this.startCheckServiceStatus();
	}
	
	private void startCheckServiceStatus()
    {
        try 
        {
            TrentinoFragmentActivity tfa = (TrentinoFragmentActivity)getActivity();
        	// MSG_CHECK_STATUS is sent with this fragment's messenger, so the reply arrives in
        	// statusHandler.
        	tfa.queryLocalService(LocalService.MSG_CHECK_STATUS, this.mLocalServiceStatusMessenger, null);
        } catch (Exception ex) { ex.printStackTrace(); }
    }
	
	/**
	 * Each call installs a new click listener. This path asks for confirmation first and then
	 * sends MSG_FORCE_DOWNLOAD_UPDATE.
	 */
	public void setDownloadItinerari(){
		// Enabled with the download label.
		setButton("<b>"+getString(R.string.scarica_itinerari)+"</b>",true);

		scaricaItinerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Yes runs the download steps below, and No only closes the dialog.
				showSimpleDialog(getString(R.string.label_itinerari), getString(R.string.installare_itinerari),R.string.simple_ok_dialog_button_yes,
						R.string.simple_ok_dialog_button_no, new View.OnClickListener() {
					@Override
					public void onClick(View v){ 

						try {
							DBManager.getInstance(context).setItinerariOn();
							
							SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("max_update", "2010-05-10 10:50:00");
							editor.commit();
							
							TrentinoFragmentActivity tfa = (TrentinoFragmentActivity)getActivity();
							// Same steps as the listener in onCreateView, except that it sends
							// MSG_FORCE_DOWNLOAD_UPDATE and then closes the dialog.
							tfa.queryLocalService(LocalService.MSG_FORCE_DOWNLOAD_UPDATE, tfa.mLocalServiceMessenger, null);
							setUpdateRunning();
							dismissSimpleDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	private void setUpdateRunning(){
		// Disabled with the download-in-progress label. The listener is left unchanged because a
		// disabled button takes no clicks.
		setButton("<b>"+getString(R.string.update_notify_download)+"</b>",false);
	}

	public void setInstallRunning(){
		try {
			// Changes the button only when itineraries are on; otherwise the button keeps its
			// current state.
			if (DBManager.getInstance(context).isItinerariOn()){
				setButton("<b>"+getString(R.string.update_notify_install)+"</b>",false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setUpdateReadyToInstall(){
		try {
			if (DBManager.getInstance(context).isItinerariOn()){
				// Enabled with the restart label. Tapping it asks whether to restart now or
				// postpone.
				setButton("<b>"+getString(R.string.riavviare_app)+"</b>", true);

				scaricaItinerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showSimpleDialog(getString(R.string.update_available_title), getString(R.string.update_completed),R.string.simple_ok_dialog_button_reboot,
								R.string.simple_ok_dialog_button_postpone, new View.OnClickListener() {
							@Override
							public void onClick(View v){ 
								dismissSimpleDialog();

								TrentinoFragmentActivity tfa = (TrentinoFragmentActivity)getActivity();
								// Confirming asks the host activity to restart the home activity,
								// while postpone only closes the dialog.
								tfa.restartHomeActivity();
							}
						});
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void showSimpleDialog(String title, String content,
			int textOK, int textCancel, View.OnClickListener listener) {
		
		// Closes any dialog already open, so mDialog never refers to more than one.
		dismissSimpleDialog();
		
		mDialog = new SimpleOKDialog(getActivity());
		mDialog.setTitle(title);
		mDialog.setText(content);
		mDialog.setOkButton(true);
		mDialog.setOkButtonText(textOK);
		mDialog.setCancelButton(true);
		mDialog.setCancelButtonText(textCancel);
		// Not cancelable, so only its two buttons close it.
		mDialog.setCancelable(false);
		mDialog.setOnButtonOkClickListener(listener);
		mDialog.setOnButtonCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissSimpleDialog();
			}
		});
		
		try{
			// A failure to show is swallowed, and mDialog still holds the dialog object.
			mDialog.show();
		}catch (Exception ex){ }
	}
	
	protected void dismissSimpleDialog(){
		// Does nothing when no dialog is held. Because mDialog is cleared, a second call is a
		// no-op.
		if (mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public boolean isRequestingBackManagement() {
		// Both back hooks return false, so the fragment takes on no back-key handling of its own.
		return false;
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	
	private void setButton(final String text,final boolean enabled){
		// The Thread is never started. runOnUiThread only calls its run(), which changes the text
		// and enabled state on the UI thread: immediately if the caller is already on it,
		// otherwise when the UI thread handles the post.
		Thread t = new Thread(){
			@Override
			public void run(){
				super.run();
				scaricaItinerButton.setText(Html.fromHtml(text));
				scaricaItinerButton.setEnabled(enabled);
			}
		};
		getActivity().runOnUiThread(t);
	}
}
