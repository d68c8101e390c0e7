package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.activity.TrentinoInfoActivity;
import android.trentino.marketing.activity.TrentinoSettingsActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.objects.Meteo;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.FileStorageManager;
import android.trentino.marketing.utils.IgnorableHandler;
import android.trentino.marketing.utils.SemiClosedSlidingDrawer;
import android.trentino.marketing.utils.SemiClosedSlidingDrawer.OnDrawerCloseListener;
import android.trentino.marketing.utils.SemiClosedSlidingDrawer.OnDrawerOpenListener;
import android.trentino.marketing.utils.ThumbnailDownloader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Home screen made of a background image, logo, meteo slideshow, settings and info buttons, and a
 * sliding drawer that shows update status. It reacts to replies from the local sync service.
 */
public class TrentinoMenuHomeFragment extends Fragment {

	private Context       context = null;
	private FrameLayout   sublayout;
	private ViewFlipper   flipper;
	private FrameLayout   meteoFlipperContentArea;
	private ImageButton   info;
	private ImageButton   setting;
	private TextView      popup;
	
	private SemiClosedSlidingDrawer drawer = null;
	private boolean isDrawerOpened = false;

	private ProgressBar  progress;
	private TextView     updateText;
	private RelativeLayout updateContentArea;
	private boolean updateFound = false;

	//GET THE LOCAL SERVICE RESPONSE
	private IgnorableHandler mLocalServiceHandler = new IgnorableHandler () {
		@Override
		public void handleMessage(Message msg) {
			// While ignoreResponse is set, every code goes to the base handler unhandled. A running
			// or completed install or download marks install-ready, a waiting service triggers an
			// update check and a found download marks an update found.
			if (!ignoreResponse) {
				switch(msg.what) 
				{
				case LocalService.ASW_INSTALL_RUN:
					setInstallReady();
					break;
				case LocalService.ASW_INSTALL_COMPLETED:
					setInstallReady();
					break;
				case LocalService.ASW_SERVICE_WAITING:
					startCheckUpdate();
					break;
				case LocalService.ASW_DOWNLOAD_RUN:
					setInstallReady();
					break;
				case LocalService.ASW_DOWNLOAD_COMPLETED:
					setInstallReady();
					break;
				case LocalService.ASW_CHECK_DOWNLOAD_FOUND:
					setUpdateFound();
					break;
				default:
					super.handleMessage(msg);
				}
			} else {
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Passed to the service with MSG_CHECK_STATUS so its replies arrive on mLocalServiceHandler.
	 */
	private Messenger mLocalServiceSettingsMessenger = new Messenger(mLocalServiceHandler);
	private Meteo meteo = null;

	//DOWNLOAD THE METEO
	private IgnorableHandler downloadHandler = new IgnorableHandler() {
		public void handleMessage(Message msg) {
			if (!ignoreResponse) {
				// Only a successful result (what 0) replaces the meteo field and persists it as
				// JSON under "meteo", where addMeteoSlideShow finds it. On -1 the previous value
				// is kept.
				if (msg.what == 0) {
					meteo = (Meteo) msg.obj;

					/* Save to SharedPreferences */
					SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("meteo", new Gson().toJson(meteo));
					editor.commit();
				} else if (msg.what == -1) {
					//NOTHING TO DO
				}

				/* Start the slideshow anyway */
				startMeteoSlideshow(meteo, meteoFlipperContentArea);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		context = getActivity();
		
		/* INIT THE BASE LAYOUT */
		sublayout = new FrameLayout(context);
		sublayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		sublayout.setId(8);
		sublayout.setBackgroundColor(Color.BLACK);

		/* INIT THE HOME IMAGE */
		ImageView back = new ImageView(context);
		back.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		back.setScaleType(ScaleType.CENTER_CROP);

		boolean newfound = false;
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);

		/* Metto la immagine home */
		String homeImg 	   = settings.getString("home_image", "");
		String splashImg   = settings.getString("splash_image", "");
		// The image URL is base URL plus "app/iphone/" plus the stored name. For home_image
		// "h.jpg" the path ends in "app/iphone/h.jpg".
		String urlHome     = settings.getString("image_base_url", "") + "app/iphone/" + homeImg;
		String urlSplash   = settings.getString("image_base_url", "") + "app/iphone/" + splashImg;
		
		//TAKE THE OLD VERSION OF THE HOME IMAGE
		String fileName = FileStorageManager.getFileNameFromURL(urlHome);
		// With use_old_image set, the remembered previous file name is used instead of the one
		// derived from the current URL.
		if (settings.getBoolean("use_old_image", false)) {
			fileName = settings.getString("old_url_home_image", "");
		}
	
		File file = FileStorageManager.readFileFromStorage(context, "Pictures", fileName);
		
		//TAKE THE PREVIOUS VERSION OF THE HOME IMAGE
		if (file == null) {
			newfound = true;
			fileName = settings.getString("old_url_home_image", "");
			file = FileStorageManager.readFileFromStorage(context, "Pictures", fileName);
		}

		//IF I HAVE IT I USE IT
		if (file != null && !file.isDirectory()) {

			try {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Purgeable options let the system reclaim the decoded pixels under memory
				// pressure.
				opt.inInputShareable = true;
				opt.inPurgeable      = true;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);

				// A null decode means the file is unreadable. Deleting it makes the next start
				// download it again.
				if (bmp != null) {
					/* Ok, la scrivo */
					back.setImageBitmap(bmp);
				} else {
					/* L'immagine era corrotta, cancellala dalla memoria (così la riscarica al prossimo giro) */
					file.delete();
					back.setImageResource(R.drawable.splash);
				}
				in.close();
			} catch(Exception ex) {
				/* L'immagine era corrotta, cancellala dalla memoria (così la riscarica al prossimo giro) */
				newfound = true;
				try {
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}

				/* Metto la home di default */
				back.setImageResource(R.drawable.home);
			}

			//IF WE HAVE PREVIOUS VERSION BUT NOT THE NEW ONE
			if (newfound) {
				try {
					ThumbnailDownloader 	downloaderHome;
					downloaderHome 			= new ThumbnailDownloader(context);
					downloaderHome.setPlaceHolder(R.drawable.home);
					ImageView img1 = new ImageView(context);
					downloaderHome.download(urlHome, img1);
					
					ThumbnailDownloader 	downloaderSplash;
					downloaderSplash 		= new ThumbnailDownloader(context);
					downloaderSplash.setPlaceHolder(R.drawable.splash);
					ImageView img2 = new ImageView(context);
					downloaderSplash.download(urlSplash, img2);
					
					// Old files must be deleted before their names are overwritten below, or
					// nothing would point to them any more.
					fileName = settings.getString("old_url_home_image", "");
					file = FileStorageManager.readFileFromStorage(context, "Pictures", fileName);
					//DELETE THE PREVIOUS ONE
					if(file != null && file.exists()){
						file.delete();
					}
					
					fileName = settings.getString("old_url_splash_image", "");
					file = FileStorageManager.readFileFromStorage(context, "Pictures", fileName);
					//DELETE THE PREVIOUS ONE
					if(file != null && file.exists()){
						file.delete();
					}
					
					SharedPreferences.Editor editor = settings.edit();
					String fileNameHome = FileStorageManager.getFileNameFromURL(urlHome);
					String fileNameSplash = FileStorageManager.getFileNameFromURL(urlSplash);
					// From now on the "old" names point to the current images, ready as the
					// fallback for the next change.
					editor.putString("old_url_home_image", 		   fileNameHome);
					editor.putString("old_url_splash_image", 	   fileNameSplash);
					editor.commit();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			/* Immagine non presente: uso quella di default e la scarico (al prossimo giro verrà letta dal disco) */
			back.setImageResource(R.drawable.home);

			// Downloads start only for non-empty names, but the derived file names are saved
			// either way.
			if (homeImg != null && !homeImg.equals("")) { //Ho l'immagine Home!!
				ThumbnailDownloader 	downloaderHome;
				downloaderHome 			= new ThumbnailDownloader(context);
				downloaderHome.setPlaceHolder(R.drawable.home);
				ImageView img1 = new ImageView(context);
				downloaderHome.download(urlHome, img1);
			}
			if (splashImg != null && !splashImg.equals("")) { //Ho l'immagine Splash!!
				ThumbnailDownloader 	downloaderSplash;
				downloaderSplash 		= new ThumbnailDownloader(context);
				downloaderSplash.setPlaceHolder(R.drawable.splash);
				ImageView img2 = new ImageView(context);
				downloaderSplash.download(urlSplash, img2);
			}
			
			SharedPreferences.Editor editor = settings.edit();
			String fileNameHome = FileStorageManager.getFileNameFromURL(urlHome);
			String fileNameSplash = FileStorageManager.getFileNameFromURL(urlSplash);
			editor.putString("old_url_home_image", 		   fileNameHome);
			editor.putString("old_url_splash_image", 	   fileNameSplash);
			editor.commit();
		} 

		sublayout.addView(back);

		/* INIT THE LOGO IMAGEVIEW */
		ImageView       logo = new ImageView(context);
		logo.setImageResource(R.drawable.trentino_logo);
		logo.setScaleType(ScaleType.CENTER_INSIDE);
		FrameLayout.LayoutParams logoparams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		logoparams.gravity = Gravity.TOP;
		// Places the logo below the action bar and meteo bar. For example, 48 + 60 + 2*5 gives a
		// 118 px top margin.
		logoparams.setMargins(0, (int)(getResources().getDimension(R.dimen.actionbar_height) + getResources().getDimension(R.dimen.meteo_widget_height) + getResources().getDimension(R.dimen.meteo_slider_margin)*2), 0, 0);
		logo.setLayoutParams(logoparams);
		sublayout.addView(logo);
		
		/* INIT THE TOP BUTTONS */
		setHomeTopButton(sublayout);
		
		/* INIT THE INFO BUTTON */
		info = new ImageButton(context);
		FrameLayout.LayoutParams infoparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		infoparams.gravity = Gravity.BOTTOM|Gravity.RIGHT;
		infoparams.bottomMargin = (int)getResources().getDimension(R.dimen.actionbar_height);
		info.setBackgroundColor(Color.TRANSPARENT);
		info.setImageResource(R.drawable.info);
		info.setLayoutParams(infoparams);
		sublayout.addView(info);

		/* INIT THE SLIDING PANEL INTO THE FRAME LAYOUT */
		inflater.inflate(R.layout.slider, sublayout);

		drawer = (SemiClosedSlidingDrawer) sublayout.findViewById(R.id.home_menu_sliding_drawer);
		BuggyAndroidFixes.fixBackgroundRepeat(drawer.findViewById(R.id.content));
		BuggyAndroidFixes.fixBackgroundRepeat(drawer.findViewById(R.id.drawer_handle_center));
		BuggyAndroidFixes.fixBackgroundRepeat(drawer.findViewById(R.id.drawer_top_left));
		BuggyAndroidFixes.fixBackgroundRepeat(drawer.findViewById(R.id.drawer_top_right));

		// Set a different handle depending on the drawer open/close state
		drawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {
				ImageView img = (ImageView) drawer.findViewById(R.id.arrow_handle);
				Bitmap   myImg= BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
				Matrix   matrix = new Matrix();
				// Arrow unrotated while closed; the open listener turns it 180 degrees.
				matrix.postRotate(0);
				Bitmap rotated = Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(), myImg.getHeight(),
						matrix, true);
				img.setImageBitmap(rotated);
			}
		});

		// Set a different handle depending on the drawer open/close state
		drawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			public void onDrawerOpened() {
				ImageView img = (ImageView) drawer.findViewById(R.id.arrow_handle);
				Bitmap   myImg= BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
				Matrix   matrix = new Matrix();
				matrix.postRotate(180);
				Bitmap rotated = Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(), myImg.getHeight(),
						matrix, true);
				img.setImageBitmap(rotated);
			}
		});

		//INIT THE INFO BUTTON
		View hideinfo = drawer.findViewById(R.id.drawer_info_button);
		hideinfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, TrentinoInfoActivity.class);
				startActivity(i);

				Map<String, String> params = new HashMap<String, String>();
				params.put("sectionName", "info");
				TrentinoAndroidFlurry.logEventWithParameter(getActivity(), "Select Section", params);
			}
		});

		//INIT THE UPDATE TEXTVIEW
		updateContentArea = (RelativeLayout) drawer.findViewById(R.id.home_update_container);
		progress = (ProgressBar) updateContentArea.findViewById(R.id.home_update_progress);
		updateText = (TextView) updateContentArea.findViewById(R.id.home_update_text);
		setUpdateDate();

		//LAYOUT THE ACTIVITY
		View v = drawer.findViewById(R.id.content);
		// Once content is measured, the drawer height is set to the handle plus the update row
		// plus both button rows. The listener removes itself so that requestLayout does not
		// retrigger it.
		v.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				View text = drawer.findViewById(R.id.home_update_container);
				View line1 = drawer.findViewById(R.id.line_1_button_home);
				View line2 = drawer.findViewById(R.id.line_2_button_home);
				View handle = drawer.findViewById(R.id.handle);
				View content = drawer.findViewById(R.id.content);

				drawer.getLayoutParams().height = handle.getMeasuredHeight() + text.getMeasuredHeight() + line1.getMeasuredHeight()+ line2.getMeasuredHeight();
				drawer.requestLayout();

				content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		return sublayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps fields such as isDrawerOpened, updateFound and the cached
		// meteo across configuration changes, while onCreateView still rebuilds every view.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		downloadHandler.ignoreResponse = false;

		/* Place the meteo slideshow */
		addMeteoSlideShow(sublayout);

		//MANAGE WHEN THE DRAWER IS OPEN
		if (isDrawerOpened) {
			drawer.open();
		}

		//MANAGE THE UPDATE
		if (updateFound && setting != null) {
			setting.setImageResource(R.drawable.pref_alert);
		} else {
			//START COMMUNICATION WITH SERVICE
			startCheckServiceStatus();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing makes downloadHandler drop late meteo replies, so a reply after pause cannot
		// rebuild the slideshow into a paused screen; onResume turns this back off.
		downloadHandler.ignoreResponse = true;

		/* Stop the slideshow */
		if (flipper != null) {
			flipper.stopFlipping();
		}

		// The flipper is detached and cleared on every pause, and onResume builds a new one from
		// the cached or downloaded meteo.
		meteoFlipperContentArea.removeView(flipper);
		flipper = null;

		//REMOVE THE POPUP
		popup.setVisibility(View.INVISIBLE);

		//SAVE STATE OF THE DRAWER
		isDrawerOpened = drawer.isOpened();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloadHandler.ignoreResponse = true;
	}

	/* Metodo che aggiunge la slideshow delle città */
	private void addMeteoSlideShow(ViewGroup layout) {
		// Cached meteo is reused only when its Date, parsed as yyyy-MM-dd, falls on today's local
		// calendar day. Otherwise a fresh download is requested.
		Meteo meteo = null;
		boolean isDateOk = false;

		/* Leggo il meteo salvato, se c'è */
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String meteoJSON = settings.getString("meteo", null);
		if (meteoJSON != null) {
			/* Trasformo in oggetto */
			Gson parser = new Gson();
			meteo = parser.fromJson(meteoJSON, Meteo.class);

			Date today = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				// If the stored date cannot be parsed, the meteo counts as not today's and is
				// downloaded again.
				date = sdf.parse(meteo.Date);
			} catch (Exception e) {
				e.printStackTrace();
				date = new Date(0);
			}
			if (today.getYear() == date.getYear() && today.getMonth() == date.getMonth()
					&& today.getDate() == date.getDate()) {
				isDateOk = true;		
			}
		}

		if (!isDateOk) { /* Meteo assente o non di oggi: forzo il download */
			try {
				/* Download del json con il meteo */
				DBManager.getInstance(context).downloadMeteoJSON(downloadHandler);
			} catch (Exception e) {
				e.printStackTrace();
				startMeteoSlideshow(meteo, meteoFlipperContentArea);
			}
		} else {
			/* Fa partire da sola la slideshow se c'è la collezione */
			startMeteoSlideshow(meteo, meteoFlipperContentArea);
		}
	}

	/* Metodo che crea il viewflipper con il meteo che servirà per la slideshow */
	private void initMeteoSlideshow(Meteo meteo, ViewGroup layout) {
		if (meteo != null) {
			//Remove the viewflipper if already present
			if (flipper != null) {
				layout.removeView(flipper);
			}

			// Create a new ViewFlipper
			flipper = BuggyAndroidFixes.createViewFlipper(context);
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
			flipper.setFlipInterval(3000);

			//Create the views
			Arrays.sort(meteo.City);
			for (Meteo.City city : meteo.City) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = vi.inflate(R.layout.meteosliderview, null);

				/* La immagine! */
				ImageView       image = (ImageView) v.findViewById(R.id.meteo_slider_view_image);
				TextView        name = (TextView) v.findViewById(R.id.meteo_slider_view_city);
				TextView        temp = (TextView)   v.findViewById(R.id.meteo_slider_view_max);

				// getIdentifier returns 0 when no drawable matches "small_meteo" plus desc, which
				// leaves the image empty.
				int imgres = getResources().getIdentifier("drawable/small_meteo" + city.zero.desc, null, context.getPackageName());
				image.setImageResource(imgres);

				temp.setText(city.zero.tmax + " °C");
				name.setText(city.name.toUpperCase());

				flipper.addView(v);
			}
			flipper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			//Add the viewflipper to screen but do not start it yet
			layout.addView(flipper);
		}
	}

	/* Metodo che fa partire la slideshow delle città! */
	private void startMeteoSlideshow(Meteo meteo, ViewGroup layout) {
		initMeteoSlideshow(meteo, layout);
		// Flipping starts only with more than one city, so a single view stays still.
		if (flipper != null && meteo.City != null && meteo.City.length > 1) {
			flipper.startFlipping();
		}
	}

	// Adds the top container with the meteo area and the settings button
	private void setHomeTopButton(ViewGroup container) {

		//Inflate the top container
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View homeTopButton = vi.inflate(R.layout.home_top_button_container, null);

		//ajust width and margin
		LayoutParams contentparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		contentparams.gravity = Gravity.TOP |Gravity.CENTER_HORIZONTAL;
		// Raw pixel offsets: action bar height plus 10 on top, 5 on each side.
		contentparams.topMargin = (int)getResources().getDimension(R.dimen.actionbar_height) + 10;
		contentparams.leftMargin = 5;
		contentparams.rightMargin = 5;
		homeTopButton.setLayoutParams(contentparams);

		meteoFlipperContentArea = (FrameLayout) homeTopButton.findViewById(R.id.flipper_container);

		setting    = (ImageButton) homeTopButton.findViewById(R.id.home_settings);
		setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Open Settings activity */
				Intent i = new Intent(context, TrentinoSettingsActivity.class);
				startActivity(i);
			}
		});
		popup      = (TextView) homeTopButton.findViewById(R.id.home_popup);

		//atach the customized layout
		container.addView(homeTopButton);
	}

	public void setUpdateFound() {
		try {
			if (setting != null) {
				updateFound = true;
				setting.setImageResource(R.drawable.pref_alert);

				if (popup != null) {

					/* Posiziona il popup rispetto al pulsante impostazioni */
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popup.getLayoutParams();
					// Right margin = setting_left_margin + 75% of icon width - 12.5% of popup
					// width. With dimen 10, icon 80 and popup 200 this gives 10 + 60 - 25 = 45 px.
					// Before the popup is laid out its width is 0.
					int sw = setting.getDrawable().getBounds().width();
					int pw = popup.getWidth();
					int margin = (sw*75)/100;
					int backMargin = (int)(pw * 12.5f)/100;

					int px = (int)getResources().getDimension(R.dimen.setting_left_margin) + margin - backMargin;
					params.setMargins(0, 0, px, 0);
					popup.setLayoutParams(params);
					popup.setVisibility(View.VISIBLE);

					/* Imposta il testo del popup */
					popup.setText(Html.fromHtml("<b>" +getString(R.string.update_popup_found_line1) + " <br />" +
							getString(R.string.update_popup_found_line2) + "</b>"));

					/* Al click apre le impostazioni */
					popup.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							/* Open Settings activity */
							Intent i = new Intent(context, TrentinoSettingsActivity.class);
							startActivity(i);
						}
					});
				}

				AlphaAnimation alpha = new AlphaAnimation(0f, 1.0f);
				alpha.setDuration(1000);
				popup.startAnimation(alpha);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* set the service as install-ready */
	public void setInstallReady() {
		if (setting != null) {
			updateFound = true;
			setting.setImageResource(R.drawable.pref_alert);

			if (popup != null) {
				popup.setVisibility(View.GONE);
			}
		}
	}

	/* set the last update date */
	private void setUpdateDate() {
		try {
			String timeStamp = DBManager.getInstance(context).getUpdateDate();

			/* Set text and visibility */
			progress.setVisibility(View.GONE);
			updateText.setText(getString(R.string.update_date, timeStamp));
		}catch(Exception ex) {
			/* Do not do anything in case of error */
		}
	}

	/** Request service status to the syncservice */
	private void startCheckServiceStatus() {
		// Failures, including a host that is not a TrentinoFragmentActivity, are ignored and no
		// status reply arrives.
		try {
			TrentinoFragmentActivity tfa = (TrentinoFragmentActivity)getActivity();
			tfa.queryLocalService(LocalService.MSG_CHECK_STATUS, 
					mLocalServiceSettingsMessenger, null);
		} catch (Exception ex) { /* Ignore service not available */ }
	}
	
	/** Request an update check to the syncservice */
	private void startCheckUpdate() {
		// MSG_CHECK_IF_DOWNLOAD goes with the activity's global messenger, so its reply is handled
		// by the activity, not by this fragment.
		try {
			TrentinoFragmentActivity tfa = (TrentinoFragmentActivity)getActivity();
			tfa.queryLocalService(LocalService.MSG_CHECK_IF_DOWNLOAD, 
					tfa.mLocalServiceGlobalMessenger, null);
		} catch (Exception ex) { /* Ignore service not available */ }
	} 
}
