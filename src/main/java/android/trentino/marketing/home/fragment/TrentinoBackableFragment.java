/*
 * Contract for fragments that handle the back key themselves and say whether they consumed it.
 */
package android.trentino.marketing.home.fragment;

public interface TrentinoBackableFragment {
	
	public boolean isRequestingBackManagement();
	public boolean onBackPressed();
	
}
