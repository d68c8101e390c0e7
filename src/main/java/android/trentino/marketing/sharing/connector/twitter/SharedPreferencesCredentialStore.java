/*
 * Keeps the Twitter token and token secret in SharedPreferences under the keys "token" and
 * "token_secret". Array index 0 is the token and index 1 the secret, both for read and for write.
 */
package android.trentino.marketing.sharing.connector.twitter;

import android.content.SharedPreferences;

public class SharedPreferencesCredentialStore implements CredentialStore {

        private static final String TOKEN = "token";
        private static final String TOKEN_SECRET = "token_secret";
        private SharedPreferences prefs;

        public SharedPreferencesCredentialStore(SharedPreferences prefs) {
            this.prefs = prefs;
       }

        public String[] read() {
            // A missing key yields a null entry, so the result always has two elements.
            String[] tokens = new String[2];
            tokens[0] = prefs.getString(TOKEN, null);
            tokens[1] = prefs.getString(TOKEN_SECRET, null);
           return tokens;
       }

        /**
         * Needs at least two elements. commit writes synchronously on the calling thread.
         */
        public void write(String[] tokens) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TOKEN, tokens[0]);
            editor.putString(TOKEN_SECRET, tokens[1]);
            editor.commit();
       }

        public void clearCredentials() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(TOKEN);
            editor.remove(TOKEN_SECRET);
            editor.commit();
       }

        /**
         * True when either key is missing. For example, a stored token with no secret sets token
         * to null here and returns true.
         */
        public boolean isEmpty() {
            String token = prefs.getString(TOKEN, null);
            if (token != null)
         	   token = prefs.getString(TOKEN_SECRET, null);
            return token == null;
       }
}
