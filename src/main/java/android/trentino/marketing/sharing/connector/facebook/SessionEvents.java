package android.trentino.marketing.sharing.connector.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners about Facebook login and logout.
 */
public class SessionEvents {

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners)) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners)) {
			listener.onLogoutFinish();
		}
	}

	public static interface AuthListener {

		/**
		 * Called when the login has completed.
		 */
		public void onAuthSucceed();

		/**
		 * Called when the login failed or was cancelled.
		 */
		public void onAuthFail(String error);
	}

	public static interface LogoutListener {

		/**
		 * Called before the logout request is sent.
		 */
		public void onLogoutBegin();

		/**
		 * Called when the logout has completed.
		 */
		public void onLogoutFinish();
	}
}
