/*
 * Builds a splash screen in code and opens the local database on a worker thread, then hands the
 * result to the main thread. The screen has a background image read from app storage, with a
 * bundled drawable as fallback, a logo and a bottom progress box. onCreateView either asks the
 * user for a language or starts loading straight away, and both paths end in launchDBManager. The
 * worker's result goes to goHome, which either switches the host activity to the menu fragment or
 * shows an error. A result that arrives while the fragment is stopped is kept in msg under a
 * shared lock and sent on the next onStart.
 */
package android.trentino.marketing.home.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.trentino.marketing.activity.TrentinoHomeActivity;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.FileStorageManager;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.sybevia.android.it.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

/**
 * Splash Screen
 */
public class TrentinoSplashScreenFragment extends Fragment {

	/**
	 * Activity captured in onCreateView; the worker thread and the handler keep using it
	 * afterwards.
	 */
	private Context context;
	
	/**
	 * True between onStop and the next onStart; read and written only while holding this
	 * fragment's monitor, together with msg.
	 */
	private boolean isinbackground = false;

	/**
	 * Result parked by the worker while the fragment is stopped; onStart sends it and clears it.
	 */
	private Message msg = null;

	/**
	 * Set while the loader runs or after it succeeded; a retained instance whose view is rebuilt
	 * then waits for that loader instead of starting another. A failed load clears it.
	 */
	private boolean launched = false;

	/**
	 * Bottom box holding the spinner and the language message; reassigned on every view rebuild,
	 * so goHome always edits the current view.
	 */
	private LinearLayout progressLayout;
	
	/**
	 * Hidden at first; shown when a stored language differs from the matched one, or once a
	 * language is picked in the dialog.
	 */
	private TextView message;
	
	private ProgressBar loadingbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = this.getActivity();

		FrameLayout layout = new FrameLayout(context);

		ImageView back = new ImageView(context);
		back.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		back.setScaleType(ScaleType.CENTER_CROP);

		SharedPreferences settings = context.getSharedPreferences(
				DBManager.SHARED_APP, Context.MODE_PRIVATE);
		
		String splashImg = settings.getString("splash_image", "");

		// The stored file name is derived from the full remote URL (base URL + "app/iphone/" +
		// image name), not from the bare image name.
		String fileName = FileStorageManager
				.getFileNameFromURL(settings.getString("image_base_url", "")
						+ "app/iphone/" + splashImg);
		
		if(settings.getBoolean("use_old_image", false) ){
			// Use the previously stored splash image
			fileName = settings.getString("old_url_splash_image", "");
		}

		File file = FileStorageManager.readFileFromStorage(context, "Pictures",
				fileName);
		
		// If the current splash file is not in storage, the previously stored one is tried
		// instead.
		if (file == null) {
			fileName = settings.getString("old_url_splash_image", "");
			file = FileStorageManager.readFileFromStorage(context, "Pictures",
					fileName);
		}

		if (file != null && !file.isDirectory()) {
			try {
				BufferedInputStream in = new BufferedInputStream(
						new FileInputStream(file));

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inInputShareable = true;
                opt.inPurgeable = true;

				Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);

				if (bmp != null) {
					back.setImageBitmap(bmp);
				} else {
					// A file that does not decode is deleted, so a later launch falls through to
					// the older image or the bundled drawable.
					file.delete();
					back.setImageResource(R.drawable.splash);
				}

				in.close();
			} catch (Exception e) {
				try {
					// Same cleanup when reading throws; the bundled drawable is then shown.
					file.delete();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				back.setImageResource(R.drawable.splash);
			}
		} else {
			back.setImageResource(R.drawable.splash);
		}

		layout.addView(back);

		ImageView logo = new ImageView(context);
		logo.setImageResource(R.drawable.trentino_logo);
		logo.setScaleType(ScaleType.CENTER_INSIDE);
		FrameLayout.LayoutParams logoparams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		logoparams.gravity = Gravity.TOP;
		// Top margin stacks the action bar, the weather widget and twice the slider margin; for
		// example 56, 120 and 10 px give 56 + 120 + 20 = 196 px.
		logoparams.setMargins(
				0,
				(int) (getResources().getDimension(R.dimen.actionbar_height)
						+ getResources().getDimension(
								R.dimen.meteo_widget_height) + getResources()
						.getDimension(R.dimen.meteo_slider_margin) * 2), 0, 0);

		logo.setLayoutParams(logoparams);

		layout.addView(logo);

		progressLayout = new LinearLayout(context);
		FrameLayout.LayoutParams progressLayoutparam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		progressLayoutparam.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.BOTTOM;
		// Raw pixels, not density-scaled.
		progressLayoutparam.bottomMargin = 100;
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		progressLayout.setLayoutParams(progressLayoutparam);
		progressLayout.setBackgroundDrawable(context.getResources()
				.getDrawable(R.drawable.round_corners));

		layout.addView(progressLayout);

		ProgressBar loading = new ProgressBar(context);
		loading.setIndeterminate(true);
		LinearLayout.LayoutParams loadingparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		loadingparams.gravity = Gravity.CENTER;
		loadingparams.weight = 1;
		loadingparams.setMargins(10, 10, 10, 10);
		loading.setLayoutParams(loadingparams);

		progressLayout.addView(loading);
		
		loadingbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		loadingbar.setIndeterminate(false);
		loadingbar.setProgress(0);
		LinearLayout.LayoutParams loadingbarparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		loadingbarparams.gravity = Gravity.CENTER;
		loadingbarparams.weight = 1;
		loadingbarparams.setMargins(10, 10, 10, 10);
		loadingbar.setLayoutParams(loadingbarparams);

		message = new TextView(context);
		message.setText(R.string.imposto_lingua);
		message.setTextSize(20);
		message.setTextColor(Color.WHITE);
		message.setTypeface(Typeface.DEFAULT_BOLD);
		message.setVisibility(View.GONE);
		LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textparams.gravity = Gravity.CENTER;
		textparams.weight = 1;
		textparams.setMargins(10, 10, 10, 10);
		message.setLayoutParams(textparams);

		progressLayout.addView(message);

		// Matches the system language against the supported ids ignoring case; with no match the
		// first supported id is used.
		String systemlanguage = Locale.getDefault().getLanguage();
		String[] supportedlanguages = context.getResources().getStringArray(
				R.array.languages_id);

		boolean firststrike = false;

		String language = supportedlanguages[0];

		for (int i = 0; i < supportedlanguages.length; i++) {
			if (systemlanguage.equalsIgnoreCase(supportedlanguages[i])) {
				language = supportedlanguages[i];
				break;
			}
		}

		// The default "null" marks that no language was ever stored; in that case the mismatch
		// message stays hidden.
		String settingslanguage = settings.getString("language", "null");

		if (settingslanguage.equalsIgnoreCase("null")) {
			firststrike = true;
		}

		if (!language.equals(settingslanguage)) {
			if (!firststrike) {
				message.setVisibility(View.VISIBLE);
			}
		}

		// A retained instance whose view is rebuilt returns the new layout without starting
		// another load.
		if (launched)
			return layout;

		try {
			DBManager manager = DBManager.getInstance(context);
			
			boolean found = false;
			
			// Same comparison as above, repeated only to get a yes/no answer.
			for(int i = 0; i < supportedlanguages.length; i++) {
				if(systemlanguage.equalsIgnoreCase(supportedlanguages[i])) {
					found = true;
				}
			}

			// The dialog appears only when no database exists yet and the system language is
			// unsupported. Otherwise the app's own language resource is stored as "setLanguage"
			// and loading starts at once.
			if (!manager.DBExist() && !found) {
				showLanguageDialog();
			} else {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("setLanguage", getString(R.string.language));
				editor.commit();
				launchDBManager();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment object, with launched and msg, across configuration changes; only
		// the view is rebuilt through onCreateView.
		this.setRetainInstance(true);
	}

	private void launchDBManager() {
		// Set before the thread starts, so a view rebuilt in between does not start a second load.
		launched = true;
		Thread thread = new Thread() {

			@Override
			public void run() {

				Message retmsg = new Message();

				try {
					DBManager manager = DBManager.getInstance(context);
					// openDB's code is passed on unchanged; any exception becomes -1, which goHome
					// treats as an error.
					retmsg.what = manager.openDB();
				} catch (Exception e) {
					e.printStackTrace();
					retmsg.what = -1;
				}

				// Uses the same monitor as the synchronized onStart and onStop. A result is either
				// sent now or parked for onStart, never both and never dropped.
				synchronized (TrentinoSplashScreenFragment.this) {
					msg = retmsg;

					if (!isinbackground) {
						goHome.sendMessage(msg);
						msg = null;
					}
				}
			}
		};

		thread.start();
	}

	private void showLanguageDialog() {

		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.cambia_lingua);
		// Not cancelable, so loading starts only after a language button is pressed.
		dialog.setCancelable(false);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		ImageView topColorBar = new ImageView(context);
		topColorBar.setImageResource(R.drawable.color_bar);
		topColorBar.setScaleType(ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams topbarparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		topColorBar.setLayoutParams(topbarparams);

		layout.addView(topColorBar);

		// INVISIBLE keeps the bar's space in the layout while hiding it.
		if (getText(R.string.show_color_bar).equals("NO")) {
			topColorBar.setVisibility(View.INVISIBLE);
		}

		LinearLayout.LayoutParams warning = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		warning.setMargins(10, 10, 10, 10);
		TextView text = new TextView(context);
		text.setLayoutParams(warning);
		text.setGravity(Gravity.CENTER);
		text.setText(R.string.scegli_lingua);
		text.setTextColor(Color.BLACK);

		layout.addView(text);

		String[] languages = getResources()
				.getStringArray(R.array.languages);

		LinearLayout.LayoutParams buttonparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonparam.setMargins(10, 10, 10, 10);

		for (int i = 0; i < languages.length; i++) {
			Button languagebutton = new Button(context);
			languagebutton.setLayoutParams(buttonparam);
			languagebutton.setBackgroundResource(R.drawable.bg_button);
			languagebutton.setPadding(10, 10, 10, 10);
			languagebutton.setTextColor(Color.WHITE);
			languagebutton.setText(languages[i]);
			// The index links a display name to the id at the same position in languages_id, so
			// both arrays must list languages in the same order.
			languagebutton.setTag(i);
			languagebutton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();

					message.setVisibility(View.VISIBLE);

					String[] languagesID = getResources().getStringArray(
							R.array.languages_id);

					String language = languagesID[(Integer) v.getTag()];

					SharedPreferences settings = context
							.getSharedPreferences(DBManager.SHARED_APP,
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("setLanguage", language);
					editor.commit();

					// Sets the default locale and updates the base context's resources before
					// loading, so strings read afterwards use the chosen language.
					Locale locale = new Locale(language);
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					getActivity()
							.getBaseContext()
							.getResources()
							.updateConfiguration(
									config,
									getActivity().getBaseContext()
											.getResources()
											.getDisplayMetrics());

					launchDBManager();
				}
			});

			layout.addView(languagebutton);
		}

		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * Created at field initialisation, so it runs on the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler goHome = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Positive codes mean success; 2 also shows the update-finished toast. Zero or
			// negative, including -1 from an exception, shows the error text. For example, openDB
			// returning 2 gives the toast, then the menu.
			if (msg.what > 0) {

				if (msg.what == 2) {
					Toast.makeText(context,
							context.getText(R.string.finish_update),
							Toast.LENGTH_LONG).show();
				}

				TrentinoHomeActivity tha = (TrentinoHomeActivity) getActivity();

				TrentinoMenuHomeFragment menu = new TrentinoMenuHomeFragment();

				// getActivity is null when the fragment is detached, and then no screen switch
				// happens.
				if (tha != null) {

					tha.startFirstHomeFragment(menu);

				}
			}

			else {

				// Replaces the spinner and the language message with the error text. A view built
				// again after this loads again.
				launched = false;
				progressLayout.removeAllViews();

				TextView error = new TextView(context);
				error.setText(R.string.error_data);
				error.setTextSize(20);
				error.setTextColor(Color.WHITE);
				error.setTypeface(Typeface.DEFAULT_BOLD);
				LinearLayout.LayoutParams textparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textparams.gravity = Gravity.CENTER;
				textparams.weight = 1;
				textparams.setMargins(10, 10, 10, 10);
				error.setLayoutParams(textparams);

				progressLayout.addView(error);
			}
		}
	};

	@Override
	public synchronized void onStart() {
		super.onStart();
		// Sends a result that was parked while stopped; the flag is cleared afterwards either way.
		if ((isinbackground) && (msg != null)) {
			goHome.sendMessage(msg);
			msg = null;
		}
		isinbackground = false;
	}

	@Override
	public synchronized void onStop() {
		super.onStop();
		// From here on the worker parks its result in msg instead of sending it.
		isinbackground = true;
	}
}
