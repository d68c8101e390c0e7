/*
 * Runs Twitter's OAuth login inside a WebView that is added, hidden, on top of the activity's
 * content. requestAuthorization shows a spinner and starts AsyncAuthorizer, which gets a temporary
 * token off the UI thread and builds the authorize URL. When that page finishes loading, the
 * spinner is dismissed, and its dismiss listener makes the WebView visible. When the page
 * redirects to the localhost callback, the view is hidden and AsyncStoreCredentials trades the
 * verifier for an access token. It writes that token to the default SharedPreferences and reports
 * to loggingListener. stopLogging hides the view and sets hasStopped so a later page load cannot
 * reopen it.
 */
package android.trentino.marketing.sharing.connector.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.trentino.marketing.sharing.connector.SocialConnector.LoggingListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout.LayoutParams;

import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.http.apache.ApacheHttpTransport;

import it.sybevia.android.it.R;

public class OAuthAccessTokenManager
{

    final String     TAG           = getClass().getName();
    private Activity activity;
    private Context  context;
    private ProgressDialog mSpinner;    
    /**
     * Set anew by each requestAuthorization call and used by both background tasks to report the
     * outcome.
     */
    private LoggingListener loggingListener = null; 
    
    private SharedPreferences prefs;

    /**
     * The Android WebView that loads the authorization URL, captures the
     * verification code URL, and closes on completion.
     */
    private WebView                        webview       = null;
    
    /**
     * Reset by requestAuthorization and set by stopLogging. onPageFinished checks it so that a
     * stopped login does not dismiss the spinner, which would make the WebView visible again.
     */
    private boolean hasStopped = false;

    public OAuthAccessTokenManager(Activity activity, Context context)
    {
        initialize(activity, context);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // One WebView is created per manager and reused by every authorization run.
        webview = new WebView(activity);

        // Enable javascript
        webview.getSettings().setJavaScriptEnabled(true);
      
        // Make sure that the view takes focus after page load, for textboxes
        webview.setFocusable(true);
        webview.requestFocus();
                  
        // Requests focus on press and release so text fields in the login page receive keyboard
        // input. It returns false so the WebView still handles the touch itself.
        webview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_DOWN:
                                if (!v.hasFocus()) {
                                        v.requestFocus();
                                }
                                break;
                    }
                    return false;
            }   
        });

        createWebViewBox(webview);
    }
    

    private void createWebViewBox(WebView wv)
    {

    	// FILL_PARENT makes the overlay cover the whole content area. addContentView places it
    	// above the existing views, and GONE keeps it out of layout until the spinner is
    	// dismissed.
    	LayoutParams match = new LayoutParams( LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT );
        
        wv.setVisibility(View.GONE);

        activity.addContentView(wv, match);           
    }

    private void setWebViewBoxVisible()
    {
        webview.setVisibility(View.VISIBLE);
    }

    private void setWebViewBoxGone()
    {
          webview.setVisibility(View.GONE);
    }

    private boolean isWebViewBoxVisible()
    {
          return webview.getVisibility() == View.VISIBLE? true : false;
    }

    public void initialize(Activity activity, Context context) {
        this.activity  = activity;
        this.context   = context;
    }


    /**
     * True only while the overlay is shown, that is, from spinner dismissal until the callback
     * redirect or stopLogging.
     */
    public boolean isLogging(){
            return isWebViewBoxVisible();
    }
    

    public void stopLogging()
    {
        setWebViewBoxGone();
        hasStopped = true;
    }

    /**
     * Shows a loading spinner and starts the OAuth authorization with Twitter
     * in the background. The listener is told whether the login succeeded.
     */

	public void requestAuthorization(LoggingListener listener ) {
    	
    	loggingListener = listener;
    	hasStopped = false;
    	
		// Spinner failures are only printed, so authorization still starts even if the dialog
		// cannot be shown.
		try {
            mSpinner = new ProgressDialog(activity);            
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSpinner.setMessage("Loading...");
            mSpinner.show();
            // This dismiss listener is the only path that shows the WebView, so dismissing the
            // spinner is what reveals the login page.
            mSpinner.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
		    		setWebViewBoxVisible();
				}
			});
        } catch (Exception e) {
             e.printStackTrace();
        }
       // AsyncTask.execute must be called on the UI thread, so requestAuthorization has the same
       // requirement.
       new AsyncAuthorizer().execute();
    }
    
    /**
     * Removes the stored token and secret; any WebView session cookies are not affected here.
     */
    public void clearCredentials()
    {
    	new SharedPreferencesCredentialStore(prefs).clearCredentials();
   	}
    
    
    class AsyncAuthorizer extends AsyncTask<Void,Void,Void> {
        /**
         * The authorization URL to which the user must be sent in order to
         * grant permission to the application to access Twitter on their behalf
         */
    	private String authorizationUrl = null;
    	/**
    	 * Kept on the task so AsyncStoreCredentials can reuse it, with tokenSharedSecret already
    	 * set to the temporary token's secret.
    	 */
    	private OAuthHmacSigner signer = null;
    	
		@Override
		protected Void doInBackground(Void... params) {

	        try {
	        	
    			// Request token on twitter
	            signer = new OAuthHmacSigner();
	            signer.clientSharedSecret = context.getString(R.string.twitter_consumer_secret);
	                
	            OAuthGetTemporaryToken temporaryToken = new OAuthGetTemporaryToken("https://api.twitter.com/oauth/request_token");
	            temporaryToken.transport = new ApacheHttpTransport();
	            temporaryToken.signer = signer;
	            temporaryToken.consumerKey = context.getString(R.string.twitter_consumer_key);
	            // This callback prefix is the value onPageStarted watches for to detect the end of
	            // the user's part of the login.
	            temporaryToken.callback = "http://localhost";
	                
	            OAuthCredentialsResponse tempCredentials = temporaryToken.execute();
	            // The temporary secret becomes part of the signing key for the later access-token
	            // request.
	            signer.tokenSharedSecret = tempCredentials.tokenSecret;
	            
	            OAuthAuthorizeTemporaryTokenUrl authorizeUrl = new OAuthAuthorizeTemporaryTokenUrl("https://api.twitter.com/oauth/authorize");
	            authorizeUrl.temporaryToken = tempCredentials.token;
	            
	            authorizationUrl = authorizeUrl.build();
	            
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            // This callback runs on the background thread, unlike the other listener calls,
	            // which run on the UI thread. onPostExecute still follows with authorizationUrl
	            // null.
	            if(loggingListener != null)
	            	loggingListener.onLoginFailed(ex.getMessage());
	        }
	        
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
	        // A new client is installed on each run and replaces the one from any earlier run.
	        webview.setWebViewClient(new WebViewClient() {         	

	        	/*
             * If the user grants permission to this application, Twitter redirects
             * to the callback URL.  We pick up the verifier by extracting the query 
             * parameters from the callback URL.
	             */
	            @Override
	            public void onPageStarted (WebView view, String url, Bitmap favicon)
	            {
	                if (url.startsWith("http://localhost")) {

	                    setWebViewBoxGone();

	                    new AsyncStoreCredentials(url, signer).execute();
	                }    
	            }
	            
	            @Override
	            public void onPageFinished (WebView view, String url)
	            {                    
	                // Only the authorize page itself dismisses the spinner; later pages such as
	                // Twitter's sign-in result do not.
	                if (url.equals(authorizationUrl))
	                {
	                	if(!hasStopped)
	                	try {
	                		mSpinner.dismiss();
	                    } catch (Exception e) { e.printStackTrace(); }
	                }
	            }
	        });

	        // Without a temporary token there is no page to load: the spinner goes, the WebView
	        // stays hidden.
	        if (authorizationUrl != null)
	        	webview.loadUrl(authorizationUrl);
	        else {
	        	// The listener is cleared before dismiss, because dismissing with it attached
	        	// would show the empty WebView.
	        	mSpinner.setOnDismissListener(null);
	        	mSpinner.dismiss();
	        }
		}
    }

	/**
	 * Decides the outcome from substrings of the callback URL. Only a URL with "oauth_token=" and
	 * no "denied=" leads to a token exchange and true; every other case returns false.
	 */
	class AsyncStoreCredentials extends AsyncTask<Void,Void,Boolean>{
	
		String url;
		OAuthHmacSigner signer;
		
		AsyncStoreCredentials(String url, OAuthHmacSigner signer)
		{
			this.url = url;
			this.signer = signer;
		}
		@Override
        protected Boolean doInBackground(Void... param)
        {
            try {   
            	// The order of checks matters: a URL containing both "denied=" and "oauth_token="
            	// counts as a denial and clears stored credentials.
            	if (url.indexOf("denied=") != -1) 
            	{
            		new SharedPreferencesCredentialStore(prefs).clearCredentials();
            	} 
            	else if (url.indexOf("oauth_token=") != -1) 
            	{
            		String requestToken = extractParamFromUrl(url, "oauth_token");		
                    String verifier = extractParamFromUrl(url, "oauth_verifier");
                    
                    // Request Access Token on Twitter
                    signer.clientSharedSecret = context.getString(R.string.twitter_consumer_secret);
                    
                    OAuthGetAccessToken accessToken = new OAuthGetAccessToken("https://api.twitter.com/oauth/access_token");
                    accessToken.transport = new ApacheHttpTransport();
                    accessToken.temporaryToken = requestToken;
                    accessToken.signer = signer;
                    accessToken.consumerKey = context.getString(R.string.twitter_consumer_key);
                    accessToken.verifier = verifier;
                    
                    OAuthCredentialsResponse credentials = accessToken.execute();
                    signer.tokenSharedSecret = credentials.tokenSecret;
                    
                    CredentialStore credentialStore = new SharedPreferencesCredentialStore(prefs);
                    // The order is token, then secret, which matches the indices
                    // SharedPreferencesCredentialStore uses.
                    credentialStore.write(new String[] { credentials.token, credentials.tokenSecret });
                    
                    return true;
            	}
            	else if (url.indexOf("error=") != -1) 
            	{
            		new SharedPreferencesCredentialStore(prefs).clearCredentials();
            	}
            	
            } catch(Exception ex){
            	// Any network or parsing failure, and any URL without a recognised parameter,
            	// falls through to false.
            	ex.printStackTrace();         	            	
            }
            
            return false;           
        }
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// Runs on the UI thread. On failure the full callback URL is passed as the error text.
			if(loggingListener != null)
			{
				if(result)
					loggingListener.onLoginSucceded();
				else
					loggingListener.onLoginFailed(url);
			}
		}
		
	    /**
	     * Extracts query parameter from URL
	     * 
	     * @param paramName
	     *            name of query parameter
	     * @return value of query parameter
	     */
	    private String extractParamFromUrl(String url, String paramName) 
	    {
            String queryString = url.substring(url.indexOf("?", 0) + 1, url.length());
            QueryStringParser queryStringParser = new QueryStringParser(queryString);

	        return queryStringParser.getQueryParamValue(paramName);
	    }
	   
	}
}
