/*
 * Shares an item on Twitter. postMessage checks the connection, shows a spinner and starts
 * TwitterTask. The task shortens the item's link with bit.ly in the background. It then offers the
 * text plus the short link in an editable dialog, and on OK sends it through TwitterUtils. Each
 * outcome, including cancel or a shortening failure, goes to the inherited postMessageListener if
 * one is set. Login and logout go through OAuthAccessTokenManager, while isLoggedIn asks
 * TwitterUtils. The dialog fields are shared between steps: postMessage and the OK handler create
 * them, and later callbacks dismiss them.
 */
package android.trentino.marketing.sharing.connector.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.trentino.marketing.external.bitly.BitlyAndroid;
import android.trentino.marketing.sharing.TrentinoSharingItem;
import android.trentino.marketing.sharing.connector.ConnectionChecker;
import android.trentino.marketing.sharing.connector.SocialConnector;
import android.trentino.marketing.view.SimpleEditDialog;
import android.view.View;
import android.view.Window;

import it.sybevia.android.it.R;

/**
 * A Social Connector for Twitter
 *
 */
public class TwitterConnector extends SocialConnector {

    /**
     * Used twice: as the dialog's character limit and as a hard cut on the text read back when OK
     * is pressed.
     */
    private final static int TWIT_MAX_LENGTH = 140;

    /**
     * Kept as a field so the OK and cancel listeners can read and dismiss the same dialog that
     * onPostExecute built.
     */
    private SimpleEditDialog input;

    private OAuthAccessTokenManager authManager;
    private TwitterUtils twitter;

    /**
     * Created in postMessage and dismissed in TwitterTask.onPostExecute; mLoading is created in
     * the OK handler and dismissed in either sendTweet callback.
     */
    private ProgressDialog mSpinner = null;
    private ProgressDialog mLoading = null;

    /**
     * Constructs a new TwitterConnector
     * @param activity the activity used to show dialogs
     * @param context Android context
     */
    public TwitterConnector(Activity activity, Context context) {
        super(activity, context);
        authManager = new OAuthAccessTokenManager(activity, context);
        twitter = new TwitterUtils(context);
    }

    @Override
    public boolean isLoggedIn() {
        // Answers only from whether credentials are stored, without contacting Twitter.
        return twitter.isAuthenticated();
    }

    /**
     * Returns if the connector is trying to authenticate
     * @return the status
     */
    public boolean isAuthenticating() {
        return authManager.isLogging();
    }

    /**
     * Stop the login process
     */
    public void stopAuthenticating() {
        authManager.stopLogging();
    }

    @Override
    public void login() throws ConnectionChecker.NoConnectionException {
        // Checked before any dialog is shown, so the caller gets the exception and no UI appears.
        if(!ConnectionChecker.isConnectionAvailable(context)) {
            throw new ConnectionChecker.NoConnectionException("No connection available.");
        }

        authManager.requestAuthorization(loggingListener);
    }

    @Override
    public void logout() throws ConnectionChecker.NoConnectionException {
        if(!ConnectionChecker.isConnectionAvailable(context)) {
            throw new ConnectionChecker.NoConnectionException("No connection available.");
        }

        // Credentials are cleared only after the connection check passes.
        authManager.clearCredentials();
    }

    @Override
    public void postMessage(TrentinoSharingItem item) throws ConnectionChecker.NoConnectionException {
        if(!ConnectionChecker.isConnectionAvailable(context)) {
            throw new ConnectionChecker.NoConnectionException("No connection available.");
        }

        // Any failure showing the spinner is printed and ignored, so the post still goes ahead.
        try {
            mSpinner = new ProgressDialog(activity);
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage("Shortening URL...");
            mSpinner.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Text and link are read from the item now; shortening runs off the UI thread.
        new TwitterTask(item.getTwit(), item.getTwitterLinkUrl()).execute();
    }

    class TwitterTask extends AsyncTask<String, Void, String> {
        private String twit;
        private String link;

        public TwitterTask(String twit, String link) {
            this.twit = twit;
            this.link = link;
        }

        @Override
        protected String doInBackground(String... params) {

            // The bit.ly login and key come from string resources.
            BitlyAndroid bitly = new BitlyAndroid(context.getString(R.string.bitly_login), context.getString(R.string.bitly_api_key));

            try {
                // For example, "Visit Trento" with a link becomes "Visit Trento " followed by the
                // short URL. Any exception returns null, which onPostExecute reports as a failure.
                twit = twit + " " + bitly.getShortUrl(link);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return twit;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismiss errors are swallowed so the result is still handled.
                mSpinner.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(result != null) {
                input = new SimpleEditDialog(activity);
                // Limits what can be typed; the OK handler truncates again as well.
                input.setMaxChar(TWIT_MAX_LENGTH);
                input.setText(result);
                input.setOnButtonOkClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Text is read before the dialog is dismissed. A 150-character text is cut
                        // to its first 140; shorter text is kept whole.
                        String tweet = input.getText().substring(0, Math.min(input.getText().length(), TWIT_MAX_LENGTH));

                        try {
                            input.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            mLoading = new ProgressDialog(activity);
                            mLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mLoading.setMessage("Loading...");
                            mLoading.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Wraps the caller's listener so the loading dialog is closed before the
                        // result is passed on.
                        twitter.sendTweet(new SocialConnector.PostMessageListener() {

                            @Override
                            public void onPostSucceded() {
                                try {
                                    mLoading.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if(postMessageListener != null) {
                                    postMessageListener.onPostSucceded();
                                }
                            }

                            @Override
                            public void onPostFailed(String message) {
                                try {
                                    mLoading.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if(postMessageListener != null) {
                                    postMessageListener.onPostFailed(message);
                                }
                            }
                        }, tweet);
                    }
                });
                input.setOnButtonCancelClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            input.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(postMessageListener != null) {
                            // Cancelling is reported as a failure with a fixed message, not as a
                            // separate event.
                            postMessageListener.onPostFailed("Action Canceled");
                        }
                    }
                });

                try {
                    input.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if(postMessageListener != null) {
                    // When shortening fails, no dialog is shown and nothing is tweeted.
                    postMessageListener.onPostFailed("Can't short URL.");
                }
            }
        }

    }

}
