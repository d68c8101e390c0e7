/*
 * Saves, restores and clears a Facebook session's token and expiry in a private SharedPreferences
 * file of its own.
 */
package android.trentino.marketing.sharing.connector.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.trentino.marketing.external.facebook.Facebook;

/**
 * Keeps the Facebook session (token and expiry) in its own preferences file.
 */
public class SessionStore {

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	/**
	 * Returns the result of commit, which is false when the values could not be written.
	 */
	public static boolean save(Facebook session, Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}

	/**
	 * @return whether the restored session is valid
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing stored, the token is set to null and the expiry to 0. Whether that counts
		// as valid is decided by isSessionValid.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// Removes both keys, so a later restore sets a null token.
		editor.clear();
		editor.commit();
	}
}
