/*
 * Common contract for popups: an item-selection listener plus a data adapter.
 */
package android.trentino.marketing.home.fragment;

public interface PopupFragment<DataAdapter, OnItemSelectedListener> {
	public void setOnItemSelectedListener(OnItemSelectedListener listener);
	public void setAdapter(DataAdapter adapter);
	public DataAdapter getAdapter();
}
