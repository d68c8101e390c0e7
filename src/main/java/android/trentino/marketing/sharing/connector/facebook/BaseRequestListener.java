package android.trentino.marketing.sharing.connector.facebook;

import android.trentino.marketing.external.facebook.AsyncFacebookRunner.RequestListener;
import android.trentino.marketing.external.facebook.FacebookError;
import android.util.Log;

/**
 * A RequestListener whose errors are only logged; subclasses supply onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	public void onFacebookError(FacebookError e, final Object state) {
		Log.e("Facebook", e.getMessage());
		e.printStackTrace();
	}
}
