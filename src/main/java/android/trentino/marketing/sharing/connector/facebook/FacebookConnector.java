/*
 * Connects sharing to Facebook through the bundled Facebook SDK classes. The constructor restores
 * any saved session and registers an inner SessionListener with SessionEvents. Login and logout
 * results therefore travel from the dialog or request listeners into SessionEvents, then to
 * SessionListener, which saves or clears the session with SessionStore and tells loggingListener.
 * Every public operation first runs ConnectionChecker and throws NoConnectionException when
 * offline. postMessage opens a stream.publish dialog built from the item, and PostDialogListener
 * reports the result to postMessageListener, partly through mHandler.
 */
package android.trentino.marketing.sharing.connector.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.trentino.marketing.external.facebook.AsyncFacebookRunner;
import android.trentino.marketing.external.facebook.DialogError;
import android.trentino.marketing.external.facebook.Facebook;
import android.trentino.marketing.external.facebook.Facebook.DialogListener;
import android.trentino.marketing.external.facebook.FacebookError;
import android.trentino.marketing.sharing.TrentinoSharingItem;
import android.trentino.marketing.sharing.connector.ConnectionChecker;
import android.trentino.marketing.sharing.connector.ConnectionChecker.NoConnectionException;
import android.trentino.marketing.sharing.connector.SocialConnector;
import android.trentino.marketing.sharing.connector.facebook.SessionEvents.AuthListener;
import android.trentino.marketing.sharing.connector.facebook.SessionEvents.LogoutListener;

import it.sybevia.android.it.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookConnector extends SocialConnector {
	
	/*
	 * ************************************
	 * PERMISSIONS FOR FACEBOOK
	 * ************************************
	 */
	private static String[] PERMISSIONS_LIST = { "publish_actions" };	
	
	/*
	 * ************************************
	 * INNER CLASS for Facebook interface
	 * ************************************
	 */
	private class SessionListener implements AuthListener, LogoutListener {

		/**
		 * The session is saved before the listener is told, so a listener that checks isLoggedIn
		 * or restarts the app finds the stored session.
		 */
		@Override
		public void onAuthSucceed() 
		{
			SessionStore.save(facebook, FacebookConnector.this.context);
			if(loggingListener != null)
				loggingListener.onLoginSucceded();
		}
	
		@Override
		public void onAuthFail(String error) 
		{	
			if(loggingListener != null)
				loggingListener.onLoginFailed(error);
		}
	
		@Override
		public void onLogoutBegin() {}
	
		@Override
		public void onLogoutFinish() 
		{
			// Stored tokens are cleared only when logout finishes, not at onLogoutBegin, which is
			// a no-op here.
			SessionStore.clear(FacebookConnector.this.context);
			if(loggingListener != null)
				loggingListener.onLogout();
		}
	}
	
	/**
	 * Completes logout only when the asynchronous logout request succeeds. It fires
	 * SessionEvents.onLogoutFinish on mHandler's thread, which in turn reaches
	 * SessionListener.onLogoutFinish.
	 */
	public class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread, 
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}
	
	
	
	private Facebook facebook = null;
	private String[] permissions;
	/**
	 * A single instance serves both as auth and logout listener, registered with SessionEvents in
	 * the constructor.
	 */
	private SessionListener mSessionListener = new SessionListener();
	private Handler mHandler;
	
	public FacebookConnector(Activity activity, Context context) 
	{
		super(activity, context);
	    // The Facebook application key comes from string resources, so each build flavour can
	    // supply its own.
	    facebook = new Facebook(context.getString(R.string.facebook_api_key));
	    
	    /**
	     * Did we save the tokens in the last run? We'll re-use them.
	     */
	    SessionStore.restore(facebook, context);
	    // Registration happens in every constructor call, so each new connector adds its own
	    // listener to SessionEvents.
	    SessionEvents.addAuthListener(mSessionListener);
	    SessionEvents.addLogoutListener(mSessionListener);
	    
	    permissions = PERMISSIONS_LIST;
	    // A Handler created with no arguments binds to the looper of the constructing thread, so
	    // the connector must be built on a thread with a looper, normally the UI thread; posted
	    // callbacks then run there.
	    mHandler = new Handler();
	}
	
	/**
	 * Does nothing when a valid session already exists, and in that case no loggingListener
	 * callback follows.
	 */
	public void login() throws NoConnectionException
	{
		if(!ConnectionChecker.isConnectionAvailable(context))
			throw new NoConnectionException("No connection available.");
		
		if (!facebook.isSessionValid()) 
		{			
	        // -1 as activity code forces the dialog instead of single sign-on
	        facebook.authorize(activity, permissions, -1, new LoginDialogListener());
	    }
	}
	
	/**
	 * Same as login, but uses the authorize overload without an activity code, letting the SDK try
	 * single sign-on through the installed Facebook app.
	 */
	public void loginSSO() throws NoConnectionException
	{
		if(!ConnectionChecker.isConnectionAvailable(context))
			throw new NoConnectionException("No connection available.");
		
		if (!facebook.isSessionValid()) {
	        facebook.authorize(activity, permissions, new LoginDialogListener());
	    }
	}
	
	public void logout() throws NoConnectionException
	{
		if(!ConnectionChecker.isConnectionAvailable(context))
			throw new NoConnectionException("No connection available.");
		
		// onLogoutBegin is fired before the request starts, and SessionListener ignores it.
		SessionEvents.onLogoutBegin();		
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
	    asyncRunner.logout(context, new LogoutRequestListener());
	}
	
	public void postMessage(TrentinoSharingItem item) throws NoConnectionException {
		if(!ConnectionChecker.isConnectionAvailable(context))
			throw new NoConnectionException("No connection available.");
		
		// Without a valid session the item is not kept: login is started instead, and the caller
		// must call postMessage again after onLoginSucceded.
		if(facebook.isSessionValid())
		{
			Bundle parameters = new Bundle();	
			
			// Each field is optional; a null getter leaves the key out of the dialog parameters.
			// For example, an item with only a title and an image sends just "title" and "image".
			if(item.getFacebookTitle() != null)
				parameters.putString("title", item.getFacebookTitle());
			if(item.getLinkUrl() != null)
				parameters.putString("url", item.getFacebookLinkUrl());
			if(item.getFacebookMessage() != null)
				parameters.putString("description", item.getFacebookMessage());
			if(item.getImageUrl() != null)
				parameters.putString("image", item.getImageUrl());
			
			// If JSON building throws, the error is printed and "action_links" is left out, but
			// the dialog still opens.
			if(item.getActionLink() != null)
			{
				try {
					// action links are sent as a JSON array of objects with "text" and "href"
					JSONObject obj = new JSONObject();
					obj.put("text", item.getActionLink().text);
					obj.put("href", item.getActionLink().href);
					JSONArray array = new JSONArray();
					array.put(obj);
					parameters.putString("action_links", array.toString());
				} catch (Exception ex) {ex.printStackTrace();}
			}
			
			// The dialog runs on the activity, and its result arrives in PostDialogListener.
			facebook.dialog(activity, "stream.publish", parameters, new PostDialogListener());
		
		} else
			login();
	}
	
	/**
	 * Success and error results are posted through mHandler. An empty result, treated as a
	 * cancelled post, and a cancel are reported directly on the calling thread.
	 */
	private final class PostDialogListener implements DialogListener {

	    /**
	     * Holds the latest error text. The posted Runnable reads this field when it runs, not when
	     * it is posted.
	     */
	    private String errorOccurred = null;

	    public void onComplete(Bundle values) 
	    {
	    	if(values.isEmpty())
	    	{
	    		if(postMessageListener != null)
	    			postMessageListener.onPostFailed("Action Canceled");
	    	}
	        else
	        {
	        	if(postMessageListener != null)
	        	{
	        		mHandler.post( new Runnable() {
						@Override
						public void run() {
							postMessageListener.onPostSucceded();
						}
					});
	        	}
	        }
	    }

	    public void onCancel() 
	    {
	    	if(postMessageListener != null)
	    		postMessageListener.onPostFailed("Action Canceled");
	    }

	    public void onError(DialogError e) 
	    {
	    	errorOccurred = e.getLocalizedMessage();
	    	if(postMessageListener != null)
	    	{
	    		mHandler.post( new Runnable() {
					@Override
					public void run() {
						postMessageListener.onPostFailed(errorOccurred);
					}
				});
			}
	    }

	    public void onFacebookError(FacebookError fbError) 
	    {
	    	errorOccurred = fbError.getLocalizedMessage();
	    	if(postMessageListener != null)
	    	{
	    		mHandler.post( new Runnable() {
					@Override
					public void run() {
						postMessageListener.onPostFailed(errorOccurred);
					}
				});
			}
	    }
	}
	
	/**
	 * Sends every dialog outcome into SessionEvents, so results reach loggingListener through
	 * SessionListener, which also saves the session on success. A cancel is reported as a login
	 * error with the text "Action Canceled".
	 */
	private final class LoginDialogListener implements DialogListener {
	    public void onComplete(Bundle values) {
	        SessionEvents.onLoginSuccess();
	    }

	    public void onFacebookError(FacebookError error) {
	        SessionEvents.onLoginError(error.getMessage());
	    }
	    
	    public void onError(DialogError error) {
	        SessionEvents.onLoginError(error.getMessage());
	    }

	    public void onCancel() {
	        SessionEvents.onLoginError("Action Canceled");
	    }
	}
	
	public Facebook getFacebook() {
		return facebook;
	}

	/**
	 * Depends only on the SDK session state, which the constructor may already have restored from
	 * SessionStore.
	 */
	@Override
	public boolean isLoggedIn() {
		return getFacebook().isSessionValid();
	}

	
}
