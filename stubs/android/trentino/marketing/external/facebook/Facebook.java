// Stand-in for the old Facebook Android SDK the app carried: no Facebook service can be reached
// here, so no session is ever valid and sign-in and dialogs end in an error.
package android.trentino.marketing.external.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final String NO_SERVICE = "Facebook cannot be reached from this build";

	private String accessToken;
	private long accessExpires;

	/**
	 * The app id is not needed by this stand-in.
	 */
	public Facebook(String appId) {}

	/**
	 * Always false: no session can be opened here, whatever token was stored.
	 */
	public boolean isSessionValid() {
		return false;
	}

	/**
	 * The listener is told at once that sign-in failed.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, -1, listener);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		listener.onError(new DialogError(NO_SERVICE));
	}

	/**
	 * The listener is told at once that the dialog failed.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onError(new DialogError(NO_SERVICE));
	}

	// The stored-session accessors, for saving and restoring a session in preferences.

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
