// Stand-in for the old Facebook Android SDK the app carried: no Facebook service can be reached
// here, so no session is ever valid and sign-in and dialogs end in an error.
package android.trentino.marketing.external.facebook;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
