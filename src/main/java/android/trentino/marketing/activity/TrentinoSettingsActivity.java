/*
 * Settings screen for per-section offline image download, data update checks, social logout,
 * language choice, debug service URLs and a link to the guide list or a companion app. onResume
 * binds ImageDownloaderService, and its connection callback both stores the messenger used by the
 * section switches and starts a status query to LocalService. LocalService replies arrive on
 * mLocalServiceHandler, which moves the update row between checking, downloading, installing,
 * found, up to date and ready states. All choices are kept in the DBManager.SHARED_APP
 * preferences. Language and service changes stop downloads and restart the home activity, and
 * onStop unbinds and mutes late replies.
 */
package android.trentino.marketing.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.service.ImageDownloadServiceMessageFactory;
import android.trentino.marketing.service.ImageDownloadTaskConstants;
import android.trentino.marketing.service.ImageDownloaderService;
import android.trentino.marketing.service.LocalService;
import android.trentino.marketing.sharing.connector.ConnectionChecker;
import android.trentino.marketing.sharing.connector.facebook.FacebookConnector;
import android.trentino.marketing.sharing.connector.twitter.TwitterConnector;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.trentino.marketing.utils.IgnorableHandler;
import android.trentino.marketing.view.SimpleLanguageDialog;
import android.trentino.marketing.view.SimpleOKDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.DorbeNia.CustomSwitch.CustomSwitch;
import it.sybevia.android.it.R;

import java.util.HashMap;
import java.util.Map;

public class TrentinoSettingsActivity extends TrentinoFragmentActivity {

	/**
	 * The activity itself, kept so that anonymous listeners can reach preferences, the package
	 * manager and dialogs.
	 */
	private Context context;
	/**
	 * Six switches whose array index is also the task id sent to the image service, the view tag
	 * and the suffix of the "Toggle<i>" preference key.
	 */
	private CustomSwitch[] sTasks;
	/**
	 * Views of the update row. The state methods below rewrite all four together so that no stale
	 * icon or listener survives a state change.
	 */
	private View update;
	private TextView updateText;
	private ProgressBar progress;
	private ImageView alert;

	/**
	 * Only looked up when can_switch_services is "true". Otherwise they stay null, and the methods
	 * that use them are reachable only through these views.
	 */
	private CustomSwitch debugSwitch;
	private EditText debugUri;

	/**
	 * Null until onServiceConnected runs. The section switches skip sending while it is null.
	 */
	private Messenger serviceMessenger = null;
	// riceve i messaggi di stato dell'aggiornamento dal LocalService
	private IgnorableHandler mLocalServiceHandler = new IgnorableHandler() {

		// While ignoreResponse is true (set in onStop), every reply is passed to the superclass
		// and no view is touched, so replies arriving after the screen stopped cannot update
		// hidden views.
		@Override
		public void handleMessage(final Message msg) {
			if (!ignoreResponse) {
				switch (msg.what) {
				// Several codes lead to the same state: ASW_DOWNLOAD_ERROR and
				// ASW_CHECK_DOWNLOAD_NOT_FOUND both show up to date, ASW_DOWNLOAD_COMPLETED and
				// ASW_CHECK_DOWNLOAD_FOUND both show an update found. ASW_SERVICE_WAITING starts a
				// new check.
				case LocalService.ASW_INSTALL_RUN:
					setInstallRunning();
					break;
				case LocalService.ASW_INSTALL_COMPLETED:
					setUpdateReadyToInstall();
					break;
				case LocalService.ASW_DOWNLOAD_ERROR:
					showUpdateNotFound();
					break;
				case LocalService.ASW_SERVICE_WAITING:
					performCheckUpdateAction();
					break;
				case LocalService.ASW_CHECK_RUN:
					setCheckUpdate();
					break;
				case LocalService.ASW_DOWNLOAD_RUN:
					setUpdateRunning();
					break;
				case LocalService.ASW_DOWNLOAD_COMPLETED:
					showUpdateFound();
					break;
				case LocalService.ASW_CHECK_DOWNLOAD_NOT_FOUND:
					showUpdateNotFound();
					break;
				case LocalService.ASW_CHECK_DOWNLOAD_FOUND:
					showUpdateFound();
					break;
				default:
					// Codes not listed above are left to IgnorableHandler's own handling.
					super.handleMessage(msg);
					break;
				}

			} else {
				super.handleMessage(msg);
			}
		}
	};
	// destinatario delle risposte alle richieste inviate al LocalService
	private Messenger mLocalServiceSettingsMessenger = new Messenger(
			mLocalServiceHandler);

	// Connette con il service per il download delle immagini
	private ServiceConnection imgDownloaderConnection = new ServiceConnection() {

		// Runs after each bind in onResume, so every return to the screen refreshes the messenger
		// and re-queries the update status.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.

			serviceMessenger = new Messenger(service);
			startCheckServiceStatus();
		}

		// serviceMessenger is left as it was, so later switch changes still try to send to it and
		// any RemoteException is caught in the toggle listener.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
		}
	};

	/**
	 * Picks the target URI from the debug switch. When the switch is on, it uses the stored
	 * "uriDebug" or the debug resource default. When off, it uses LocalService's default. It then
	 * asks for confirmation. Confirming stores useDebug and uriServices, drops the cached
	 * "max_update" and "meteo" entries, stops downloads and restarts home. Postponing only closes
	 * the dialog, so the switch keeps its new position while "useDebug" keeps the old value.
	 */
	private void switchServices() {
		final SharedPreferences settings = getSharedPreferences(
				DBManager.SHARED_APP, Context.MODE_PRIVATE);
		final boolean useDebug = debugSwitch.isChecked();

		final String uri;
		if (useDebug)
			uri = settings.getString("uriDebug", getString(R.string.server_url_debug));
		else
			uri = LocalService.getDefaultUriServices(TrentinoSettingsActivity.this);

		// A null or empty URI aborts silently, with no dialog and no change.
		if (uri == null || uri.length() <= 0) {
			return;
		}

		showSimpleDialog("Switch ai servizi di "
				+ (useDebug ? "debug" : "produzione"), "L'url dei servizi verra' cambiato in\n\nhttp://" + uri + "\n\nProcedere?", R.string.simple_ok_dialog_button_reboot,
				R.string.simple_ok_dialog_button_postpone,
				new View.OnClickListener() {
					
					@SuppressLint("CommitPrefEdits")
					@Override
					public void onClick(View v) {
						dismissSimpleDialog();
						
						// salva le nuove preferences
						final SharedPreferences settings = getSharedPreferences(
								DBManager.SHARED_APP, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// Both keys are written in the same commit, so the mode flag and the URI
						// it selects cannot get out of step.
						editor.putBoolean("useDebug", useDebug);
						editor.putString("uriServices", uri);
						editor.remove("max_update");
						editor.remove("meteo");
						// commit writes synchronously, so the new values are stored before the
						// download stop is requested and home is restarted.
						editor.commit();
				
						queryLocalService(LocalService.MSG_STOP_DOWNLOAD,
								mLocalServiceSettingsMessenger, null);
				
						// invia messaggio di riavvio pagina
						restartHomeActivity();
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismissSimpleDialog();
					}
				});
	}

	/**
	 * Reached from the save button and from the keyboard action. Empty text does nothing. Text
	 * equal to the stored value, or to the resource default when none is stored, also does nothing
	 * and leaves the keyboard open. A new value is stored first and then applied through
	 * switchServices only when debug mode is on.
	 */
	@SuppressLint("CommitPrefEdits")
	public void saveDebugUri() {
		final String newUri = debugUri.getText().toString();

		if (newUri == null || newUri.length() <= 0) {
			return;
		}

		final SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		final String oldUri = settings.getString("uriDebug", getString(R.string.server_url_debug));
		if (!newUri.equals(oldUri)) {
			
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(debugUri.getWindowToken(), 0);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("uriDebug", newUri);
			editor.commit();
			

			// Example: with debug on and the text changed to a new host, switchServices reads the
			// just-committed "uriDebug" and offers to switch to it.
			if (debugSwitch.isChecked()) {
				switchServices();
			} else {
				Toast.makeText(this,
						"Valore salvato con successo. Abilitare il debug per attivarlo.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

		standardXMLInitialization(R.layout.settingslayout, R.id.settings_actionbar);
		
		BuggyAndroidFixes.fixBackgroundRepeat(findViewById(R.id.settings_actionbar));
		
		final SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);

		final View switchServicesRow = findViewById(R.id.settings_switch_services);

		// The resource is compared with the literal "true"; any other value hides the whole debug
		// row.
		if (getString(R.string.can_switch_services).equals("true")) {

			debugSwitch = (CustomSwitch) this.findViewById(R.id.toggle_debug);
			debugUri = (EditText) this.findViewById(R.id.debug_uri);
			final View debugBtn = this.findViewById(R.id.debug_uri_save_btn);
			
			debugBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveDebugUri();
				}
			});
			
			// 123 is used as the custom action id for the "Salva" label. The listener accepts it
			// and also IME_NULL, which is reported for the Enter key.
			debugUri.setImeActionLabel("Salva", 123);
			debugUri.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == 123 || actionId == EditorInfo.IME_NULL) {
                        saveDebugUri();
                        handled = true;
                    }
                    return handled;
                }
            });

			debugUri.setText(settings.getString("uriDebug", getString(R.string.server_url_debug)));

			// The stored state is applied before the listener is attached, so restoring it does
			// not open the switch dialog.
			debugSwitch.setChecked(settings.getBoolean("useDebug", false));
			debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					final SharedPreferences settings = getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
					boolean oldDebug = settings.getBoolean("useDebug", false);
					
					// Only a change away from the stored value prompts. Flipping back to match the
					// preference after a postponed dialog does nothing.
					if (isChecked != oldDebug)
						switchServices();
				}
			});
		} else {
			switchServicesRow.setVisibility(View.GONE);
		}

		// interruttori per il download offline delle immagini per sezione
		sTasks = new CustomSwitch[6];

		// The color bar shows only when the resource text is exactly "YES".
		if (!getText(R.string.show_color_bar).equals("YES")) {
			this.findViewById(R.id.settings_color_bar).setVisibility(View.GONE);
		}

		View allImages = this
				.findViewById(R.id.settings_toggle_all_images);
		((TextView) allImages
				.findViewById(R.id.settings_row_switch_label))
				.setText(R.string.categorie);
		sTasks[0] = (CustomSwitch) allImages.findViewById(R.id.settings_row_switch);
		// Every switch is restored before setToggleListeners runs, so loading saved states sends
		// no enqueue or dequeue messages and logs no events.
		sTasks[0].setChecked(settings.getBoolean("Toggle0", false));

		View toSee = this.findViewById(R.id.settings_toggle_images_see);
		((TextView) toSee.findViewById(R.id.settings_row_switch_label))
				.setText(R.string.cosa_vedere);
		sTasks[1] = (CustomSwitch) toSee.findViewById(R.id.settings_row_switch);
		sTasks[1].setChecked(settings.getBoolean("Toggle1", false));

		View toEat = this.findViewById(R.id.settings_toggle_images_eat);
		((TextView) toEat.findViewById(R.id.settings_row_switch_label))
				.setText(R.string.dove_mangiare);
		sTasks[2] = (CustomSwitch) toEat.findViewById(R.id.settings_row_switch);
		sTasks[2].setChecked(settings.getBoolean("Toggle2", false));

		View toDo = this.findViewById(R.id.settings_toggle_images_do);
		((TextView) toDo.findViewById(R.id.settings_row_switch_label))
				.setText(R.string.cosa_fare);
		sTasks[3] = (CustomSwitch) toDo.findViewById(R.id.settings_row_switch);
		sTasks[3].setChecked(settings.getBoolean("Toggle3", false));

		View events = this.findViewById(R.id.settings_toggle_images_events);
		((TextView) events.findViewById(R.id.settings_row_switch_label))
				.setText(R.string.trova_eventi);
		sTasks[4] = (CustomSwitch) events.findViewById(R.id.settings_row_switch);
		sTasks[4].setChecked(settings.getBoolean("Toggle4", false));

		View toSleep = this.findViewById(R.id.settings_toggle_images_sleep);
		((TextView) toSleep.findViewById(R.id.settings_row_switch_label))
				.setText(R.string.dove_dormire);
		sTasks[5] = (CustomSwitch) toSleep
				.findViewById(R.id.settings_row_switch);
		sTasks[5].setChecked(settings.getBoolean("Toggle5", false));
		
		setToggleListeners();

		update = this.findViewById(R.id.settings_button_update);
		updateText = (TextView) this.update.findViewById(R.id.setting_text);
		progress = (ProgressBar) this.update.findViewById(R.id.settings_progress);
		alert = (ImageView) this.update.findViewById(R.id.settings_alert);

		// Initial label only; the real state is set once the service replies.
		updateText.setText(R.string.aggiorna_dati);

		View logout = this.findViewById(R.id.settings_button_logout);
		((TextView) logout.findViewById(R.id.setting_text))
				.setText(R.string.logout_social_network);
		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performLogoutAction();
			}
		});

		View lingua = this.findViewById(R.id.settings_button_language);
		((TextView) lingua.findViewById(R.id.setting_text))
				.setText(R.string.cambia_lingua);
		lingua.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLanguageDialog();
			}
		});

		View istanze = this.findViewById(R.id.settings_button_istanze);
		// An id resource of "0" opens the guide download screen. Any other id points the row at
		// the external guide package instead.
		if (getString(R.string.id).equalsIgnoreCase("0")) {
			((TextView) istanze.findViewById(R.id.setting_text))
					.setText(R.string.istanze_settings);
			istanze.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TrentinoAndroidFlurry.logEvent(TrentinoSettingsActivity.this, "Open Guide Settings");
					Intent intent = new Intent(
							TrentinoSettingsActivity.this,
							TrentinoDownloadIstanzeActivity.class);
					startActivity(intent);
				}
			});
		} else {

			((TextView) istanze.findViewById(R.id.setting_text))
					.setText(R.string.istanze_setting_sybevia);
			istanze.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// getPackageInfo throws NameNotFoundException when the package is absent,
					// which counts as not installed.
					PackageManager packageManager = context.getPackageManager();
					boolean installed;
					try {
						PackageInfo info = packageManager
								.getPackageInfo(
										"it.sybevia.android.it.trentino",
										0);
						if (info != null) {
							installed = true;
						} else {
							installed = false;
						}
					} catch (PackageManager.NameNotFoundException e) {
						installed = false;
					}

					// apre l'app se installata, altrimenti la sua pagina nello store
					if (installed) {
						Intent appStartIntent = packageManager
								.getLaunchIntentForPackage("it.sybevia.android.it.trentino");
						appStartIntent.setAction(Intent.ACTION_MAIN);
						context.startActivity(appStartIntent);
					}

					else {
						// The market: scheme is tried first. If no activity handles it, the same
						// listing is opened as a web URL.
						try {

							Intent i = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=it.sybevia.android.it.trentino"));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);

						} catch (ActivityNotFoundException anfe) {

							Intent i = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id=it.sybevia.android.it.trentino"));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}

					}
				}
			});

		}

	}

	/**
	 * Binding here pairs with the unbind in onStop. BIND_AUTO_CREATE starts the service if it is
	 * not running.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Lega questa activity al service per il download delle
		// immagini
		bindService(new Intent(this, ImageDownloaderService.class),
				imgDownloaderConnection, Context.BIND_AUTO_CREATE);
	}

	public void onStop() {
		super.onStop();
		// De-Lega questa activity dal service per il download
		// delle immagini
		unbindService(imgDownloaderConnection);
		// Set after unbinding so that LocalService replies still in flight are ignored.
		// startCheckServiceStatus clears it on the next connection.
		mLocalServiceHandler.ignoreResponse = true;
	}

	/**
	 * A single listener shape serves all six switches and reads the section index back from the
	 * view tag.
	 */
	private void setToggleListeners() {

		// imposta il listener per il service per il download
		// delle immagini
		for (int i = 0; i < sTasks.length; i++) {

			sTasks[i].setTag(Integer.valueOf(i));
			sTasks[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@SuppressLint("CommitPrefEdits")
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Integer tag = (Integer) buttonView.getTag();
					Message msg;
					// attiva/disattiva le sezioni dell'attivita' in background
					if (isChecked) {
						msg = ImageDownloadServiceMessageFactory
								.getEnqueueTaskMessage(context, tag.intValue());
					} else {
						msg = ImageDownloadServiceMessageFactory
								.getDequeueTaskMessage(context, tag.intValue());
					}
					// Before the service is connected, the message is dropped, but the preference
					// is still saved and the event still logged.
					if (serviceMessenger != null) {
						try {

							serviceMessenger.send(msg);
						} catch (RemoteException err) {
							err.printStackTrace();
						}
					}
					final SharedPreferences settings = context
							.getSharedPreferences(DBManager.SHARED_APP,
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Example: tag 3 writes "Toggle3", the same key onCreate reads to restore the
					// "cosa fare" switch.
					editor.putBoolean("Toggle" + tag, isChecked);
					editor.commit();

					Map<String, String> params = new HashMap<String, String>();
					// The analytics event carries the section name derived from the same index
					// sent to the service.
					params.put("sectionName", ImageDownloadTaskConstants
							.toString(tag.intValue()));
					String eventName = isChecked ? "Offline Images On"
							: "Offline Images Off";
					TrentinoAndroidFlurry.logEventWithParameter(
							TrentinoSettingsActivity.this, eventName, params);

				}
			});

		}

	}
	
	/**
	 * Called when the service reports it is waiting. The row shows the checking state at once, and
	 * the reply to MSG_CHECK_IF_DOWNLOAD later switches it to found or up to date.
	 */
	private void performCheckUpdateAction() {
		setCheckUpdate();
		queryLocalService(LocalService.MSG_CHECK_IF_DOWNLOAD, mLocalServiceSettingsMessenger, null);
	}

	/**
	 * Does nothing when neither network is logged in. Otherwise it logs out of both. A
	 * NoConnectionException from either call selects the error text, and when Facebook throws, the
	 * Twitter logout is not reached.
	 */
	private void performLogoutAction() {

		FacebookConnector fbc = new FacebookConnector(TrentinoSettingsActivity.this, getApplicationContext());
		TwitterConnector twc = new TwitterConnector(TrentinoSettingsActivity.this, getApplicationContext());
		
		if (fbc.isLoggedIn() || twc.isLoggedIn()) {
			int resID;
			try {
				fbc.logout();
				twc.logout();
				resID = R.string.logout_social_network_message;
				TrentinoAndroidFlurry
				.logEvent(TrentinoSettingsActivity.this,
						"Logout Social Networks");
			} catch (ConnectionChecker.NoConnectionException e) {
				resID = R.string.logout_social_network_error;
			}

			SimpleOKDialog dialog = new SimpleOKDialog(
					TrentinoSettingsActivity.this);
			dialog.setTitle(R.string.logout_social_network);
			dialog.setText(getString(resID));
			dialog.setCancelButton(false);
			dialog.setOkButton(true);
			dialog.show();

		}
	}

	/**
	 * Adds one button per entry of the languages array. A click maps the button's Integer tag to
	 * the same position in languages_id, so both arrays must be parallel and of equal length.
	 */
	private void showLanguageDialog() {
		TrentinoAndroidFlurry.logEvent(TrentinoSettingsActivity.this,
				"Change Language Selected");
		final SimpleLanguageDialog languageDialog = new SimpleLanguageDialog(
				context);

		languageDialog.setTitle(getText(R.string.cambia_lingua));
		languageDialog.setText(getString(R.string.scegli_lingua));

		String[] languages = getResources().getStringArray(R.array.languages);

		for (int i = 0; i < languages.length; i++) {

			languageDialog.setLanguageButton(i, languages[i],
					new View.OnClickListener() {

						@SuppressLint("CommitPrefEdits")
						@Override
						public void onClick(View v) {
							languageDialog.dismiss();
							String[] languagesID = getResources()
									.getStringArray(R.array.languages_id);

							String language = languagesID[((Integer) v.getTag())
									.intValue()];
							Map<String, String> params = new HashMap<String, String>();
							params.put("newLanguage", language);
							TrentinoAndroidFlurry.logEventWithParameter(
									TrentinoSettingsActivity.this,
									"Language Changed", params);
							final SharedPreferences settings = context
									.getSharedPreferences(
											DBManager.SHARED_APP, Context.MODE_PRIVATE);
							final SharedPreferences.Editor editor = settings
									.edit();
							editor.putString("setLanguage", language);
							// Putting null for a key acts as removing it, so cached weather data
							// is dropped together with the language change.
							editor.putString("meteo", null);
							editor.commit();

							// Downloads are stopped and home is restarted after the commit, so the
							// new language is stored first.
							queryLocalService(LocalService.MSG_STOP_DOWNLOAD,
									mLocalServiceSettingsMessenger, null);

							// invia messaggio di riavvio pagina
							restartHomeActivity();
						}
					});
		}

		languageDialog.show();

	}

	/**
	 * The only state besides ready-to-install that makes the row clickable. Confirming the dialog
	 * calls startDownloadUpdate.
	 */
	public void showUpdateFound() {
		progress.setVisibility(View.GONE);
		alert.setVisibility(View.VISIBLE);
		updateText.setText(R.string.update_found);
		update.setBackgroundResource(R.drawable.bg_button);
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSimpleDialog(getString(R.string.update_available_title),
						getString(R.string.update_available),
						R.string.simple_ok_dialog_button_yes,
						R.string.simple_ok_dialog_button_no, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dismissSimpleDialog();
								startDownloadUpdate();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dismissSimpleDialog();
							}
						});
			}
		});
	}

	/**
	 * Any exception while updating the views is printed and otherwise ignored, leaving the row as
	 * it was.
	 */
	public void showUpdateNotFound() {

		try {
			progress.setVisibility(View.GONE);
			alert.setVisibility(View.GONE);
			updateText.setText(R.string.up_to_date);
			update.setBackgroundResource(android.R.color.transparent);
			update.setOnClickListener(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The busy states clear the background and the click listener, so the row cannot be pressed
	 * while a check, download or install runs.
	 */
	private void setCheckUpdate() {
		progress.setVisibility(View.VISIBLE);
		alert.setVisibility(View.GONE);
		updateText.setText(R.string.update_check);
		update.setBackgroundResource(android.R.color.transparent);
		update.setOnClickListener(null);
	}

	public void setUpdateRunning() {
		progress.setVisibility(View.VISIBLE);
		alert.setVisibility(View.GONE);
		updateText.setText(R.string.update_notify_download);
		update.setBackgroundResource(android.R.color.transparent);
		update.setOnClickListener(null);
	}

	public void setInstallRunning() {
		progress.setVisibility(View.VISIBLE);
		alert.setVisibility(View.GONE);
		updateText.setText(R.string.update_notify_install);
		update.setBackgroundResource(android.R.color.transparent);
		update.setOnClickListener(null);
	}

	/**
	 * Offers a restart of the home activity once the service reports the install completed.
	 * Postponing leaves the row in this state.
	 */
	public void setUpdateReadyToInstall() {
		progress.setVisibility(View.GONE);
		alert.setVisibility(View.VISIBLE);
		updateText.setText(R.string.riavviare_app);
		update.setBackgroundResource(R.drawable.bg_button);
		update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSimpleDialog(getString(R.string.update_available_title),
						getString(R.string.update_completed),
						R.string.simple_ok_dialog_button_reboot,
						R.string.simple_ok_dialog_button_postpone, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dismissSimpleDialog();
								restartHomeActivity();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dismissSimpleDialog();
							}
						});
			}
		});
	}
	
	/**
	 * Re-enables reply handling, then asks LocalService for its status. The downloading state is
	 * shown until the reply replaces it. Exceptions are swallowed, so a failed query leaves that
	 * state on screen.
	 */
	private void startCheckServiceStatus() {
		try {
			mLocalServiceHandler.ignoreResponse = false;
			queryLocalService(LocalService.MSG_CHECK_STATUS, mLocalServiceSettingsMessenger,
					null);
			setUpdateRunning();
		} catch (Exception e) {
		}
	}

	/**
	 * Requests the update download and shows the downloading state. Progress after that arrives as
	 * handler messages.
	 */
	private void startDownloadUpdate() {
		try {
			queryLocalService(LocalService.MSG_DOWNLOAD_UPDATE, mLocalServiceSettingsMessenger, null);
			setUpdateRunning();
		} catch (Exception e) {
		}
	}
	
	@SuppressWarnings("unused")
	private void startParseUpdate() {
		try {
			queryLocalService(LocalService.MSG_INSTALL_UPDATE, mLocalServiceSettingsMessenger, null);
			setInstallRunning();
		} catch (Exception e) {
		}
	}
	
}
