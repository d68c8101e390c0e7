package android.trentino.marketing.sharing.connector.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.trentino.marketing.sharing.connector.SocialConnector;

import it.sybevia.android.it.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The class of utils for Twitter
 *
 */
public class TwitterUtils {
	
	private SharedPreferences prefs;
    private Context context;
	
	/**
	 * Initialize the class
	 * @param context Android context
	 */
	public void initialize(Context context) {
		
		// Credentials live in the default shared preferences. Every check and every post builds a
		// new store from them, so a login or logout is seen on the next call.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
		
	}
	
	/**
	 * Constructs a new TwitterUtils object
	 * @param context Android context
	 */
	public TwitterUtils(Context context) {
		initialize(context);
	}
	
	/**
	 * Returns if user is authenticated to twitter
	 * @return true if OAuth credientials are present, false otherwise
	 */
    public boolean isAuthenticated () {
        
        SharedPreferencesCredentialStore credientials = new SharedPreferencesCredentialStore(prefs);
        
        // "Authenticated" only means credentials are stored. It does not mean Twitter still
        // accepts them.
        return !credientials.isEmpty();
        
    }
	
	/**
	 * Sends a tweet
	 * @param listener callback listener for posting result
	 * @param msg message to tweet
	 */
	public void sendTweet(SocialConnector.PostMessageListener listener, String msg) {
		
        new AsyncTwitterUpdater(listener, msg).execute();
		
	}
	
	/**
	 * Async task for tweet
	 *
	 */
    class AsyncTwitterUpdater extends AsyncTask<Void, Void, Boolean> {
    	
    	private SocialConnector.PostMessageListener listener;
    	private String msg;
    	private String error;
    	
    	/**
    	 * Constructs a new AsyncTwitterUpdater
    	 * @param listener callback listener for posting result
    	 * @param msg message to tweet
    	 */
    	public AsyncTwitterUpdater(SocialConnector.PostMessageListener listener, String msg) {
    		this.listener = listener;
    		this.msg = msg;
    	}
    	
    	@Override
        protected Boolean doInBackground(Void... params) {
    		
    		SharedPreferencesCredentialStore store = new SharedPreferencesCredentialStore(prefs);
            // tokens[0] becomes the access token and tokens[1] its secret, following the
            // AccessToken constructor order.
            String[] tokens = store.read();

            AccessToken accessToken = new AccessToken(tokens[0], tokens[1]);

            ConfigurationBuilder twitterBuilder = new ConfigurationBuilder();
            // Requests go over HTTPS.
            twitterBuilder.setUseSSL(true);

            Twitter twitter = new TwitterFactory(twitterBuilder.build()).getInstance();

            twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key), context.getString(R.string.twitter_consumer_secret));
            twitter.setOAuthAccessToken(accessToken);

            try {
                twitter.updateStatus(msg);
            } catch (TwitterException e) {
                // Only a TwitterException becomes a failure result. Its message is kept for
                // onPostFailed.
                error = e.getErrorMessage();
                return false;
            }

            return true;
        }
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// With a null listener, the outcome is dropped.
    		if(listener != null) {
    			if(result.booleanValue()) {
    				listener.onPostSucceded();
    			} else {
    				listener.onPostFailed(error);
    			}
    		}
    	}
    	
    }

}
