// Stand-in for the old Facebook Android SDK the app carried: no Facebook service can be reached
// here, so no session is ever valid and sign-in and dialogs end in an error.
package android.trentino.marketing.external.facebook;

import android.content.Context;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * There is no server session to end, so logging out only forgets the stored token and tells
	 * the listener at once that it completed.
	 */
	public void logout(Context context, RequestListener listener) {
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		listener.onComplete("true", null);
	}
}
