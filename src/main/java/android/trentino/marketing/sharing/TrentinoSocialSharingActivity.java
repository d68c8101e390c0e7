/*
 * An activity that slides in a panel offering Facebook, Twitter, SMS and email sharing of the
 * TrentinoSharingItem passed in its intent extra. onCreate reads the item, wires each button,
 * builds the two connectors with their listeners, then animates the panel in. Login listeners
 * refresh the status labels, and the post listener shows a toast and closes the panel through
 * dismissPane, which finishes the activity once the slide-out ends. SMS sharing shortens the link
 * on a background AsyncTask while a spinner shows. Email, SMS and Twitter each log a "Share
 * Method" analytics event naming the channel.
 */
package android.trentino.marketing.sharing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.external.bitly.BitlyAndroid;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.sharing.connector.ConnectionChecker;
import android.trentino.marketing.sharing.connector.SocialConnector;
import android.trentino.marketing.sharing.connector.facebook.FacebookConnector;
import android.trentino.marketing.sharing.connector.facebook.SessionEvents;
import android.trentino.marketing.sharing.connector.twitter.TwitterConnector;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import it.sybevia.android.it.R;

import java.util.HashMap;
import java.util.Map;

public class TrentinoSocialSharingActivity extends TrentinoFragmentActivity {

	private final static String TAG = "AppSocialNetwork";
	
	/**
	 * Intent extra key under which the caller must put the parcelable item.
	 */
	public final static String SHARING_ITEM_EXTRA = "FornarinaSharingItem";

	private TrentinoSharingItem mSharingItem;
	
	private TextView fb_status;
	private TextView twit_status;
	private View socialPane;

	private ProgressDialog mSpinner = null;
	
	private FacebookConnector facebookConnector;
	private TwitterConnector twitterConnector;

	/**
	 * Set while a slide animation runs, so a second present or dismiss during it is ignored. It is
	 * cleared in onAnimationEnd.
	 */
	private boolean isAnimating = false;
	
	// -- LIFE CYCLE -----------------------------------------------------------
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.social_sharing_activity);

		// Both the extras bundle and the item must be present. getExtras() returns null when the
		// intent has none, and then this line throws.
		mSharingItem = getIntent().getExtras().getParcelable(SHARING_ITEM_EXTRA);

		this.socialPane = findViewById(R.id.social_pane);
		findViewById(R.id.social_pane_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissPane();
			}
		});

		/* -- FACEBOOK ---- */
		facebookConnector = new FacebookConnector(this, this.getApplicationContext());
		facebookConnector.setLoggingListener(new MyFacebookLoggingListener());
		facebookConnector.setPostMessageListener(new MyPostMessageListener());

		Button fb_btn = (Button) findViewById(R.id.facebook_btn_post);
		fb_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Facebook button does not use the connector: it shares only the tracked link
				// through the SDK ShareDialog, whatever the connector's login state.
				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(mSharingItem.getFacebookLinkUrl()))
						.build();
				ShareDialog.show(TrentinoSocialSharingActivity.this, content);
			}
		});
		fb_status = (TextView) findViewById(R.id.facebook_login_status);

		Button fb_clear = (Button) findViewById(R.id.facebook_btn_clear_credentials);
		fb_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFacebookCredentials();
			}
		});

		/* -- TWITTER ---- */
		twitterConnector = new TwitterConnector(this, this.getApplicationContext());
		twitterConnector.setLoggingListener(new MyTwitterLoggingListener());
		// Both connectors get the same post listener type, so success or failure on either channel
		// shows a toast and closes the panel.
		twitterConnector.setPostMessageListener(new MyPostMessageListener());

		Button tweet_btn = (Button) findViewById(R.id.twitter_btn_post);
		tweet_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postTwitterMessage();
			}
		});
		twit_status = (TextView) findViewById(R.id.twitter_login_status);

		Button tweet_clear = (Button) findViewById(R.id.twitter_btn_clear_credentials);
		tweet_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearTwitterCredentials();
				// The label is refreshed right after logout. If the connector reports onLogout,
				// the logging listener refreshes it again.
				updateTwitterLoginStatus();
			}
		});

		/* -- SMS ---- */
		Button sms_btn = (Button) findViewById(R.id.social_btn_sms);
		sms_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSMS();
			}
		});
		
		/* -- EMAIL ---- */
		Button eml_btn = (Button) findViewById(R.id.social_btn_email);
		eml_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});

		// - animate it ...
		this.presentPane();
	}
	
    private void showSpinnerDialog(String message)  {
        try {
            // The dialog is stored in mSpinner so dismissSpinnerDialog can close it. Any exception
            // while creating or showing it is printed and swallowed.
            mSpinner = new ProgressDialog(this);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage(message);
            mSpinner.show();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void dismissSpinnerDialog() {
        try {
            // If mSpinner is null, the exception is caught and printed instead of crashing the
            // callback.
            mSpinner.dismiss();
            mSpinner = null;
        } catch(Exception ex)    {
            ex.printStackTrace();
        }
    }

	private void sendEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");

		// set the email subject and message
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSharingItem.getItemName());

		// this part use the branding from the string resources
		String msg = this.getText(R.string.inviato_con) + " " + this.getText(R.string.app_name) + " " + this.getText(R.string.da_android);
		String message = mSharingItem.getLinkUrl() + "\n" + msg;
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);

		// ACTION_SEND with text/plain lets any app handling plain text receive it. The analytics
		// event is logged after the activity is started.
		startActivity(emailIntent);

		// track this
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "email");
		TrentinoAndroidFlurry.logEventWithParameter(this, "Share Method", params);
	}
	
	private void sendSMS() {

		// The event is logged before shortening starts, so it counts even if the user never sends
		// the SMS.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "sms");
		TrentinoAndroidFlurry.logEventWithParameter(this, "Share Method", params);

        showSpinnerDialog("Shortening URL...");
        // The spinner is shown here on the main thread and dismissed in onPostExecute once the
        // shortening returns.
        new SendSMSWithShortURLTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both labels are refreshed each time the activity comes back to the foreground, so they
		// show the connectors' current login state.
		updateFacebookLoginStatus();
		updateTwitterLoginStatus();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean result;
		// Back is always consumed and never reaches super. During Twitter authentication it only
		// stops that; otherwise it closes the panel with the slide-out, which then finishes the
		// activity.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if (!twitterConnector.isAuthenticating()) {
				dismissPane();
			} else {
				twitterConnector.stopAuthenticating();
			}
			result = true;
		} else {
			result = super.onKeyDown( keyCode, event );
		}
		return result;
	}
	
	private void updateFacebookLoginStatus() {
		fb_status.setText("Logged into Facebook : " + facebookConnector.isLoggedIn());
	}

	private void updateTwitterLoginStatus() {
		twit_status.setText("Logged into Twitter : " + twitterConnector.isLoggedIn());
	}

	private void postFacebookMessage() {
		try {
			// When logged in with an item, the post is sent directly. Otherwise an auth listener
			// that posts on success is registered before login starts. NoConnectionException is
			// swallowed here without a toast.
			if (facebookConnector.isLoggedIn() && mSharingItem != null) {
				facebookConnector.postMessage(mSharingItem);
			} else {
				SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
					@Override
					public void onAuthSucceed() {
						try {
							facebookConnector.postMessage(mSharingItem);
						} catch (ConnectionChecker.NoConnectionException e) {}
					}

					@Override
					public void onAuthFail(String error) {
					}
				};
				SessionEvents.addAuthListener(listener);
                facebookConnector.login();
			}

			// Logged whether a post was sent or only a login was started.
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "facebook");
			TrentinoAndroidFlurry.logEventWithParameter(this, "Share Method", params);
		} catch (ConnectionChecker.NoConnectionException e) {}
	}

	private void postTwitterMessage() {
		try {
			if (twitterConnector.isLoggedIn() && mSharingItem != null) {
				// When not logged in, only login starts. MyTwitterLoggingListener.onLoginSucceded
				// then calls this method again, and this time it posts.
				twitterConnector.postMessage(mSharingItem);
			} else {
				twitterConnector.login();
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "twitter");
			TrentinoAndroidFlurry.logEventWithParameter(this, "Share Method", params);
		} catch (ConnectionChecker.NoConnectionException e) {
			// A missing connection is the only failure reported to the user on this path.
			makeToast(this, getString(R.string.necessaria_connessione_internet));
		}
	}

    private void clearFacebookCredentials() {
        try {
            facebookConnector.logout();
        } catch (ConnectionChecker.NoConnectionException e) {
            Log.e(TAG, "Facebook Logout Error: " + e.getLocalizedMessage());
        }
    }

    private void clearTwitterCredentials() {
        try {
			twitterConnector.logout();
		} catch (ConnectionChecker.NoConnectionException e) {
			Log.e(TAG, "Twitter Logout Error: " + e.getLocalizedMessage());
		}
    }

	/**
	 * Logs out of both services; each logout failure is logged on its own, so one does not stop
	 * the other.
	 */
	public void clearCredentials() {
		clearFacebookCredentials();
		clearTwitterCredentials();
	}

	// -- ANIMATION METHODS ----------------------------------------------------
	private void presentPane() {
		if (!isAnimating) {
			isAnimating = true;
			Animation slide_in = AnimationUtils.loadAnimation(this, R.animator.slide_in_down);
			// The duration set here replaces whatever the animation resource defines.
			slide_in.setDuration(400);
			socialPane.startAnimation(slide_in);

			slide_in.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
				}
			});
		}
	}

	private void dismissPane() {
		if (!isAnimating) {
			isAnimating =  true;
			Animation slide_out = AnimationUtils.loadAnimation(this, R.animator.slide_out_down);
			slide_out.setDuration(400);
			socialPane.startAnimation(slide_out);

			slide_out.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					// finish runs only after the slide-out ends, so the panel visibly leaves
					// before the activity closes.
					finish();
				}
			});
		}
	}

	// -- CONVENIENT COMMON METHODS --------------------------------------------
	private static void makeToast( Context context, String message ) {
		Toast.makeText( context, message, Toast.LENGTH_SHORT ).show();
	}
	
	// -- CUSTOM LISTENER CLASSES ----------------------------------------------
	class MyPostMessageListener implements SocialConnector.PostMessageListener {

		@Override
		public void onPostSucceded() {
			makeToast(getBaseContext(), getBaseContext().getString(R.string.sharing_success) );
			// On success or failure alike, the panel closes after the toast.
			dismissPane();
		}

		@Override
		public void onPostFailed(String error) {
			// A null error is tolerated; only the toast is shown.
			if (error != null) {
				Log.i("Error", error);
			}
			makeToast(getBaseContext(), getBaseContext().getString(R.string.sharing_failed) );
			dismissPane();
		}
	}

	class MyTwitterLoggingListener implements SocialConnector.LoggingListener {

		@Override
		public void onLoginSucceded() {
			updateTwitterLoginStatus();
			// This re-enters the post flow after a login that postTwitterMessage started.
			postTwitterMessage();
		}

		@Override
		public void onLoginFailed(String error) {
		}

		@Override
		public void onLogout() {
			updateTwitterLoginStatus();
		}
	}

	class MyFacebookLoggingListener implements SocialConnector.LoggingListener {

		@Override
		public void onLoginSucceded() {
			// Facebook login only refreshes the label; nothing is posted from here.
			updateFacebookLoginStatus();
		}

		@Override
		public void onLoginFailed(String error) {
		}

		@Override
		public void onLogout() {
			updateFacebookLoginStatus();
		}
	}

    private class SendSMSWithShortURLTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            String shortenedURL = null;
            // The Bitly login and API key come from string resources.
            BitlyAndroid bitly = new BitlyAndroid(getString(R.string.bitly_login), getString(R.string.bitly_api_key));
            try {
                shortenedURL = bitly.getShortUrl(mSharingItem.getLinkUrl());
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure yields null, which onPostExecute treats as a signal to fall back to
                // the full link.
                shortenedURL = null;
            }

            return shortenedURL;
        }

        @Override
        public void onPostExecute(String shortenedURL) {
            dismissSpinnerDialog();

            // For example, name "Lago" and short URL S give "Lago S". When shortening failed, the
            // full linkUrl replaces S.
            String message = "" + mSharingItem.getItemName() + ' ' + ((shortenedURL == null) ? mSharingItem.getLinkUrl() : shortenedURL);

            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // An "sms:" URI with no number opens the SMS composer, with the body taken from the
            // sms_body extra and the recipient left for the user to choose.
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", message);
            startActivity(sendIntent);
        }
    }
}
