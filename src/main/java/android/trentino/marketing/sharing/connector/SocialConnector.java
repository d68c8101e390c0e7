/*
 * Base for social-network connectors: holds the activity and context that subclasses need for
 * dialogs and resources, plus optional listeners they notify about login, logout and posting
 * results. Both listeners start null, so subclasses check them before every call. Each network
 * operation may throw NoConnectionException, which lets callers handle the offline case before
 * anything is sent.
 */
package android.trentino.marketing.sharing.connector;

import android.app.Activity;
import android.content.Context;
import android.trentino.marketing.sharing.TrentinoSharingItem;
import android.trentino.marketing.sharing.connector.ConnectionChecker.NoConnectionException;

public abstract class SocialConnector {
	
	/*
	 * ----------------------------------
	 * - - -INTERNAL LISTENER TYPES - - -
	 * ----------------------------------
	 */
	public interface LoggingListener{
		public void onLoginSucceded();
		public void onLoginFailed(String error);
		public void onLogout();
	}
	
	public interface PostMessageListener{
		public void onPostSucceded();
		public void onPostFailed(String error);		
	}
	
	
	protected Context context;
	protected Activity activity;
	/**
	 * Replaced, not added to: a second setLoggingListener call drops the first listener.
	 */
	protected LoggingListener loggingListener = null;
	protected PostMessageListener postMessageListener = null;
	
	public SocialConnector(Activity activity, Context context) {
		this.context = context;
		this.activity = activity;
	}
	
	public void setLoggingListener(LoggingListener loggingListener)
	{
		this.loggingListener = loggingListener;
	}
	
	public void setPostMessageListener(PostMessageListener postMessageListener)
	{
		this.postMessageListener = postMessageListener;
	}
	
	/**
	 * Implementations report their outcome asynchronously through loggingListener rather than by
	 * return value.
	 */
	public abstract void login() throws NoConnectionException;
	public abstract void logout() throws NoConnectionException;
	public abstract void postMessage(TrentinoSharingItem item) throws NoConnectionException;
	public abstract boolean isLoggedIn();
}
