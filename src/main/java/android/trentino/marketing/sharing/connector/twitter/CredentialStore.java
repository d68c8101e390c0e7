/*
 * Abstracts reading, writing and clearing of the stored OAuth credential array.
 */
package android.trentino.marketing.sharing.connector.twitter;

public interface CredentialStore {
	public String[] read();
	public void write(String[] credentials);
	public void clearCredentials();
	public boolean isEmpty();
}
